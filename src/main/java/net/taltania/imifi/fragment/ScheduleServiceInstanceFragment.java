/*
 * Shows one type of scheduled service as a paged list in an XListView, and lets the user delete or
 * modify entries. `update` or `onRefresh` clears paging and the stored list, then
 * `queryJSONByVolley` posts the type, page and authorize id. Each 200 response appends its items
 * through `setData` into one shared list behind a single adapter. A page shorter than 20 items
 * sets `isLast`, which stops further load-more requests. Network callbacks never touch the
 * progress dialog directly; they post messages to `handler`. Responses need the list view from
 * `initview`, so a load should start only after `onCreateView`.
 */
package net.taltania.imifi.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.ScheduleServiceActivity;
import net.taltania.imifi.adapter.AdatpterService;
import net.taltania.imifi.inter.ListOnClickListener;
import net.taltania.imifi.model.Country;
import net.taltania.imifi.model.ServiceInfo;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.xlistview.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is both the list's pull listener and the adapter's button callback, since `setData`
 * passes `this` to the adapter.
 */
public class ScheduleServiceInstanceFragment extends Fragment implements
		XListView.IXListViewListener, ListOnClickListener {

	private CustomProgressDialog pdialog = null;
	private XListView serviceListView = null;
	/**
	 * Type index sent as the "type" form field and given to the adapter; read from the arguments
	 * in `onCreate` and replaced by `update`.
	 */
	private int position = 0;
	/**
	 * Zero-based number of the next page to request; it grows only after a 200 response and is
	 * reset by `update`, `onRefresh` and `onCreateView`.
	 */
	private int page = 0;
	private List<Country> countrys = null;
	/**
	 * Every item fetched since the last reset, created lazily in `setData`.
	 */
	private List<ServiceInfo> allServiceInfos = null;
	private Activity activity = null;
	private AdatpterService serviceAdapter = null;
	/**
	 * Set when a page comes back with fewer than 20 items, so `onLoadMore` stops sending requests
	 * until a reset clears it.
	 */
	private boolean isLast = false;

	public ScheduleServiceInstanceFragment() {
	}

	/**
	 * The position goes into the arguments bundle so `onCreate` can read it back, including when
	 * the framework recreates the fragment.
	 */
	public static ScheduleServiceInstanceFragment getFragmentInstance(int position) {
		ScheduleServiceInstanceFragment newFragment = new ScheduleServiceInstanceFragment();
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
		// A rebuilt view starts paging from 0 again, and an adapter built earlier is attached to
		// the new list view.
		page = 0;
		if (allServiceInfos != null) {
			allServiceInfos.clear();
		}
		if (serviceAdapter != null) {
			serviceListView.setAdapter(serviceAdapter);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
	}

	private void initview(View view) {
		serviceListView = (XListView) view
				.findViewById(R.id.imifi_bill_fragment_list_view);
		// Pull-to-load-more is enabled and pull-to-refresh is disabled.
		serviceListView.setPullLoadEnable(true);
		serviceListView.setPullRefreshEnable(false);
		serviceListView.setXListViewListener(this);
	}


	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;
	/**
	 * Bound to the looper of the thread that constructs the fragment, so dialog and toast work
	 * requested from callbacks runs there; every message is ignored once the activity is null or
	 * finishing.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (activity != null && !activity.isFinishing()) {

				switch (msg.what) {
				case SHOW_DIALOG:
					if (activity != null && !activity.isFinishing()) {
						// One dialog is created on first use and reused; it cannot be cancelled by
						// the user and is closed only by DISMISS_DIALOG.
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
					if (activity != null && !activity.isFinishing()
							&& pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
					break;

				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(activity, "无法获取数据");
					// The failure cases chain a DISMISS_DIALOG message so the spinner opened by
					// SHOW_DIALOG closes after the toast.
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

		}

	};

	/**
	 * Starts a fresh load by resetting paging, the end flag and the stored items, then requesting
	 * page 0. The countries reach the adapter only when `setData` first constructs it.
	 */
	public void update(int position, List<Country> countrys) {
		this.position = position;
		page = 0;
		isLast = false;
		if (allServiceInfos != null) {
			allServiceInfos.clear();
		}
		this.countrys = countrys;
		queryJSONByVolley();
	}

	private void queryJSONByVolley() {
		// Every response and error branch below ends with DISMISS_DIALOG, either directly or
		// through INT_GET_INFO_FAILED.
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("type", position + "");
		// For example, after two full pages of 20, this sends "2".
		form.put("page", page +"");
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		System.out.println(form);
		String uri = "https://www.app-server.example/app/querypreorder";
		System.out.println(uri);
		VolleyUtil jsonRequest = new VolleyUtil(
				uri,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						if (response != null && response.has("code")) {
							try {
								// The server may return a Cookie field; it is stored locally and
								// sent with later requests, as in the setup below.
								if (response.has("Cookie")) {
									AppUtils.setLocalCookie(
											ScheduleServiceInstanceFragment.this
													.getActivity(),
											response.getString("Cookie"));
								}
								int code = response.getInt("code");
								if (code == 200) {
									handler.sendEmptyMessage(DISMISS_DIALOG);
									JSONArray userResponse = response.getJSONArray("response");
									// The page advances on any 200 response, even an empty one.
									// For example, page 0 returning 20 items makes page 1 with
									// `isLast` false; a next reply of 7 items makes page 2 and
									// sets `isLast`.
									page++;
									if (userResponse != null) {
										List<ServiceInfo> infos = JsonUtil
												.createJsonToListBean(
														userResponse.toString(),
														ServiceInfo.class);
										if (infos != null && infos.size() > 0) {
											// 20 is treated as a full page; anything shorter marks
											// the end.
											if(infos.size()<20){
												isLast = true;
											}
											setData(infos);
										} else {
											// An empty page leaves the list unchanged and only
											// stops the load-more footer.
											onLoad();
										}
									}
								}else{
									MyToastInfo.ShowToast(activity, "没有记录");
									handler.sendEmptyMessage(DISMISS_DIALOG);
									onLoad();
								}
							} catch (JSONException e) {
								handler.sendEmptyMessage(INT_GET_INFO_FAILED);
								onLoad();
							}
						} else {
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				}, new com.android.volley.Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(INT_GET_INFO_FAILED);
						onLoad();
					}
				}, form, Request.Method.POST);
		String localCookieStr = AppUtils
				.getLocalCookie(getActivity());
		// With an empty stored cookie, no cookie is attached.
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Appends a page to the accumulated list. The first call builds the adapter with this fragment
	 * as click listener; later calls pass the whole accumulated list to `changeData`. It ends with
	 * `onLoad` to stop the footer.
	 */
	protected void setData(List<ServiceInfo> infos) {
		if (allServiceInfos == null) {
			allServiceInfos = new ArrayList<ServiceInfo>();
		}
		if (infos != null && infos.size() > 0) {
			allServiceInfos.addAll(infos);
		}
		if (serviceAdapter == null) {
			serviceAdapter = new AdatpterService(getActivity(),
					allServiceInfos, position, this, countrys);
			serviceListView.setAdapter(serviceAdapter);
		} else {
			serviceAdapter.changeData(allServiceInfos);
		}
		onLoad();
	}

	@Override
	public void onRefresh() {
		page = 0;
		isLast = false;
		if (allServiceInfos != null) {
			allServiceInfos.clear();
		}
		queryJSONByVolley();
	}

	@Override
	public void onLoadMore() {
		if(!isLast){
			queryJSONByVolley();
		}else{
			onLoad();
		}
	}

	/**
	 * Stops the load-more animation and sets the list's refresh-time label to a fixed text.
	 */
	private void onLoad() {
		System.out.println("onload");
		serviceListView.stopLoadMore();
		serviceListView.setRefreshTime("刚刚");
	}

	@Override
	public void listOnClic(int Rid, Object obj) {
		switch (Rid) {
		case R.id.imifi_sechedule_service_delet_btn:
			if (obj != null) {
				ServiceInfo info = (ServiceInfo) obj;
				showAlertDialog(info.getId());
			}
			break;
		case R.id.imifi_sechedule_service_modify_btn:
			if (obj != null) {
				ServiceInfo info = (ServiceInfo) obj;
				if (info != null) {
					((ScheduleServiceActivity) getActivity()).swtichActivity(info);
				}
			}
			break;

		}
	}

	
	/**
	 * Posts the service id. On a 200 it removes the row from the adapter by id without refetching,
	 * leaving `page` and `isLast` as they are. It does not send SHOW_DIALOG itself.
	 */
	private void delteServiceJSONByVolley(final int id) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		form.put("id", id + "");
		System.out.println(form);
		String uri = "https://www.app-server.example/app/preorderbackmoney";
		VolleyUtil jsonRequest = new VolleyUtil(
				uri,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						if (response != null && response.has("code")) {
							try {
								if (response.has("Cookie")) {
									AppUtils.setLocalCookie(
											getActivity(),
											response.getString("Cookie"));
								}
								int code = response.getInt("code");
								if (code == 200) {
									MyToastInfo.ShowToast(getActivity(), "刪除成功");
									if (serviceAdapter != null) {
										serviceAdapter.removeService(id);
									}
								} else {
									MyToastInfo.ShowToast(getActivity(), "删除失败");
									handler.sendEmptyMessage(DISMISS_DIALOG);
								}
							} catch (JSONException e) {
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}
						} else {
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				}, new com.android.volley.Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						MyToastInfo.ShowToast(getActivity(), "删除失败");
					}
				}, form, Request.Method.POST);
		String localCookieStr = AppUtils.getLocalCookie(getActivity());
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Uses the shared dialog layout with its message view hidden. The delete request is sent only
	 * from the positive button, after the dialog is dismissed.
	 */
	private void showAlertDialog(final int id) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();
		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog
				.findViewById(R.id.dialog_all_message);
		titleText.setText("您确认删除此服务吗？");
	
		messageText.setVisibility(View.GONE);
		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog
				.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("取消");
		positiveBtn.setText("删除");

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				delteServiceJSONByVolley(id);
			}
		});
	}
}
