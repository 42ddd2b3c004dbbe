/*
 * Shows a recharge screen for a device account and starts one of two payment flows from it. Each
 * time it resumes, it sends three Volley requests: one for the user's status (balance and device
 * serial), one for balance recharge options and one for data packages. Each response fills a label
 * or a grid adapter. A main-thread Handler runs the progress dialog and the toasts. From outside,
 * update() picks the mode and setPosition() picks the item. The charge button then either opens
 * the payment activity for a balance option, or confirms paying a package from the balance, with a
 * fallback to third-party payment.
 */
package net.taltania.imifi.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.PhoneLoginActivity;
import net.taltania.imifi.adapter.AdapterCharge;
import net.taltania.imifi.adapter.AdapterReChargeFlow;
import net.taltania.imifi.model.ChargeInfo;
import net.taltania.imifi.model.Packdatamall;
import net.taltania.imifi.model.UserData;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.NetWorkUtil;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值
 *
 */
public class ReChargeFrameInstanceFragment extends Fragment implements
		OnClickListener {

	/**
	 * Set before a charge starts, so repeated clicks are ignored while a flow is open. The balance
	 * path clears it right after launching payment; the package path clears it on dialog cancel or
	 * when the pay request returns.
	 */
	private boolean isClick = false;

	/**
	 * Set by update() to "balance" or "flow" and switched on in onClick; while it is empty, the
	 * click switch matches no case.
	 */
	private String choose = "";

	private Context context = null;

	private View view = null;

	private EditText etDeviceCode = null;

	private CustomProgressDialog pdialog = null;

	/**
	 * Grid of balance recharge options; after update(), it and the package grid below are shown
	 * one at a time.
	 */
	private GridView myListView = null;
	private GridView myFlowListView = null;
	public ReChargeFrameInstanceFragment() {

	}

	private Activity activity = null;

	private Button chargeBtn = null;

	private TextView currentMoney = null;
	private TextView tv_price = null;

	/**
	 * Needs onCreateView to have run, since tv_price is only found there; a price of 30.0 shows as
	 * "￥ 30.0".
	 */
	public void setPrice(double price) {
		tv_price.setText("￥ " + price);
	}

	private AdapterCharge chageAdapter = null;

	private AdapterReChargeFlow rechageAdapter = null;

	private List<ChargeInfo> chargeList = null;

	private List<Packdatamall> packdatamalls = null;

	private TextView pay_money_count = null;

	/**
	 * pdialog:加载提示框 SHOW_DIALOG：显示提示框 DISMISS_DIALOG：取消提示框
	 * INT_GET_INFO_FAILED：获取信息失败 INT_TIME_OUT：连接超时
	 */
	private final int SHOW_DIALOG = 0, DISMISS_DIALOG = 1,
			INT_GET_INFO_FAILED = 2, INT_TIME_OUT = 4;
	/**
	 * Index into chargeList in balance mode or into packdatamalls in flow mode; 0 selects the
	 * first item.
	 */
	private int position = 0;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Stores num in the arguments bundle under the key "position"; the position field itself is
	 * changed only through setPosition.
	 */
	public static ReChargeFrameInstanceFragment getFragmentInstance(int num) {
		ReChargeFrameInstanceFragment contentF = new ReChargeFrameInstanceFragment();
		Bundle args = new Bundle();
		args.putInt("position", num);
		contentF.setArguments(args);
		return contentF;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container. initView must run before the listener is
		// set on the next line, because chargeBtn is null until then.
		view = inflater.inflate(R.layout.activity_rechargeframe_context,
				container, false);
		context = view.getContext();
		activity = getActivity();
		initView();
		chargeBtn.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Volley delivers responses on the main thread after this method returns, so the
		// placeholder text set below cannot overwrite a balance that this request fetches.
		statusJSONByVolley();

		currentMoney.setText("账户余额：￥--元RMB(尚未登录账户)");

		System.out.println("chageFragment--->+ onResume()");

		getStatesJONByVolley();
		getDiscountFlowByVolley();

	}

	private void initView() {

		currentMoney = (TextView) view.findViewById(R.id.imifi_current_money);
		myListView = (GridView) view.findViewById(R.id.imifi_recharge_list_view);
		myFlowListView = (GridView) view.findViewById(R.id.imifi_recharge_flow);
		chargeBtn = (Button) view.findViewById(R.id.imifi_charge_btn);
		etDeviceCode = (EditText) view.findViewById(R.id.imifi_device_code);
	     pay_money_count = (TextView) view.findViewById(R.id.pay_money_count);
	    tv_price = (TextView) view.findViewById(R.id.tv_price);

	}

	@SuppressWarnings("deprecation")
	private void getDiscountFlowByVolley() {

		// Shows the progress dialog, which the response dismisses. On a network error,
		// INT_GET_INFO_FAILED shows a toast and then queues the dismissal.
		handler.sendEmptyMessage(SHOW_DIALOG);
		String url = "http://www.recharge-shop.example/packdatamall";

		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<org.json.JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						handler.sendEmptyMessage(DISMISS_DIALOG);
						try {
							if (response != null) {

								// A reply without a code clears the package list. A non-200 code
								// or an empty array keeps the previous list and leaves the grid
								// unchanged.
								if (response.has("code")) {

									int code = response.getInt("code");

									if (code == 200) {
										JSONArray rateResponse = response
												.getJSONArray("response");
										if (rateResponse != null
												&& rateResponse.length() > 0) {

											// The array is turned back into a string and parsed
											// into Packdatamall beans. setDiscountFlowData creates
											// the adapter on the first load and swaps in the data
											// on later loads.
											packdatamalls = JsonUtil
													.createJsonToListBean(
															rateResponse
																	.toString(),
															Packdatamall.class);
											if (packdatamalls != null) {

												setDiscountFlowData();
											}

										}

									}

								} else {

									packdatamalls = null;

								}

							}

						} catch (org.json.JSONException e) {

							packdatamalls = null;

						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(INT_GET_INFO_FAILED);
					}
				}, null, Request.Method.GET);

		MyApplication.getInstance().getRequestQueue().add(jsonRequest);

	}

	@SuppressWarnings("deprecation")
	private void getStatesJONByVolley() {

		// No progress dialog is shown here. Network errors are ignored, and only a JSON parse
		// failure shows the "no data" toast.
		String url = "http://www.recharge-shop.example/appmallrechargelist";

		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<org.json.JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						System.out.println("response=" + response);

						try {
							if (response != null) {
								if (response.has("code")) {

									int code = response.getInt("code");
									if (code == 200) {

										JSONArray countrysResponse = response
												.getJSONArray("response");
										if (countrysResponse != null
												&& countrysResponse.length() > 0) {

											// Same lazy-adapter pattern as the package list,
											// through setData().
											chargeList = JsonUtil
													.createJsonToListBean(
															countrysResponse
																	.toString(),
															ChargeInfo.class);
											if (chargeList != null) {

												setData();
											}

										}

									}

								}

							}

						} catch (org.json.JSONException e) {
							handler.sendEmptyMessage(INT_GET_INFO_FAILED);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}, null, Request.Method.GET);

		MyApplication.getInstance().getRequestQueue().add(jsonRequest);

	}

	/**
	 * 获取状态JSON
	 * 
	 * 参数：authorize_id
	 */
	@SuppressWarnings({})
	private void statusJSONByVolley() {

		// POSTs the stored authorize_id. The reply may carry a Cookie field, which is saved
		// locally and attached to later status requests.
		Map<String, String> form = new HashMap<String, String>();
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());

		VolleyUtil jsonRequest = new VolleyUtil("https://www.recharge-shop.example/app/getuserstatus",

		new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				if (response != null && response.has("code")) {

					try {
						// The cookie is saved before the code is checked, so a non-200 reply can
						// still replace it.
						if (response.has("Cookie")) {
							AppUtils.setLocalCookie(context, response.getString("Cookie"));
						}
						if (response.getInt("code") == 200) {
							JSONObject userResponse = response
									.getJSONObject("response");
							if (userResponse != null) {
								// A parsed user goes to setData(UserData), which updates the
								// balance label and may fill in the device serial.
								UserData user = JsonUtil.createJsonBean(
										userResponse.toString(),
										UserData.class);
								if (user != null) {
									setData(user);
								}

							}

						} else {
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					} catch (JSONException e) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				} else {
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(DISMISS_DIALOG);

			}
		}, form, Request.Method.POST);

		// Attaches the saved cookie only when it is non-empty and the activity is not finishing;
		// the request is queued either way.
		if (!activity.isFinishing()) {
			String localCookieStr = AppUtils.getLocalCookie(context);
			if (!localCookieStr.equals("")) {
				jsonRequest.setSendCookie(localCookieStr);
			}
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);

	}

	/**
	 * Builds the balance-option adapter on the first call, handing it this fragment; later calls
	 * only replace its data.
	 */
	private void setData() {

		if (chageAdapter == null) {

			chageAdapter = new AdapterCharge(context, this, chargeList);

			myListView.setAdapter(chageAdapter);

		} else {

			chageAdapter.changeData(chargeList);

		}

	}

	private void setDiscountFlowData() {
		if (rechageAdapter == null) {

			rechageAdapter = new AdapterReChargeFlow(context, this,
					packdatamalls);

			myFlowListView.setAdapter(rechageAdapter);

		} else {

			rechageAdapter.changeData(packdatamalls);
		}

	}

	protected void setData(UserData user) {

		// Writes the balance both to the application-wide state and to the label. The serial fills
		// the field only when the user has typed nothing, and the caret goes to its end: a serial
		// "A123" gives selection 4.
		if (!activity.isFinishing() && user != null && user.getMoney() != null) {

			MyApplication.getInstance().setCurrentMoney(user.getMoney());
			System.out.println("user.getMoney()--->" + user.getMoney());
			currentMoney.setText("账户余额：￥" + user.getMoney() + "元RMB");
			if (etDeviceCode.getText().toString().trim().length() == 0) {

				etDeviceCode.setText(user.getSeq());
				etDeviceCode.setSelection(user.getSeq().length());
			}
		}

	}

	/**
	 * Every dialog and toast change goes through this handler by message code, and all of them are
	 * skipped once the activity is finishing. It reads activity, which is set in onCreateView
	 * before any message is sent.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (!activity.isFinishing()) {
				switch (msg.what) {
				case 12:

					// Shows msg.obj appended to a check-result prefix.
					Toast.makeText(context, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT)
							.show();
					break;

				case SHOW_DIALOG:
					if (!activity.isFinishing()) {
						// A single dialog is created lazily and reused. While it shows, the charge
						// button is made unclickable, and DISMISS_DIALOG makes it clickable again.
						if (pdialog == null) {
							pdialog = new CustomProgressDialog(context);
						}
						if (pdialog != null && pdialog.isShowing() == false) {
							chargeBtn.setSelected(false);
							chargeBtn.setClickable(false);
							pdialog.show();
						}
					}
					break;

				case DISMISS_DIALOG:
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
					chargeBtn.setClickable(true);
					break;

				case INT_TIME_OUT:
					MyToastInfo.ShowToast(context, "连接超时！");
					// Dismissal is queued as a later message rather than done inline; the failure
					// case below does the same.
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;

				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(context, "无法获取数据");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;

				}
			}
		}
	};

	/**
	 * 切换充值类型：0 为余额充值，1 为流量套餐
	 * 
	 * @param currentType 充值类型
	 */
	private void getFlowJONByVolley(int currentType) {

		// 0 selects balance mode and 1 selects package mode, each showing its own grid. Other
		// values leave both choose and the grids unchanged. No request is sent.
		switch (currentType) {
		case 0:
			choose = "balance";
			myListView.setVisibility(View.VISIBLE);
			myFlowListView.setVisibility(View.GONE);
			break;
		case 1:
			choose = "flow";
			myListView.setVisibility(View.GONE);
			myFlowListView.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

	}

	/**
	 * Public entry point for switching the mode from outside the fragment.
	 */
	public void update(int currentType) {

		getFlowJONByVolley(currentType);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.imifi_charge_btn:

			// Order of checks: a non-empty device code, then network connectivity, then the
			// isClick guard.
			if (etDeviceCode.getText().toString().trim().length() > 0) {
				if (NetWorkUtil.isNetWorkConnected(context)) {
					if (!isClick) {
						isClick = true;
						Intent in =new Intent("net.taltania.imifi.activity.PaymentActivity");
						
						switch (choose) {
						
						// Passes the selected option's id, its money string parsed as a double
						// ("50" becomes 50.0) and the trimmed serial. isClick is cleared as soon
						// as the activity starts.
						case "balance":
							// When the option list never loaded, this toasts and clears isClick
							// instead of launching payment.
							if (chargeList == null) {
								MyToastInfo.ShowToast(context, "无法获取数据");
								isClick = false;
								break;
							}
							in.putExtra("id", chargeList.get(position).getId());							
							double money=Double.parseDouble(chargeList.get(position).getMoney());
							
							in.putExtra("price",money);
							in.putExtra("seq", etDeviceCode.getText().toString().trim());
							
							startActivity(in);
	        				getActivity().overridePendingTransition(R.anim.in_from_right,  
	        						R.anim.out_to_left);
	        				isClick = false;
							break;

						case "flow":
							
							// When the package list never loaded, this toasts and clears isClick.
							if (packdatamalls == null) {
								MyToastInfo.ShowToast(context, "无法获取数据");
								isClick = false;
								break;
							}
							// isClick stays set here; the confirm dialog or the pay request clears
							// it.
							showDialog(packdatamalls.get(position).getPrice(), packdatamalls.get(position).getId());
							break;

						default:
							break;
						}

					}
				} else if (!NetWorkUtil.isNetWorkConnected(context)) {

					// Shown when there is no network connection.
					MyToastInfo.ShowToast(context, "网络异常，请连接网络");

				} else if (MyApplication.getInstance().getSeq()!=null && MyApplication.getInstance().getSeq().equals("")) {

					MyToastInfo.ShowToast(context, "未绑定设备，不能充值");

				}

			} else {

				// With an empty serial, a logged-in user is asked to type one; otherwise a dialog
				// offers login or manual entry.
				if (MyApplication.getInstance().isLogin) {
					MyToastInfo.ShowToast(context, "请输入设备序列号");

				} else {
					showAlertVersionDialog();
				}

			}

			break;

		default:

			break;
		}

	}
	/*
	 *根據购买流量来支付，向服务器发送请求 
	 */
	private void payPackageFlowByBalance(int id,final double price) {
		// GET with id, type=2 and the URI-encoded authorize_id and serial as query parameters; id
		// is an int and is appended as it is.
		String url = "https://www.recharge-shop.example/paypackmall"+"?id="+id+"&type=2&authorize_id="+Uri.encode(MyApplication.getInstance().getAuthorize_id())+"&sn="+Uri.encode(etDeviceCode.getText().toString().trim());
		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<org.json.JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						System.out.println("response=" + response);

						try {
							if (response != null) {

								if (response.has("code")) {

									int code = response.getInt("code");

									// On code 200, an inner id of 0 means the balance paid: the
									// server note is toasted and the status is fetched again to
									// refresh the balance. A non-zero inner id, with its note,
									// goes to the third-party payment offer.
									if (code == 200) {
										int id=response.getJSONObject("response").getInt("id");
										if (id==0) {
											MyToastInfo.ShowToast(context,
													response.getJSONObject("response").getString("note"));
											statusJSONByVolley();
										}else{
											showDialogError(price, response.getJSONObject("response").getInt("id"), response.getJSONObject("response").getString("note"));
										}
										
									}else if(code==500){
										// Code 500 toasts the server's message; any other code
										// skips both branches.
										MyToastInfo.ShowToast(context, response.getString("message"));
									}
									// Cleared for any reply that carries a code, whatever its
									// value.
									isClick = false;

								}

							}

						} catch (org.json.JSONException e) {
							isClick = false;
							// JSON parse failures and network errors both clear isClick and show
							// the "no data" toast.
							handler.sendEmptyMessage(INT_GET_INFO_FAILED);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						isClick = false;
						handler.sendEmptyMessage(INT_GET_INFO_FAILED);
					}
				}, null, Request.Method.GET);

		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		
	}
	/**
	 * A non-cancelable confirm dialog, so one of its buttons must close it. Cancel clears isClick;
	 * confirm dismisses the dialog and sends the balance payment request.
	 */
	public void showDialog(double price,final int id) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_all);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();

		TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
		
		titleText.setText("购买套餐溫馨提醒");
		messageText.setText("该套餐需支付"+price+"元人民币，将默认使用账户余额支付，是否确认购买该套餐？");
		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("取消");
		positiveBtn.setText("确定");

		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				isClick = false;
			}
		});
		positiveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				payPackageFlowByBalance(id, price);
			}
		});
	}
	/**
	 * Offered after a balance payment the server answered with a non-zero id. The message is the
	 * server note followed by a question.
	 */
	public void showDialogError(double price,final int id,String note) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_all);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();

		TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
		
		titleText.setText("购买异常提醒");
		messageText.setText(note + ",是否使用第三方支付？");
		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("取消");
		positiveBtn.setText("确定");

		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		positiveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Here the serial is passed through MyApplication.sn, whereas the balance path
				// puts it in a "seq" extra. The id is the one from the server reply.
				MyApplication.sn=etDeviceCode.getText().toString().trim();
				Intent in =new Intent("net.taltania.imifi.activity.PaymentActivity");
				in.putExtra("id", id);
				in.putExtra("price",price);
				startActivity(in);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
	}
	/**
	 * 充值提醒
	 */
	private void showAlertVersionDialog() {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_all);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();

		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog
				.findViewById(R.id.dialog_all_message);
		titleText.setText("充值提醒");
		messageText.setText("如需给自己的设备充值请登录，给其他设备充值请输入设备序列号");

		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog
				.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("输入");
		positiveBtn.setText("登录");

		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				etDeviceCode.setFocusable(true);
				etDeviceCode.setFocusableInTouchMode(true);
				// 获取焦点才能弹出键盘
				etDeviceCode.requestFocus();
				// The keyboard is requested 1000 ms after focus is requested, on the Timer's
				// thread. The task cancels its own timer, so it runs once.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) etDeviceCode
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(etDeviceCode, InputMethodManager.SHOW_FORCED);
						timer.cancel();
					}
				}, 1000);

			}
		});
		positiveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Opens the login screen with the same slide-in animation that the payment screens
				// use.
				Intent ii = new Intent();
				ii.setClass(MyApplication.getInstance(), PhoneLoginActivity.class);
				startActivity(ii);
				activity.overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);

			}
		});
	}

}
