/*
 * Shows a product list fetched from the server and refreshes it on every resume. On first launch
 * the list is requested twice, because onCreate sends a request and onResume follows and sends
 * another. Each request shows the progress dialog through the handler and every outcome dismisses
 * it. A successful response is parsed into ProductList items and passed to setData, which creates
 * the adapter on the first result and updates it after that. The back button and back key both
 * finish the activity.
 */
package net.taltania.imifi.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class ProductBuyActivity extends BaseActivity implements View.OnClickListener{

	private CustomProgressDialog pdialog = null;
	private ListView productListView = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	/**
	 * Replaced by each successful response and read by setData, which passes it to the adapter.
	 */
	private List<ProductList> products = null;
	private AdapterProduct adapterProduct = null;
	private final int SHOW_DIALOG = 0x00;
	private final int DISMISS_DIALOG = 0x01;
	private final int INT_GET_INFO_FAILED = 0x02;
	private final int INT_TIME_OUT = 0x04;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_buy_layout);
		initview();
		initdata();
		// This request overlaps with the one in onResume, which runs right after onCreate.
		productListJSONByVolley();
	}

	private void initdata() {
		titleText.setText("产品");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
	}

	private void initview() {
		productListView = (ListView) findViewById(R.id.imifi_product_buy_list_view);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_product_buy_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		}
	}

	/**
	 * 方法结束activity
	 */
	private void myfinish() {
		productListView = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;

		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	/**
	 * 当key按下后会调用这个方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 如果是返回键,结束当前页面
		boolean value = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			value = true;
		} else {
			value = super.onKeyDown(keyCode, event);
		}

		return value;
	}
	
	private void productListJSONByVolley() {

		Map<String, String> params = new HashMap<String, String>();

		handler.sendEmptyMessage(SHOW_DIALOG);
		VolleyUtil jsonRequest = new VolleyUtil("http://www.shop.example/productslist", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				System.out.println("response="+response);
				// A null response or one without "code" gets the same error toast as a network
				// failure.
				if (response == null || !response.has("code")) {
					MyToastInfo.ShowToast(ProductBuyActivity.this, "网络或者服务器异常，请重试");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					return;
				}
				try {
					if (response.getInt("code")==200) {
						//获取产品
						JSONArray productList = response.getJSONArray("response");
						// If "response" is missing or not an array, getJSONArray throws and the
						// catch below shows the error toast.
						if (productList!=null) {
							products = JsonUtil.createJsonToListBean(productList.toString(), ProductList.class);
							// A null parse result skips setData, but the dialog is still
							// dismissed, so the previous list stays on screen.
							if (products!=null) {
								setData();
							}
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}else{
						MyToastInfo.ShowToast(ProductBuyActivity.this, "网络或者服务器异常，请重试");
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				} catch (JSONException e) {
					MyToastInfo.ShowToast(ProductBuyActivity.this, "网络或者服务器异常，请重试");
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyToastInfo.ShowToast(ProductBuyActivity.this, "网络或者服务器异常，请重试");
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
		},params,1);
		MyApplication.getInstance().getRequestQueue()
				.add(jsonRequest);
	}

	/**
	 * 设置数据
	 */
	protected synchronized void setData() {
		// Callbacks can arrive after the back key, so results for a finishing activity are
		// ignored.
		if(ProductBuyActivity.this == null || isFinishing()){
			return;
		}
		// The first result creates and attaches the adapter, and later results from onResume
		// refreshes go through changeData. After myfinish nulls the list view, the adapter is
		// created but not attached.
		if(adapterProduct == null){
			adapterProduct = new AdapterProduct(ProductBuyActivity.this, products);
			if(productListView!=null&&adapterProduct!=null){
				productListView.setAdapter(adapterProduct);
			}
		}
		else{
			adapterProduct.changeData(products);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		productListJSONByVolley();
	}

	private Handler handler = new Handler(){  
		@Override  
        public void handleMessage(Message msg) {
			// Messages that arrive once the activity is finishing are dropped, so the dialog and
			// toasts never appear on a closing activity.
			if(ProductBuyActivity.this == null || isFinishing()){
				return;
			}
			switch(msg.what){
			case SHOW_DIALOG:
				if(ProductBuyActivity.this == null || isFinishing()){
					return;
				}
				if(pdialog == null){
					pdialog = new CustomProgressDialog(ProductBuyActivity.this);
				}
				if(pdialog!=null&&!pdialog.isShowing()){
					pdialog.show();
				}
				break;
				
			case DISMISS_DIALOG:
				if(ProductBuyActivity.this == null || isFinishing()){
					return;
				}
				if(pdialog!=null&&pdialog.isShowing()){
					pdialog.dismiss();
				}
				break;
				
			// Shows a failure toast and then posts DISMISS_DIALOG, so the dialog closes on the
			// next pass through the handler.
			case INT_GET_INFO_FAILED: 
				if(ProductBuyActivity.this == null || isFinishing()){
					return;
				}
				MyToastInfo.ShowToast(ProductBuyActivity.this, "无法获取数据");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
				
			case INT_TIME_OUT: 
				if(ProductBuyActivity.this == null || isFinishing()){
					return;
				}
				MyToastInfo.ShowToast(ProductBuyActivity.this, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
        	}
        }
    };

}
