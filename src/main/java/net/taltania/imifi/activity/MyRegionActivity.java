/*
 * Runs the card-box management screen. It fetches the user's bound card boxes and their SIM cards
 * from a web service and shows them in a list through AdapterCard, which calls back into the
 * public methods here to dial, edit, enable, disable or unbind. Enabling or disabling posts an
 * order request. After a 200 reply it shows a blocking switch dialog, sends a command to the
 * gateway over TCP on a worker thread, and once the gateway answers, checks over a second AT
 * socket whether the active IMSI is the chosen one. Worker threads report back only through the
 * handler, whose message codes pick the toast or dialog that follows. The IMSI and flag fields
 * carry the chosen SIM from the confirmation dialog to that result handling.
 */
package net.taltania.imifi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterCard;
import net.taltania.imifi.model.CommandAndTimer;
import net.taltania.imifi.model.Sim;
import net.taltania.imifi.model.SimBox;
import net.taltania.imifi.service.IMIFIPhoneService;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.NetWorkUtil;
import net.taltania.imifi.util.RequestExecutor;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卡盒管理主界面
 * 
 */
public class MyRegionActivity extends BaseActivity implements OnClickListener {
	/**
	 * Created lazily on the first SHOW_DIALOG message and reused afterwards, so repeated fetches
	 * never stack spinners.
	 */
	private CustomProgressDialog pdialog = null;// 声明一个菊花的对象，常用于网络请求时显示
	/**
	 * Set by conformUseSim and read later by restartSoftService and the switch-result cases in
	 * handler.
	 */
	private String IMSI = null;
	/**
	 * -1 until a SIM is chosen, so neither the flag == 1 nor the flag == 0 branch of the result
	 * cases runs before then.
	 */
	private int flag = -1;
	/**
	 * The blocking switch dialog from showLoading. Each switch-result case dismisses it and then
	 * nulls it, so a second result message finds nothing to dismiss.
	 */
	private AlertDialog loading = null;
	/**
	 * Voice-stop dialog from showLoadingVoice, closed by the SHOW_DIALOG_LOADING_VOICE message.
	 */
	private AlertDialog loadingvoice = null;
	private ListView cardListView = null;
	private RelativeLayout actionbarLayout = null;
	private TextView emptyView = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	/**
	 * Stays null when the server returns no boxes, an empty array or 404. setData then swaps it
	 * for an empty list and shows the empty hint.
	 */
	private List<SimBox> cards = null;
	private AdapterCard cardAdapter = null;
	private TextView titleText = null;
	/**
	 * Message codes for handler. Each value must stay distinct, because the switch in
	 * handleMessage picks its case by msg.what alone.
	 */
	private final int SHOW_DIALOG_LOADING_VOICE = 9;
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_SWITCH_ACTICITY = 3;
	private final int INT_TIME_OUT = 4;
	private final int RESTARTSOFT = 89878;
	private final int INT_SWITCH_ACTICITY_NO = 6;
	private final int INT_SWITCH_FAILED = 7;
	private static CommandAndTimer commandAndTimer = new CommandAndTimer();
	/**
	 * Created on the thread that builds the activity, so its messages run on the UI thread. That
	 * lets worker threads and Volley callbacks hand over all dialog and toast work. Every case is
	 * skipped once the activity is finishing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (MyRegionActivity.this != null && !MyRegionActivity.this.isFinishing()) {
				switch (msg.what) {
				case INT_TIME_OUT:
					MyToastInfo.ShowToast(MyRegionActivity.this, "连接超时！");
					// Failure cases post DISMISS_DIALOG instead of dismissing directly, so all
					// spinner handling stays in one case.
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(MyRegionActivity.this, "无法获取数据");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case SHOW_DIALOG:
					if (MyRegionActivity.this != null && !MyRegionActivity.this.isFinishing()) {
						if (pdialog == null) {
							pdialog = new CustomProgressDialog(MyRegionActivity.this);
						}
						if (pdialog != null && !pdialog.isShowing()) {
							pdialog.show();
						}
					}
					break;
				case DISMISS_DIALOG:
					if (MyRegionActivity.this != null && !MyRegionActivity.this.isFinishing() && pdialog != null
							&& pdialog.isShowing()) {
						pdialog.dismiss();
					}
					break;
				// Posted when the AT check finds the chosen IMSI active. For an enabled SIM (flag
				// 1) it asks the user to pick voice or data; for a disabled one (flag 0) it only
				// reports recovery.
				case INT_SWITCH_ACTICITY:
					if (loading != null) {
						loading.dismiss();
						loading = null;
					}
					if (flag == 1) {
						final Dialog dialog = new Dialog(MyRegionActivity.this);
						dialog.setContentView(R.layout.dialog_all);
						dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
						dialog.show();
						TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
						TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
						titleText.setText("启用语音和数据服务提示");
						messageText.setText("请选择要启用的服务");
						Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
						Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
						cancelBtn.setText("语音服务");
						positiveBtn.setText("数据服务");
						// 点击语音服务，进入拨号界面
						cancelBtn.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
								MyToastInfo.ShowToast(MyRegionActivity.this, "语音服务");
								Intent intent = new Intent();
								intent.setClass(MyRegionActivity.this, CallPhoneActivity.class);
								startActivity(intent);
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}
						});
						// 点击数据服务
						positiveBtn.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
								MyToastInfo.ShowToast(MyRegionActivity.this, "数据服务");
							}
						});
					} else if (flag == 0) {
						MyToastInfo.ShowToast(MyRegionActivity.this, "卡盒停用完成，sim卡恢复成功");
					}
					break;
				// Posted when the AT check finds a different or no IMSI. For flag 0 the toast is
				// the same as on a match.
				case INT_SWITCH_ACTICITY_NO:
					if (loading != null) {
						loading.dismiss();
						loading = null;
					}
					if (flag == 1) {
						MyToastInfo.ShowToast(MyRegionActivity.this, "sim卡切换失败");
					} else if (flag == 0) {
						MyToastInfo.ShowToast(MyRegionActivity.this, "卡盒停用完成，sim卡恢复成功");
					}
					break;
				// Covers every failure of restartSoftService: no gateway address, an exception, or
				// no reply within 60 seconds.
				case INT_SWITCH_FAILED:
					if (loading != null) {
						loading.dismiss();
						loading = null;
					}
					MyToastInfo.ShowToast(MyRegionActivity.this, "sim卡切换失败");
					break;
				case RESTARTSOFT:
					restartSoftService();
					break;
				// Posted by the timer thread in showLoadingVoice. Despite its name, it closes the
				// voice dialog.
				case SHOW_DIALOG_LOADING_VOICE:
					if (loadingvoice != null) {
						loadingvoice.dismiss();
						loadingvoice = null;
					}
					break;
				}
			}
		}
	};

	/*
	 * 重启网关服务
	 */
	public void restartSoftService() {
		// Socket I/O cannot run on the main thread, so the whole exchange runs on the shared
		// executor. Its outcome reaches the UI only through handler messages.
		RequestExecutor.doAsync(new Runnable() {
			@Override
			public void run() {
				Socket mmSocket = null;
				InputStream mmInStream = null;
				OutputStream mmOutStream = null;
				// Without a known gateway address, no connection is tried and the switch counts as
				// failed at once.
				if (MyApplication.getInstance().gatewayIp != null) {
					try {
						mmSocket = new Socket(MyApplication.getInstance().gatewayIp, MyApplication.getInstance().tcpPort);
						mmInStream = mmSocket.getInputStream();
						mmOutStream = mmSocket.getOutputStream();
						if (mmOutStream != null) {
							mmOutStream.write(ByteUtils.hexStringToBytes("4141414115000000"));
						}
						if (mmInStream != null) {
							// 等待网关返回数据
							boolean isContinue = true;
							// Polls every 60 ms for reply bytes. If none arrive within 60 seconds,
							// which is about a thousand polls, it reports INT_SWITCH_FAILED and
							// stops.
							long t1 = System.currentTimeMillis();
							while (isContinue) {
								Thread.sleep(60);
								if ((System.currentTimeMillis() - t1) > 60 * 1000) {
									handler.sendEmptyMessage(INT_SWITCH_FAILED);
									break;
								}
								// TCP测试
								if (mmInStream.available() > 0) {
									// Reads only what is already buffered. The loop then ends
									// after this first non-empty read, so only this chunk is
									// compared with the expected replies.
									byte[] buffer = new byte[mmInStream.available()];
									mmInStream.read(buffer);
									String tcpdata = ByteUtils.Bytes2HexString(buffer);
									System.out.println(tcpdata);
									if (tcpdata != null) {
										// On this reply it waits a full minute on the worker
										// thread before checking the IMSI. The 1-2 minute text in
										// showLoading matches this wait, and the dialog stays up
										// meanwhile.
										if (tcpdata.contains("4141414115010000")) {
											Thread.sleep(60*1000);
											// isSuccess blocks for up to several seconds more and
											// compares the gateway's current IMSI with the one
											// saved by conformUseSim.
											if (isSuccess(IMSI)) {
												handler.sendEmptyMessage(INT_SWITCH_ACTICITY);
											} else {
												handler.sendEmptyMessage(INT_SWITCH_ACTICITY_NO);
											}
										}
										if (tcpdata.contains("414141410302000100")) {
											Thread.sleep(1500);
										}
									}
									// A reply matching neither pattern ends the loop without
									// posting a result.
									isContinue = false;
								}
							}
						}
					} catch (Exception e) {
						// Any exception, including an interrupted sleep or a refused connection,
						// is reported as a failed switch.
						handler.sendEmptyMessage(INT_SWITCH_FAILED);
					} finally {
						// Streams are closed only if the socket was created, since they exist only
						// after a successful connect.
						if (mmSocket != null) {
							try {
								mmInStream.close();
								mmOutStream.flush();
								mmSocket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					handler.sendEmptyMessage(INT_SWITCH_FAILED);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both onCreate and the following onResume request the list, so the first start fetches it
		// twice. Only the onCreate fetch is skipped when there is no network.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_region_layout);
		initview();
		initdata();
		if (NetWorkUtil.isNetWorkConnected(MyRegionActivity.this)) {
			getCardJSONByVolley();
		} else {
			MyToastInfo.ShowToast(MyRegionActivity.this, "网络异常，请链接网络后重试");
		}
	}

	/**
	 * Needs initview to have run first, because it sets text and listeners on the views found
	 * there.
	 */
	private void initdata() {
		titleText.setText("卡盒管理");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setText("添加卡盒");
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}

	private void initview() {
		cardListView = (ListView) findViewById(R.id.imifi_my_region_list_view);// 显示卡盒下数据的listview
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_my_region_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		emptyView = (TextView) findViewById(R.id.imifi_my_region_empty_view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.title_right_btn:
			Intent intent = new Intent(MyRegionActivity.this, BindSimBoxActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		}
	}

	/**
	 * Clears the view references before finishing. setData checks cardListView for null, so a late
	 * network callback then does nothing.
	 */
	private void myfinish() {
		cardListView = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = true;
			myfinish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * sim卡点击拨号
	 * 
	 * @param flag
	 * @param imsi
	 * @param sn
	 * @param isSelected
	 */
	public void simDial(int flag, String imsi, String sn, boolean isSelected) {
		// Goes straight to the dialer only when the phone service is connected and this SIM is the
		// selected one. Otherwise it passes through PhoneLoadingActivity with both imsi and sn.
		if (MyApplication.isConnectService && isSelected) {
			Intent intent = new Intent();
			intent.setClass(MyRegionActivity.this, CallPhoneActivity.class);
			intent.putExtra("imsi", imsi);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			Intent intent = new Intent();
			intent.setClass(MyRegionActivity.this, PhoneLoadingActivity.class);
			intent.putExtra("imsi", imsi);
			intent.putExtra("sn", sn);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	/**
	 * 启用/停用sim卡
	 * 
	 * @param boxid
	 * @param sim
	 * @param seq
	 */
	public void conformUseSim(final int boxid, final Sim sim, final String seq) { //事件确认--dialog
		// Stores the SIM's IMSI and server flag in fields, because the later gateway check and the
		// handler cases read them after this method returns.
		IMSI = sim.getImsi();
		flag = sim.getFlag();
		final Dialog dialog = new Dialog(MyRegionActivity.this);
		dialog.setContentView(R.layout.dialog_all);
		// Not cancelable, so the user must press a button. Both buttons clear the shared
		// MyApplication.click flag.
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.show();
		TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
		if (flag == 1) {
			titleText.setText("启用SIM卡提示");
			messageText.setText("启用的卡盒序列号是" + seq + "SIM的电话号码是" + sim.getPhone() + ",确定要使用吗？");
		} else {
			titleText.setText("停用SIM卡提示");
			messageText.setText("停用的卡盒序列号是" + seq + "SIM的电话号码是" + sim.getPhone() + ",确定要使用吗？");
		}
		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("取消");
		positiveBtn.setText("确定");
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				MyApplication.click = false;
			}
		});
		// 点击确定提交启用/停用
		positiveBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				MyApplication.click = false;
				// Disabling also stops IMIFIPhoneService, so voice calls end together with the
				// SIM.
				if (flag == 0) { //停用时同时停止语音服务
					useSim(boxid, sim, 0);
					Intent intent = new Intent(MyRegionActivity.this, IMIFIPhoneService.class);
					stopService(intent);
				} else { 
					useSim(boxid, sim, 0);
				}
			}
		});
	}

	/**
	 * The flag query parameter is sim.getFlag(), not this method's flag argument. The argument
	 * only decides whether the switch sequence runs after a 200 reply. conformUseSim always passes
	 * 0, so every 200 reply shows the loading dialog, restarts the gateway and refreshes the list.
	 */
	public void useSim(int boxid, final Sim sim, final int flag) {
		String url = "https://www.cardbox.example/app/orderbindsimboxphone?&authorize_id=" + MyApplication.getInstance().getAuthorize_id() + "&id=" + sim.getId() + "&boxid="+boxid+"&flag=" + sim.getFlag();
		
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("UseSimState"+response);
						if (response != null && response.has("code")) {
							try {
								if (response.getInt("code") == 200) {
									// The server's text decides local state. "停用成功" (disabled)
									// removes every sim_list entry with the same IMSI. Removing
									// through the iterator avoids a
									// ConcurrentModificationException during the loop.
									if (response.getString("response").equals("停用成功")) {
										sim.setData(false);
										for (Iterator<Sim> it = MyApplication.getInstance().sim_list.iterator(); it.hasNext();) {
											if (it.next().getImsi().equals(sim.getImsi())) {
												it.remove();
											}
										}
										cardAdapter.update();
										System.out.println("停用成功");
									}
									// "启用成功" (enabled) appends the SIM to the app-wide sim_list.
									// No duplicate check is made here.
									if (response.getString("response").equals("启用成功")) {
										sim.setData(true);
										MyApplication.getInstance().sim_list.add(sim);
										cardAdapter.update();
										System.out.println("启用成功" + sim.getImsi() + sim.getPhone());
									}
									if (flag == 0) {
										showLoading();
										restartSoftService();
										getCardJSONByVolley();
									}
								} else if (response.getInt("code") == 500) {
									MyToastInfo.ShowToast(MyRegionActivity.this, response.getString("message"));
								} else if (response.getInt("code") == 304) {
									MyToastInfo.ShowToast(MyRegionActivity.this, response.getString("message"));
								} else if (response.getInt("code") == 403) {
									MyToastInfo.ShowToast(MyRegionActivity.this, response.getString("message"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						MyToastInfo.ShowToast(MyRegionActivity.this, "网络或者服务器异常，请重试");
					}
				}, null, 0);
		// A cookie is attached only when one is stored locally, so the session travels with the
		// request.
		String localCookieStr = AppUtils.getLocalCookie(getApplicationContext());
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * 卡盒删除dialog
	 * 
	 * @param id
	 * @param seq
	 */
	public void conformDeleteSimBox(final int id, String seq) {
		// Not cancelable. Only the confirm button calls deleteCardbox with the box id.
		final Dialog dialog = new Dialog(MyRegionActivity.this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.show();
		TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
		titleText.setText("解除卡盒绑定提示");
		messageText.setText("卡盒序列号是" + seq + ",确认要解除绑定吗？");
		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("取消");
		positiveBtn.setText("确定");
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 点击确定解除绑定
		positiveBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				deleteCardbox(id);
			}
		});
	}

	/**
	 * The outer code 200 wraps a nested object with its own code. Inner 200 toasts its response
	 * text, inner 500 toasts its message, and after any outer 200 the list is fetched again.
	 */
	private void deleteCardbox(final int id) {
		String url = "https://www.cardbox.example/app/userunbindsimbox?&authorize_id=" + MyApplication.getInstance().getAuthorize_id() + "&id=" + id;
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response != null && response.has("code")) {
							try {
								if (response.getInt("code") == 200) {
									JSONObject date = response.getJSONObject("response");
									if (date.getInt("code") == 200) {
										MyToastInfo.ShowToast(getApplicationContext(), date.getString("response"));
									} else if (date.getInt("code") == 500) {
										MyToastInfo.ShowToast(getApplicationContext(), date.getString("message"));
									}
									getCardJSONByVolley();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						MyToastInfo.ShowToast(MyRegionActivity.this, "网络或者服务器异常，请重试");
					}
				}, null, 0);
		// getCookies
		String localCookieStr = AppUtils.getLocalCookie(getApplicationContext());
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * sim卡信息编辑跳转去editsimactivity
	 * 
	 * @param id
	 * @param phone_num
	 */
	public void editSim(int id, String phone_num) {
		Intent intent = new Intent();
		intent.putExtra("sim_id", id);
		intent.putExtra("sim_num", phone_num);
		intent.setClass(this, EditSimActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * 当前卡盒界面获取数据
	 */
	private void getCardJSONByVolley() {
		// Shows the spinner first, and every branch below dismisses it. Unlike the other requests
		// here, it sends a form carrying authorize_id and passes 1 as the last argument.
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		VolleyUtil jsonRequest = new VolleyUtil("https://www.cardbox.example/app/userbindsimboxlist0", new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("getCardJSONByVolley:" + response.toString());
						if (response != null && response.has("code")) {
							try {
								int code = response.getInt("code");
								if (code == 200) {
									JSONArray cardResponse = response.getJSONArray("response");
									if (cardResponse != null && cardResponse.length() > 0) {
										// The spinner is dismissed before parsing. A JSONException
										// from a missing field in any box or SIM aborts the whole
										// update, and the list keeps its old data.
										handler.sendEmptyMessage(DISMISS_DIALOG);
										cards = new ArrayList<SimBox>();
										for (int i = 0; i < cardResponse.length(); i++) {
											JSONObject card = cardResponse.getJSONObject(i);
											SimBox simBox = new SimBox();
											simBox.setSeq(card.getString("seq"));
											simBox.setTime(card.getLong("time"));
											simBox.setId(card.getInt("id"));
											// Each box becomes a SimBox with its SIM list. A box
											// whose cards array is empty gets null cards rather
											// than an empty list.
											JSONArray cs = card.getJSONArray("cards");
											if (cs != null && cs.length() > 0) {
												List<Sim> sims = new ArrayList<Sim>();
												for (int j = 0; j < cs.length(); j++) {
													Sim sim = new Sim();
													JSONObject s = cs.getJSONObject(j);
													sim.setId(s.getInt("id"));
													sim.setFlag(s.getInt("flag"));
													sim.setPhone(s.getString("phone"));
													sim.setImsi(s.getString("imsi"));
													sims.add(sim);
												}
												simBox.setCards(sims);
											} else {
												simBox.setCards(null);
											}
											cards.add(simBox);
										}
										if (cards != null) {
											setData();
										}
									} else {
										// An empty array and a 404 both count as having no boxes,
										// which shows the empty hint.
										cards = null;
										setData();
										handler.sendEmptyMessage(DISMISS_DIALOG);
									}
								} else if (code == 404) {
									cards = null;
									setData();
									handler.sendEmptyMessage(DISMISS_DIALOG);
								} else {
									handler.sendEmptyMessage(DISMISS_DIALOG);
								}
							} catch (JSONException e) {
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}
						} else {
							MyToastInfo.ShowToast(MyRegionActivity.this, "网络或者服务器异常，请重试");
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						MyToastInfo.ShowToast(MyRegionActivity.this, "网络或者服务器异常，请重试");
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, form, 1);
		// A 10-second timeout with one retry. Volley grows the retry timeout by the multiplier, 10
		// s + 10 s × 1.0 = 20 s, so the error callback can come after about 30 seconds.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * 切换activity后刷新数据后调用
	 */
	protected void setData() {
		// There are three states. A non-empty list builds the adapter once and later only swaps
		// data. Null installs an empty list and the empty-view hint. An empty non-null list
		// changes nothing.
		if (this != null && !this.isFinishing() && cardListView != null) {
			if (cards != null && cards.size() > 0) {
				if (cardAdapter == null) {
					cardAdapter = new AdapterCard(this, MyRegionActivity.this, cards);
					cardListView.setAdapter(cardAdapter);
				} else {
					cardAdapter.changeData(cards);
				}
			} else if (cards == null) {
				cards = new ArrayList<SimBox>();
				cardAdapter = new AdapterCard(this, MyRegionActivity.this, cards);
				cardListView.setAdapter(cardAdapter);
				emptyView.setText("您还未绑定卡盒，赶快去绑定吧");
				if (emptyView != null) {
					cardListView.setEmptyView(emptyView);
				}
			} else if (cards.size() == 0) {
			}
		}
	}

	@Override
	protected void onResume() {
		// Refreshes on every return to the screen, for example after binding a box in
		// BindSimBoxActivity or editing in EditSimActivity.
		super.onResume();
		getCardJSONByVolley();
	}

	/**
	 * Builds the standard AT+CIMI command, which asks the modem for its IMSI. It is ended by CR LF
	 * as AT commands require.
	 */
	private static byte[] atCimi() {
		String at = "AT+CIMI\r\n";
		byte[] atCmd = at.getBytes();
		return atCmd;
	}

	/*
	 * 通过AT测试IMSI号时候与传过来的一致
	 */
	static int count = 0;

	/**
	 * Static and blocking, so it must run off the main thread; here restartSoftService calls it
	 * from its worker. It returns true only when the second reply line holds a 15-digit run equal
	 * to imsi. For example, a line "123456789012345 OK" matched against "123456789012345" gives
	 * true.
	 */
	public static boolean isSuccess(String imsi) {
		boolean flag = false;
		Socket mmSocket = null;
		InputStream mmInStream = null;
		boolean isRun = false;
		try {
			mmSocket = new Socket(MyApplication.getInstance().gatewayIp, MyApplication.getInstance().atPort);
			// A 6-second read timeout lands in the SocketTimeoutException branch, which marks the
			// IMSI as empty for the adapter.
			mmSocket.setSoTimeout(6000);
			mmInStream = mmSocket.getInputStream();
			OutputStream mmOutStream = mmSocket.getOutputStream();
			if (mmOutStream != null) {
				mmOutStream.write(atCimi());
				mmOutStream.flush();
				Log.i("MyRegionActivity", "+0:" + "\t" + "write");
			}
			if (mmInStream != null) {
				Log.i("MyRegionActivity", "+mmInStream:" + "\t" + " t1not null");
				long t1 = System.currentTimeMillis();
				BufferedReader mReader = new BufferedReader(new InputStreamReader(mmInStream));
				while (!isRun) {
					if (mReader.ready()) {
						// 跳过第一行，从第二行中取出15位IMSI并与传过来的imsi比较
						mReader.readLine();
						String data = mReader.readLine();
						// The first reply line, presumably the echoed command, is skipped. The
						// first run of exactly fifteen digits in the next line is taken as the
						// IMSI.
						Pattern p = Pattern.compile("\\d{15}");
						Matcher m = p.matcher(data.trim());

						Log.i("MyRegionActivity", "+1:" + "\t" + imsi);
						Log.i("MyRegionActivity", "+2:" + "\t" + data.trim());

						// This 60-second limit is checked only when data is ready. A line with no
						// 15-digit run keeps the loop going until then.
						if ((System.currentTimeMillis() - t1) > 60 * 1000) {
							flag = false;
							isRun = true;
						}

						if (m.find()) {
							String thisImsi = m.group(0);
							Log.i("MyRegionActivity", "+3:" + "\t" + thisImsi);
							if (TextUtils.equals(imsi, thisImsi)) {
								Log.i("MyRegionActivity", "+3:" + "\t" + ++count);
								flag = true;
								isRun = true;
							} else {
								flag = false;
								isRun = true;
							}
						}
					} else {
						Thread.sleep(66);
						long t2 = System.currentTimeMillis();
						// If no data is ready within 3 seconds of sending, the IMSI is flagged
						// empty for the adapter and the check fails.
						if ((t2 - t1) > 3000) {
							AdapterCard.imsiIsNull = true;
							flag = false;
							isRun = true;
						}
					}
				}
			}
		} catch (SocketTimeoutException e) {
			// 连接或读取超时，imsi号显示为空
			AdapterCard.imsiIsNull = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mmSocket != null) {
				try {
					mmInStream.close();
					mmSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	/**
	 * 切卡对话框
	 */
	public void showLoading() {
		android.app.AlertDialog.Builder builder5 = new android.app.AlertDialog.Builder(this, 3);
		// Not cancelable. It closes only through the switch-result cases in handler, which dismiss
		// loading.
		builder5.setCancelable(false);
		builder5.setTitle("sim卡切换中");
		builder5.setMessage("正在切换sim卡,需要1-2分钟,请稍等...");
		loading = builder5.show();
	}

	/**
	 * 停用语音时对话框，time毫秒后消失
	 */
	public void showLoadingVoice(final int time) {
		// Shown for a caller-chosen time. A plain thread sleeps time milliseconds and then posts
		// the close message, so 15000 keeps the dialog up for 15 seconds.
		android.app.AlertDialog.Builder builder5 = new android.app.AlertDialog.Builder(this, 3);
		builder5.setCancelable(false);
		builder5.setMessage("正在停用语音服务,需要10-30秒,请稍等...");
		loadingvoice = builder5.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(time);
					handler.sendEmptyMessage(SHOW_DIALOG_LOADING_VOICE);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
