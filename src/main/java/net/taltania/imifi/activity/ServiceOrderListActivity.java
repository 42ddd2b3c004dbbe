/*
 * Shows a paged list of reservations fetched by POST from a remote order-list endpoint, and lets
 * the user open a reservation screen or send a restart command to a gateway over TCP. onResume
 * resets paging, loads a saved states list from a file and starts the first query. Each query
 * advances the page counter; its Volley callbacks either append the batch through setData or roll
 * the counter back and stop the list's load indicator through onLoad. The progress dialog is shown
 * and hidden only by messages posted to the handler, and the restart task does its socket work off
 * the main thread before querying again.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterReservation;
import net.taltania.imifi.model.Reservation;
import net.taltania.imifi.model.State;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.ReadFile;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.xlistview.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceOrderListActivity extends BaseActivity implements View.OnClickListener,
		XListView.IXListViewListener {
	private CustomProgressDialog pdialog = null;
	private Button resetBtn = null;
	private XListView serviceListView = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	/**
	 * Index sent with the next query; it is post-incremented when sent and decremented on every
	 * failure path, so a failed page is asked for again next time.
	 */
	private int page = 0;
	private List<State> states = null;
	private AdapterReservation reservationAdapter = null;
	private List<Reservation> allReservations = null;
	/**
	 * Set when a batch holds fewer than 20 items and cleared only in onResume; while set,
	 * load-more requests are not sent.
	 */
	private boolean isLast = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preorder_service_layout);
		initview();
		initdata();
	}

	/**
	 * Enables pull-up loading, disables pull-down refresh and registers this activity for both
	 * list callbacks; the view fields must already be bound by initview.
	 */
	private void initdata() {
		titleText.setText("本机号码");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setText("预定");
		backBtn.setOnClickListener(this);
		resetBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		serviceListView.setPullLoadEnable(true);
		serviceListView.setPullRefreshEnable(false);
		serviceListView.setXListViewListener(this);
	}

	/**
	 * The back button, right button and title are looked up inside the action-bar layout rather
	 * than the whole content view.
	 */
	private void initview() {
		resetBtn = (Button) findViewById(R.id.imifi_service_preorder_bottom_bar);
		serviceListView = (XListView) findViewById(R.id.imifi_service_preorder_listview);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_service_preorder_action_bar);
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
		case R.id.title_right_btn:
			Intent intent = new Intent(ServiceOrderListActivity.this, ReservationActicvity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imifi_service_preorder_bottom_bar:// 网关重启
			// A restart needs both a login and a known gateway address; each missing condition
			// gets its own toast instead.
			if (MyApplication.getInstance().isLogin) {
				if (MyApplication.getInstance().gatewayIp != null)
					new RestartSoftwareTask().execute();
				else
					MyToastInfo.ShowToast(ServiceOrderListActivity.this, "请连接设备");
			} else {
				MyToastInfo.ShowToast(ServiceOrderListActivity.this, "请先登录");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the view fields before finishing; onLoad and setData check serviceListView for null,
	 * so responses arriving afterwards skip list updates.
	 */
	private void myfinish() {
		resetBtn = null;
		serviceListView = null;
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
		// Back is routed through myfinish so the closing slide animation is used.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Message codes understood by the handler below.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_SWITCH_ACTICITY = 3;
	private final int INT_TIME_OUT = 4;

	/**
	 * Example: with page at 0 the form carries "0" and page becomes 1; any failure sets it back to
	 * 0. The dialog is requested before the request is queued.
	 */
	private void queryInfoJSONByVolley() {
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		form.put("status", "0");
		form.put("page", "" + (page++));
		System.out.println(form);
		System.out.println("url-->http://api.service.example/app/listorder");
		VolleyUtil jsonRequest = new VolleyUtil("https://api.service.example/app/listorder",
				new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				System.out.println("response=" + response);
				if (response != null && response.has("code")) {
					try {
						// A cookie returned in the response body is stored and attached to later
						// requests below.
						if (response.has("Cookie")) {
							AppUtils.setLocalCookie(ServiceOrderListActivity.this, response.getString("Cookie"));
						}
						if (response.getInt("code") == 200) {
							JSONArray dataArray = response.getJSONArray("response");
							if (dataArray != null) {
								List<Reservation> reservations = JsonUtil.createJsonToListBean(dataArray.toString(),
										Reservation.class);
								if (reservations != null) {
									// A short batch marks the end; with exactly 20 items isLast
									// stays false and the next load-more asks for the following
									// page.
									if (reservations.size()<20) {
										isLast = true;
									}
									handler.sendEmptyMessage(DISMISS_DIALOG);
									setData(reservations);
								}
							}
						} else {
							handler.sendEmptyMessage(DISMISS_DIALOG);
							// Server reported a non-200 code: undo the page advance and stop the
							// loading indicator.
							page--;
							onLoad();
						}
					} catch (JSONException e) {
						// Malformed JSON is handled the same way as a failed request.
						handler.sendEmptyMessage(DISMISS_DIALOG);
						page--;
						onLoad();
					}

				} else {
					handler.sendEmptyMessage(DISMISS_DIALOG);
					page--;
					onLoad();
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or HTTP errors from Volley also roll the page back.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				page--;
				onLoad();
			}
		}, form, Request.Method.POST);

		String localCookieStr = AppUtils.getLocalCookie(this);
		// An empty stored cookie means none is sent.
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	@Override
	public void onRefresh() {
		page = 0;
		if (allReservations != null) {
			allReservations.clear();
		}
		queryInfoJSONByVolley();

	}

	@Override
	public void onLoadMore() {
		// Once the last page has arrived, only the indicator is stopped and no request is made.
		if (!isLast) {
			queryInfoJSONByVolley();
		}else {
			onLoad();
		}

	}

	/**
	 * Ends the load-more animation and updates the refresh label; the null check covers callbacks
	 * after myfinish.
	 */
	private void onLoad() {
		System.out.println("onload");
		if (serviceListView != null) {
			serviceListView.stopLoadMore();
			serviceListView.setRefreshTime("刚刚");
		}

	}

	/**
	 * Accumulates batches into one list; the adapter is built on the first call with the current
	 * states and later calls pass it the same list through changeData.
	 */
	protected void setData(List<Reservation> infos) {
		if (allReservations == null) {
			allReservations = new ArrayList<Reservation>();
		}
		if (infos != null && infos.size() > 0) {
			allReservations.addAll(infos);
		}
		// The list is still updated after the views are released, but no adapter work is done.
		if (serviceListView == null) {
			return;
		}
		if (reservationAdapter == null) {
			reservationAdapter = new AdapterReservation(ServiceOrderListActivity.this, allReservations, states);
			serviceListView.setAdapter(reservationAdapter);
		} else {
			reservationAdapter.changeData(allReservations);
		}
		onLoad();
	}

	@Override
	protected void onResume() {
		super.onResume();
		page = 0;
		isLast = false;
		if (allReservations != null) {
			allReservations.clear();
		}
		// States are parsed before querying so they are available when setData first builds the
		// adapter.
		String res = ReadFile.getFile("states");
		System.out.println("res-->" + res);
		if (res != null) {
			states = JsonUtil.createJsonToListBean(res, State.class);
		}
		queryInfoJSONByVolley();
	}

	/**
	 * Connects to the gateway address and tcpPort, writes the hex-decoded command, waits 120 ms
	 * and reads whatever bytes have arrived, printing them as hex. The connect and read block, so
	 * this must run off the main thread; any exception is rethrown as a RuntimeException.
	 */
	private void sendTcpCommend(String commend) {
		Socket mmSocket = null;
		InputStream mmInStream = null;
		OutputStream mmOutStream = null;
		if (MyApplication.getInstance().gatewayIp != null) {
			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				mmSocket = new Socket(MyApplication.getInstance().gatewayIp, MyApplication.getInstance().tcpPort);
				mmInStream = mmSocket.getInputStream();
				mmOutStream = mmSocket.getOutputStream();
				if (mmOutStream != null) {
					mmOutStream.write(ByteUtils.hexStringToBytes(commend));
				}
				if (mmInStream != null) {
					// give the device time to answer
					Thread.sleep(120);
					// Reads only the bytes already buffered after the pause; anything arriving
					// later is left unread.
					if (mmInStream.available() > 0) {
						byte[] buffer = new byte[mmInStream.available()];
						mmInStream.read(buffer);
						String tcpdata = ByteUtils.Bytes2HexString(buffer);

						System.out.println("tcpdata----->" + tcpdata);
					}
				}
			} catch (Exception e) {
				// failures are reported to the caller; the socket is closed below
				throw new RuntimeException(e);
			} finally {
				// Streams and socket are closed in finally so a failed write still releases the
				// connection.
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
		}
	}

	/**
	 * Runs the restart command in the background, showing the dialog before and reloading the list
	 * after.
	 */
	class RestartSoftwareTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// Returns -1 when the command throws; returns null on success or when there is no
			// gateway address, and onPostExecute treats only non-null as failure.
			if (MyApplication.getInstance().gatewayIp != null) {
				try {
					sendTcpCommend("4141414115000000");
				} catch (RuntimeException e) {
					return -1;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			handler.sendEmptyMessage(DISMISS_DIALOG);
			if (result != null)
				MyToastInfo.ShowToast(ServiceOrderListActivity.this, "重启服务失败");
			else
				MyToastInfo.ShowToast(ServiceOrderListActivity.this, "已重启服务");
			// Uses the current page counter, which is not reset here, so this fetches the page
			// after the last one loaded.
			queryInfoJSONByVolley();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

	}

	/**
	 * Handle Activity's messages
	 */
	private Handler handler = new Handler() {
		// The handler is created with the activity on the main thread, so dialog calls happen
		// there; messages are ignored once the activity is finishing.
		public void handleMessage(Message msg) {
			if (ServiceOrderListActivity.this == null || ServiceOrderListActivity.this.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case SHOW_DIALOG:
				if (ServiceOrderListActivity.this != null && !ServiceOrderListActivity.this.isFinishing()) {
					// One dialog instance is created lazily and reused; it is shown only if not
					// already visible.
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(ServiceOrderListActivity.this);
					}
					if (pdialog != null && !pdialog.isShowing()) {
						pdialog.show();
					}
				}
				break;
			case DISMISS_DIALOG:
				if (ServiceOrderListActivity.this != null && !ServiceOrderListActivity.this.isFinishing()) {
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
				}
				break;
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(ServiceOrderListActivity.this, "无法获取数据");
				// Failure messages show a toast and then queue a dismiss rather than dismissing
				// directly.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_SWITCH_ACTICITY:
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(ServiceOrderListActivity.this, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			default:
				break;
			}
		}
	};

}
