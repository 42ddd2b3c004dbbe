/*
 * Displays one category of paged bill records in an XListView, fetching each page from a remote
 * endpoint through Volley. A caller picks the category with update(position), which resets paging
 * and loads page 0; reaching the list's end triggers onLoadMore, which requests the next page
 * until a short page marks the end. Each response is appended to allBills by setData, which feeds
 * the adapter and then stops the loading footer through onLoad. The Handler runs the progress
 * dialog and error toasts, dropping every message once the activity is gone or finishing.
 */
package net.taltania.imifi.fragment.bill;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.bill.BillListAdapter;
import net.taltania.imifi.model.Bill;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.xlistview.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账单实例Fragment
 */
public class BillInstanceFragment extends Fragment implements
		XListView.IXListViewListener {

	private CustomProgressDialog pdialog = null;
	private XListView billListView = null;
	private BillListAdapter billAdapter = null;
	private TextView emptyView = null;
	/**
	 * Category index, sent as the "type" form field and used by setData to pick the empty-list
	 * text for 0, 1 or 2.
	 */
	private int position = 0;
	/**
	 * Zero-based page index sent with each request; it advances only when a response holds at
	 * least one bill.
	 */
	private int page = 0;
	/**
	 * Every bill loaded since the last reset; the adapter is given this same list.
	 */
	private List<Bill> allBills = null;
	private Activity activity = null;
	private LayoutInflater inflater = null;

	private final int SHOW_DIALOG = 0x00000000;
	private final int DISMISS_DIALOG = 0x00000001;
	private final int INT_GET_INFO_FAILED = 0x00000002;
	private final int INT_TIME_OUT = 0x00000004;

	/**
	 * Set once a page returns fewer than 20 bills, after which onLoadMore sends no request; only
	 * update clears it.
	 */
	private boolean isLast = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dropping messages here keeps dialogs and toasts off a window that is closing or
			// detached.
			if (activity == null || activity.isFinishing()) {
				return;
			}

			switch (msg.what) { 
			case SHOW_DIALOG:
				if (activity == null || activity.isFinishing()) {
					return;
				}
				if (pdialog == null) {
					pdialog = new CustomProgressDialog(activity);
				}
				pdialog.setCanceledOnTouchOutside(false);
				pdialog.setCancelable(false);
				if (pdialog != null && !pdialog.isShowing()) {
					pdialog.show();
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
				MyToastInfo.ShowToast(activity, "无法获取数据");
				// Each failure toast is followed by a dismiss so the dialog opened by the request
				// does not stay up.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(activity, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The position is stored in the arguments bundle under "position".
	 */
	public static BillInstanceFragment getFragmentInstance(int position) {
		BillInstanceFragment newFragment = new BillInstanceFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("info", "TestFragment-----onCreate");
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
		// A new view starts again from the first page with an empty list.
		page = 0;
		if (allBills != null) {
			allBills.clear();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("onActivityCreated");
		activity = getActivity();
	}

	private void initview(View view) {
		billListView = (XListView) view
				.findViewById(R.id.imifi_bill_fragment_list_view);

		emptyView = (TextView) view
				.findViewById(R.id.imifi_bill_fragment_empty_view);

		// Paging is driven only by the load-more footer, which calls onLoadMore.
		billListView.setPullLoadEnable(true);
		// 禁止下拉刷新
		billListView.setPullRefreshEnable(false);
		billListView.setXListViewListener(this);

	}

	/**
	 * Sends the current position, page and authorization id, shows the dialog first and dismisses
	 * it in both callbacks. A null parse result counts as empty: 20 bills move page from 0 to 1
	 * and leave isLast false, 7 bills move it to 1 and set isLast, 0 bills leave page unchanged
	 * and set isLast.
	 */
	private void getBannerJONByVolley(int type) {
		// 加上pdialog
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("type", "" + position);
		form.put("page", "" + page);
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		System.out.println(form);
		VolleyUtil jsonRequest = new VolleyUtil("https://service.example/app/feedetail",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						try {
							if (response != null) {
								if (response.has("code")) {
									if (response.getInt("code") == 200) {
										JSONArray billResponse = response
												.getJSONArray("response");
										List<Bill> bills = JsonUtil
												.createJsonToListBean(
														billResponse
																.toString(),
														Bill.class);
										if (bills == null) {
											bills = new ArrayList<Bill>();
										}
										if (bills.size() < 20) {
											isLast = true;
										}
										if (bills.size() > 0) {
											page++;
										}
										setData(bills);
									} else {
										// A code other than 200 is treated as an empty page, so
										// setData still stops the footer and can show the empty
										// view.
										MyToastInfo.ShowToast(
												getActivity(), "没有记录");
										setData(new ArrayList<Bill>());
									}
								}
							} else {
								handler.sendEmptyMessage(INT_GET_INFO_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(INT_GET_INFO_FAILED);
							onLoad();
						} finally {
							// Runs after every branch, including the JSON error path.
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error != null) {
							System.out.println("sorry,Error");
							// A timeout gets its own toast in addition to the generic network
							// message below.
							if (error instanceof TimeoutError) {
								handler.sendEmptyMessage(INT_TIME_OUT);
							}
						}
						MyToastInfo.ShowToast(getActivity(),
								"网络或者服务器异常");
						handler.sendEmptyMessage(DISMISS_DIALOG);
						onLoad();
					}
				}, form, 1);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * New bills are appended rather than replacing the list. The adapter is built on first use or
	 * when the list has none, otherwise it is refreshed with changeData. If nothing is loaded, the
	 * category text goes into emptyView, which is registered as the list's empty view.
	 */
	protected void setData(List<Bill> bills) {
		System.out.println();

		// Returns before any view is touched if the activity is gone.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (allBills == null) {
			allBills = new ArrayList<Bill>();
		}
		allBills.addAll(bills);
		System.out.println("setdata");
		billListView.setVisibility(View.VISIBLE);
		if (allBills.size() > 0) {
			if (billAdapter == null || billListView.getAdapter() == null) {
				billAdapter = new BillListAdapter(getActivity(), allBills);
				billListView.setAdapter(billAdapter);
			} else {
				billAdapter.changeData(allBills);
			}
		} else {
			if (billAdapter != null) {
				billAdapter.changeData(allBills);
			}
			if (position == 0) {
				emptyView.setText("没有账单记录");
			} else if (position == 1) {
				emptyView.setText("没有消费记录");
			} else if (position == 2) {
				emptyView.setText("没有充值记录");
			}
			billListView.setEmptyView(emptyView);
		}
		onLoad();
	}

	@Override
	public void onRefresh() {
		page = 0;
		if (allBills != null) {
			allBills.clear();
		}
		getBannerJONByVolley(position);
	}

	@Override
	public void onLoadMore() {
		if (!isLast) {
			getBannerJONByVolley(position);
		} else {
			// With no more pages, the footer is only stopped and no request is sent.
			onLoad();
		}
	}

	private void onLoad() {
		System.out.println("onload");
		billListView.stopLoadMore();

		billListView.setRefreshTime("刚刚");
	}

	/**
	 * Switches category and reloads from scratch; clearing isLast lets paging resume for the new
	 * category.
	 */
	public void update(int position) {
		isLast = false;
		this.position = position;
		page = 0;
		if (allBills != null) {
			allBills.clear();
		}
		System.out.println("item-->" + position);
		getBannerJONByVolley(this.position);
	}

}
