/*
 * Loads the list of product groups when the host activity is created and binds it to a ListView
 * through AdapterProduct. `onActivityCreated` looks up the list first and then sends one POST with
 * no paging. On a 200 response the parsed ProductList items go to `setData`. Progress-dialog and
 * toast work goes through `handler`, and every response path ends by dismissing the dialog.
 */
package net.taltania.imifi.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterProduct;
import net.taltania.imifi.model.ProductList;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopFragment extends Fragment {
	
	private CustomProgressDialog pdialog = null;
	private Activity activity = null;
	
	/**
	 * Found through the activity's view tree, not the view returned by `onCreateView`; it is null
	 * if the id is absent.
	 */
	private ListView shop_product_list = null;
	private List<ProductList> products = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_shop_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		initDate();
		initView();
		// The request is sent after `initView` because `setData` needs the list view in place.
		productListJSONByVolley();
     
	}
	
	private void initView() {
		shop_product_list = (ListView) activity.findViewById(R.id.shop_product_list);
	}

	private void initDate() {
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;

	/**
	 * Queues dialog and toast work on the constructing thread's looper. SHOW_DIALOG reuses one
	 * lazily created dialog and checks only that the activity is non-null.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				if (activity != null) {
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(activity);
					}
					if (pdialog != null && !pdialog.isShowing()) {
						pdialog.show();
					}
				}
				break;
			case DISMISS_DIALOG:
				if (activity != null && pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;
			// Both failure cases chain DISMISS_DIALOG after showing their toast.
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(activity, "无法获取数据");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(activity, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			}
		}
	};
	
	private void productListJSONByVolley() {
		// The form stays empty, so the POST carries no fields and no cookie is set on it.
		Map<String, String> form = new HashMap<String, String>();
		handler.sendEmptyMessage(SHOW_DIALOG);
		String uri = "http://www.app-server.example/productslistgroup";
		VolleyUtil jsonRequest = new VolleyUtil(uri,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						if (response != null && response.has("code")) {
							try {
								int code = response.getInt("code");
								if (code == 200) {
									JSONArray productsResponse = response.getJSONArray("response");
									// If parsing yields null, `setData` is skipped but the dialog
									// is still dismissed.
									if (productsResponse != null) {
										products = JsonUtil.createJsonToListBean(productsResponse.toString(), ProductList.class);
										if (products != null) {
											setData();
										}
										handler.sendEmptyMessage(DISMISS_DIALOG);
									}
								} else {
									MyToastInfo.ShowToast(activity, "网络或者服务器异常，请重试");
									handler.sendEmptyMessage(DISMISS_DIALOG);
								}
							} catch (JSONException e) {
								MyToastInfo.ShowToast(activity, "网络或者服务器异常，请重试");
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}
						} else {
							MyToastInfo.ShowToast(activity, "网络或者服务器异常，请重试");
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				}, new com.android.volley.Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						MyToastInfo.ShowToast(activity, "网络或者服务器异常，请重试");
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, form, Request.Method.POST);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	private AdapterProduct adapterProduct = null;
	
	/**
	 * Does nothing without both the list view and an attached activity. The first call creates the
	 * adapter; later calls hand the new list to `changeData` and reattach the adapter if the list
	 * view holds a different one.
	 */
	protected synchronized void setData() {
		if (shop_product_list != null && getActivity() != null) {
			if (adapterProduct == null) {
				adapterProduct = new AdapterProduct(activity, products);
				if (shop_product_list != null && adapterProduct != null) {
					shop_product_list.setAdapter(adapterProduct);
				}
			} else {
				adapterProduct.changeData(products);
				if (shop_product_list.getAdapter() != adapterProduct) {
					shop_product_list.setAdapter(adapterProduct);
				}
			}
		}
		
	}
	
}
