/*
 * Shows one business tag's shop orders (chosen by position) as a paged pull-to-refresh list, and
 * lets the user cancel or pay an order from a row. Three Volley requests feed the fragment: a list
 * query appends pages to the shared allOrders list, a cancel request removes the cancelled order,
 * and a repay request returns a string that is handed to the Alipay helper. The Handler shows and
 * dismisses the progress dialog, shows toasts, and receives the payment result as message 11. The
 * page counter is sent and then incremented, and a page shorter than 20 rows sets isLast, which
 * stops further load-more queries.
 */
package net.taltania.imifi.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdatpterOrder;
import net.taltania.imifi.inter.ListOnClickListener;
import net.taltania.imifi.model.OrderInfo;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.util.payutil.AliPayInstance;
import net.taltania.imifi.util.payutil.PayResult;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.xlistview.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商城订单
 * 
 */
public class ProductOrderInstanceFragment extends Fragment implements
		XListView.IXListViewListener,ListOnClickListener {

	/**
	 * Created lazily by the SHOW_DIALOG case and reused afterwards.
	 */
	private CustomProgressDialog pdialog = null;
	private XListView orderListView = null;

	// 业务标签:position
	private int position = 0;
	
	// 页数
	private int page = 0;
	/**
	 * The adapter holds this same instance, so clearing or removing here changes what the adapter
	 * shows once changeDate or setData pushes it again.
	 */
	private List<OrderInfo> allOrders = null;
	private AdatpterOrder orderAdapter = null;

	/**
	 * Set in onCreateView and onActivityCreated; while it is null or finishing, the handler drops
	 * every message.
	 */
	private Activity activity = null;

	//最后一页了吗
	private boolean isLast = false;

	/**
	 * Message codes for the handler; the payment result (11) and check result (12) cases use bare
	 * literals instead.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_SWITCH_ACTICITY = 3;
	private final int INT_TIME_OUT = 4;
	private final int CANCLE_OK=5;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
						
			// Stops toasts and dialog calls from reaching an activity that is gone or closing.
			if (activity == null || activity.isFinishing()) {
				return;
			}

			switch (msg.what) {
			case SHOW_DIALOG:
				if (activity != null && !activity.isFinishing()) {
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(activity);
					}
					pdialog.setCanceledOnTouchOutside(false);
					pdialog.setCancelable(false);
					if (pdialog != null && !pdialog.isShowing()) {
						pdialog.show();
					}
				}

				break;
			case DISMISS_DIALOG:
				if (activity != null && !activity.isFinishing()) {
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
				}

				break;
			case INT_GET_INFO_FAILED:
				
					// Dismissal is posted as a separate message rather than done inline, so it
					// passes through the same activity guard.
					MyToastInfo.ShowToast(activity, "无法获取数据");
					handler.sendEmptyMessage(DISMISS_DIALOG);
				

				break;
			case INT_TIME_OUT:
				
					MyToastInfo.ShowToast(activity, "连接超时！");
					handler.sendEmptyMessage(DISMISS_DIALOG);

				
				break;
			case CANCLE_OK:
				// Uses getContext() instead of the cached activity field.
				MyToastInfo.ShowToast(getContext(), "删除记录成功");
				break;
				
			case 11: {
				// msg.obj must be the String result that AliPayInstance.pay posts to this handler.
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// resultStatus 为“9000”代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
					if (allOrders != null && payOrder != null) {
						allOrders.remove(payOrder);
						changeDate();
					}
					
					
				} else if (TextUtils.equals(resultStatus, "8000")) {
					// “8000”代表支付结果还在等待确认
					Toast.makeText(activity, "支付结果确认中,请稍后刷新列表", Toast.LENGTH_SHORT)
							.show();

				} else {
					// 其他值判断为支付失败
					Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();

				}
				break;
			}
			
			case 12: {
				// 检查结果为：
				Toast.makeText(activity, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
		     default:
		    	 
		}
		}

	};

	// 通过业务标签获取实例
	public static ProductOrderInstanceFragment getFragmentInstance(int position) {
		// onCreate reads "position" back from the arguments, so the fragment must be built through
		// this method or getArguments() will be null there.
		ProductOrderInstanceFragment newFragment = new ProductOrderInstanceFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("info", "TestFragment-----onCreate");
		position = getArguments().getInt("position");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("info", "TestFragment-----onCreateView");

		View view = inflater.inflate(R.layout.fragment_bill_layout, container,
				false);
		activity = getActivity();
		LayoutInflater.from(getActivity());

		initview(view);
		// When the view is recreated, paging restarts and old rows are dropped, but no query runs
		// here; data arrives through update() or a pull to refresh.
		page = 0;
		if (allOrders != null) {
			allOrders.clear();
		}
		// The old list view was destroyed, so the existing adapter is attached to the new one.
		if (orderAdapter != null) {
			orderListView.setAdapter(orderAdapter);
		}
		

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();

	}

	private void initview(View view) {

		orderListView = (XListView) view
				.findViewById(R.id.imifi_bill_fragment_list_view);
		// Both pull directions are enabled, and this fragment receives onRefresh and onLoadMore.
		orderListView.setPullLoadEnable(true);
		orderListView.setPullRefreshEnable(true);
		orderListView.setXListViewListener(this);

	}

	/**
	 * Switches to another tag and reloads from page 0, creating the list on first use.
	 */
	public void update(int index) {
		if (allOrders == null) {
			allOrders = new ArrayList<OrderInfo>();
		} else {
			allOrders.clear();
		}
		position = index;
		page = 0;
		isLast = false;
		queryJSONByVolley();

	}

	// Volley框架
	private void queryJSONByVolley() {
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("flag", position + "");
		// Sends the current page and then increments it, so the first request sends 0 and the next
		// sends 1.
		form.put("page", (page++) + "");
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		
		
		System.out.println(form);
		System.out.println("https://www.shop.example/app/userproductorderlist");

		VolleyUtil jsonRequest = new VolleyUtil("https://www.shop.example/app/userproductorderlist",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						// A reply without "code" only dismisses the dialog; the list stays
						// unchanged.
						if (response == null || !response.has("code")) {

							handler.sendEmptyMessage(DISMISS_DIALOG);
							return;
						}

						try {

							int code = response.getInt("code");

							switch (code) {
							case 200:
								JSONArray userResponse = response.getJSONArray("response");
								if (userResponse != null) {
									List<OrderInfo> list = JsonUtil.createJsonToListBean(
											userResponse.toString(), OrderInfo.class);
									if (list != null && list.size() > 0) {
										// A page size of 20 is assumed. For example, a page of 7
										// rows sets isLast, so the next onLoadMore only stops the
										// list indicators.
										if (list.size() < 20) {
											isLast = true;
										}
										setData(list);

									} else if (list != null && list.size() == 0) {
										// An empty first page and an empty later page both show
										// this toast.
										MyToastInfo.ShowToast(activity, "没有购买产品记录");
									}
								}

								break;

							default:
								MyToastInfo.ShowToast(activity, "没有购买产品记录");
								handler.sendEmptyMessage(DISMISS_DIALOG);
								break;
							}

						} catch (JSONException e) {

							handler.sendEmptyMessage(DISMISS_DIALOG);
						}finally{
							handler.sendEmptyMessage(DISMISS_DIALOG);
							onLoad();
						}
                        
						
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Undoes the increment from the request, so a retry asks for the same page
						// again.
						page--;
						MyToastInfo.ShowToast(activity, "网络或者服务器异常，请重试");
						handler.sendEmptyMessage(DISMISS_DIALOG);
						onLoad();
					}
				}, form, 1);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);

	}
	
	
	
/**
 * The cancel only counts as successful when both the outer "code" and the inner "response" equal
 * 200. The order object is then removed from the shared list.
 */
private void cancelPay(final OrderInfo info){
		

		Map<String, String> form = new HashMap<String, String>();
		form.put("id", info.getId()+"");
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		System.out.println(form);
		System.out.println("https://www.shop.example/app/userproductordercancel");

		VolleyUtil jsonRequest = new VolleyUtil("https://www.shop.example/app/userproductordercancel",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						if (response == null || !response.has("code")) {

							handler.sendEmptyMessage(DISMISS_DIALOG);
							return;
						}

						try {

							int code = response.getInt("code");

							switch (code) {
							case 200:

								if(response.has("response")){
									int ok = response.getInt("response");
									if(ok==200){
										//解析成功
										if(allOrders!=null&&info!=null){
                                    		// Removes the order from the shared list, queues the
                                    		// success toast, and pushes the shorter list to the
                                    		// adapter.
                                    		allOrders.remove(info);
											Message msg=new Message();
											msg.what=CANCLE_OK;
											handler.sendMessage(msg);
										    changeDate();
										}
									}
								}
								break;

							default:
								MyToastInfo.ShowToast(activity, "没有购买产品记录");
								handler.sendEmptyMessage(DISMISS_DIALOG);
								break;
							}

						} catch (JSONException e) {

							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
						
						
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						MyToastInfo.ShowToast(activity, "网络或者服务器异常，请重试");
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, form, 1);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);

	}

    /**
     * Requests a fresh payment string for an unpaid order. On code 200 the "response" string goes
     * straight to payMoney.
     */
    private void getPay(OrderInfo info){
    	
    	

		Map<String, String> form = new HashMap<String, String>();
		form.put("id", info.getId()+"");
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		System.out.println(form);
		System.out.println("https://www.shop.example/app/userproductorderrepay");

		VolleyUtil jsonRequest = new VolleyUtil("https://www.shop.example/app/userproductorderrepay",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						if (response == null || !response.has("code")) {

							handler.sendEmptyMessage(DISMISS_DIALOG);
							return;
						}

						try {

							int code = response.getInt("code");

							switch (code) {
							case 200:
								if(response.has("response")){
									String str = response.getString("response");
									payMoney(str);
								}
								break;

							default:
								MyToastInfo.ShowToast(activity, "没有购买产品记录");
								handler.sendEmptyMessage(DISMISS_DIALOG);
								break;
							}

						} catch (JSONException e) {

							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
						
						
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						MyToastInfo.ShowToast(activity, "网络或者服务器异常，请重试");
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, form, 1);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);

    }
	/**
	 * Appends a page to allOrders and creates the adapter on first use; the adapter receives the
	 * same list instance. The append is skipped when the activity is gone or finishing, but onLoad
	 * still runs.
	 */
	protected void setData(List<OrderInfo> list) {
		if (getActivity() != null && !getActivity().isFinishing()) {

			if (allOrders == null) {
				allOrders = new ArrayList<OrderInfo>();
			}

			if (list != null && list.size() > 0) {
				allOrders.addAll(list);
			}
			if (orderAdapter == null) {
				orderAdapter = new AdatpterOrder(getActivity(), allOrders,
						position,ProductOrderInstanceFragment.this);
				orderListView.setAdapter(orderAdapter);
			} else {
				orderAdapter.changeData(allOrders);
			}
		}

		// Stops the list indicators. The list query's finally block calls onLoad as well, so it
		// can run twice per response.
		onLoad();
	}

	

	/**
	 * Pushes the current allOrders to the adapter. Unlike setData, it does not check the activity
	 * state first.
	 */
	private void changeDate() {
		
			if (orderAdapter == null) {
				orderAdapter = new AdatpterOrder(getActivity(), allOrders,
						position,ProductOrderInstanceFragment.this);
				orderListView.setAdapter(orderAdapter);
			} else {
				orderAdapter.changeData(allOrders);
			}
		

		
		
	}
	



	/**
	 * listview 需要实现的方法
	 */

	@Override
	public void onRefresh() {
		// A pull to refresh resets paging and empties the list before querying page 0.
		page = 0;
		isLast = false;
		if (allOrders != null) {
			allOrders.clear();
		}
		queryJSONByVolley();

	}

	@Override
	public void onLoadMore() {
		// Once a short page has arrived, no request is sent and only the load-more indicator is
		// stopped.
		if (!isLast) {
			queryJSONByVolley();
		} else {// 没有新数据直接加载完成就可以了
			onLoad();
		}

	}

	private void onLoad() {
		System.out.println("onload");
		orderListView.stopRefresh();
		orderListView.stopLoadMore();
		orderListView.setRefreshTime("刚刚");
	}

	
	

	@Override
	public void listOnClic(int Rid , Object obj) {
		switch (Rid) {
		case R.id.imifi_product_order_delet_btn:
			
			OrderInfo info = (OrderInfo)obj;
			if(info!=null){
				cancelPay(info);
			}
			
			break;
			
            case R.id.imifi_product_order_pay_btn:
			
			// Remembered so that a "9000" payment result can remove this order from the list.
			payOrder = null;
			payOrder = (OrderInfo)obj;
			if(payOrder!=null){
				getPay(payOrder);
			}
			break;
		}
	}

	private OrderInfo payOrder = null;
	
	private void payMoney(String out_trade_no) {

		AliPayInstance payInstance = AliPayInstance.getInstance();
		// Passing the handler makes the payment result come back as message 11.
		payInstance.pay(getActivity(), out_trade_no, handler);
	}

}
