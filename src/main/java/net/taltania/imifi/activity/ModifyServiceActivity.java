/*
 * Shows an editable view of an already booked service and submits changed days. onCreate binds the
 * views, reads the ServiceInfo from the "service" intent extra, and passes it to setServiceInfo.
 * setServiceInfo fills in the country, the daily price, the date range and the preselected days,
 * reading the country from a locally stored list or, when that list can't be read, from the
 * network. Each day tap comes back through listOnClic, which reprices the selection against the
 * days already booked. The commit button goes through onClick, CommitTask and commitJONByVolley,
 * and the progress dialog is driven by messages to the shared handler.
 */
package net.taltania.imifi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterDate;
import net.taltania.imifi.inter.ListOnClickListener;
import net.taltania.imifi.model.Country;
import net.taltania.imifi.model.ServiceInfo;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.ReadFile;
import net.taltania.imifi.util.TimeUtil;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.HorizontalListView;
import net.taltania.imifi.view.ScrollViewExtend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces. View clicks arrive in onClick, and AdapterDate reports day
 * selections through listOnClic, because setData passes this activity to the adapter.
 */
public class ModifyServiceActivity extends BaseActivity implements
		ListOnClickListener, View.OnClickListener {
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private CustomProgressDialog pdialog = null;
	private Activity activity = null;
	private HorizontalListView dateListView = null;// 日期ListView
	private LinearLayout zoneBtn = null;
	private LinearLayout dateBtn = null;
	private TextView zoneText = null;
	private TextView dateText = null;
	private LayoutInflater inflater = null;
	private AdapterDate adapterDate = null;
	/**
	 * Set from info.getOps() in setServiceInfo. It must be non-blank before onClick will start a
	 * commit.
	 */
	private String cityId = null;
	private String cityName = null;
	private String cityPrice = null;
	/**
	 * Both dates are "yyyy-MM-dd" strings formatted from the service's begin and end. They stay
	 * null until setServiceInfo runs, and onClick and setData do nothing with the range while
	 * either is null.
	 */
	private String startTime = null;
	private String endTime = null;
	private TextView cityNameText = null;
	private TextView citypriceText = null;
	private TextView sumPriceText = null;
	private TextView allPrice = null;
	private Button commitBtn = null;
	/**
	 * The per-day price string of the country whose id matches info.getOps(). While no country has
	 * matched, it stays null and listOnClic skips all pricing.
	 */
	private String price = null;
	/**
	 * Codes read from msg.what by handler.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;
	/**
	 * The service being edited. Its id, ops, begin, end and days feed the commit form, and its
	 * days and num feed the price difference.
	 */
	private ServiceInfo info = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_service_layout);
		activity = this;
		// Views must be found before initData wires listeners and before setServiceInfo writes
		// text into them, so these three calls keep this order.
		initview();
		initData();
		Intent intent = getIntent();
		info = intent.getParcelableExtra("service");
		setServiceInfo(info);
	}

	private void initData() {
		commitBtn.setOnClickListener(this);
		titleText.setText("修改服务");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
	}

	/**
	 * Header controls are looked up inside the action bar layout and everything else inside the
	 * scroll view, so an id placed in the wrong container would come back null.
	 */
	private void initview() {

		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_modify_service_action_bar);
		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout
				.findViewById(R.id.imifi_title_str);

		ScrollViewExtend scrollviewLayout = (ScrollViewExtend) findViewById(R.id.imifi_modify_service_content);
		dateListView = (HorizontalListView) scrollviewLayout
				.findViewById(R.id.schedule_date_list);
		zoneBtn = (LinearLayout) scrollviewLayout
				.findViewById(R.id.schedule_zone_btn);
		dateBtn = (LinearLayout) scrollviewLayout
				.findViewById(R.id.schedule_date_btn);
		zoneText = (TextView) scrollviewLayout
				.findViewById(R.id.schedule_zone_text);

		dateText = (TextView) scrollviewLayout
				.findViewById(R.id.schedule_date_text);

		cityNameText = (TextView) scrollviewLayout
				.findViewById(R.id.imifi_schedule_city_name);

		citypriceText = (TextView) scrollviewLayout
				.findViewById(R.id.imifi_schedule_city_price);

		sumPriceText = (TextView) scrollviewLayout
				.findViewById(R.id.imifi_schedule_city_sumprice);

		commitBtn = (Button) scrollviewLayout
				.findViewById(R.id.imifi_schedule_service_commit_btn);

		allPrice = (TextView) scrollviewLayout
				.findViewById(R.id.mifi_schedule_city_all_sumprice);

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.schedule_date_btn:
			intent = new Intent(this, SelectDateActivity.class);
			startActivityForResult(intent, 101);
			activity.overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
			break;
		case R.id.schedule_zone_btn:
			intent = new Intent(this, SelectCountryActivity.class);
			startActivityForResult(intent, 100);
			activity.overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
			break;
		// Checks run in order: login, then the date range, then at least one selected day, then
		// the region, and only the first failing check shows a toast. With no adapter yet, the
		// click does nothing.
		case R.id.imifi_schedule_service_commit_btn:
			if (MyApplication.getInstance().isLogin) {
				if (startTime != null && endTime != null) {
					if (adapterDate != null) {
						List<String> datas = adapterDate.getList();
						if (datas != null && datas.size() > 0) {
							StringBuilder sb = new StringBuilder();
							for (String date : datas) {
								sb.append(date).append(",");
							}
							String content = sb.toString();
							// Drops the trailing comma left by the loop, so a selection of "a" and
							// "b" becomes "a,b". The list is known to be non-empty here, so the
							// string is never empty.
							content = content.substring(0,
									content.length() - 1);
							if (cityId != null && !cityId.trim().equals(""))
								new CommitTask().execute(content.trim());
							else {
								MyToastInfo.ShowToast(this, "请选择预约的地区");
							}
						} else {
							MyToastInfo.ShowToast(this, "请选择预约的时间点");
						}
					}
				} else {
					MyToastInfo.ShowToast(this, "请选择时间段");
				}
			} else {
				MyToastInfo.ShowToast(this, "请先登录账户，再预约");
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Rebuilds the day strip for startTime..endTime. One is added to daysBetween so both ends
	 * count: a difference of 2 gives 3 cells. The adapter is created once and later reused through
	 * changeData, and clearList drops any earlier selection. A ParseException leaves the adapter
	 * as it was.
	 */
	private void setData() {
		if (startTime != null && endTime != null) {
			int days;
			try {
				days = TimeUtil.daysBetween(startTime, endTime) + 1;

				System.out.println("days-->" + days);
				if (adapterDate == null) {
					adapterDate = new AdapterDate(this, startTime, days, this);
					dateListView.setAdapter(adapterDate);
				} else {
					adapterDate.changeData(startTime, days);
				}
				adapterDate.clearList();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

	}

	public void setServiceInfo(ServiceInfo info) {
		System.out.println("info-->" + info);
		if (info != null) {
			List<Country> countrys = null;
			// Looks the service's country up in a stored "countrys" JSON list first. The network
			// is used only when that list can't be read or parsed. A parsed list with no matching
			// id triggers no fetch, so price stays null.
			String res = ReadFile.getFile("countrys");
			System.out.println("res-->" + res);
			if (res != null) {
				countrys = JsonUtil.createJsonToListBean(res.toString(),
						Country.class);
				System.out.println("countrys-->" + countrys);
				if (countrys != null) {
					System.out.println("countrys-->" + countrys.size());
					Iterator<Country> iterator = countrys.iterator();
					while (iterator.hasNext()) {
						Country item = iterator.next();
						if (item.getId().equals(info.getOps())) {
							zoneText.setText(item.getZh_name());
							cityNameText.setText(item.getZh_name());
							citypriceText.setText("￥" + item.getPrice() + "/天");
							price = item.getPrice();
							break;
						}
					}
				}
			}
			if (countrys == null) {
				getCountrysJONByVolley(info.getOps());
			}
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			startTime = sdf.format(info.getBegin());
			endTime = sdf.format(info.getEnd());
			cityId = info.getOps();
			// The UI work runs later on the main thread through the view's queue. setData must
			// come before setTimeList because setData clears the adapter's list; the booked days
			// are then re-applied from info's comma-separated days string. The shown totals start
			// from info.getNum().
			dateText.post(new Runnable() {
				@Override
				public void run() {
					dateText.setText(startTime + "\n" + endTime);
					final String[] days = info.getDays() != null ? info.getDays().split(",") : null;
					sumPriceText.setText("合计金额" + info.getNum() + "元，本次优惠"
							+ 0.00 + "元");
					allPrice.setText("实际已付款￥" + info.getNum() + "元");
					setData();
					if (adapterDate != null && days != null) {
						List<String> timeList = Arrays.asList(days);
						adapterDate.setTimeList(timeList);
					}
				}
			});
		}
	}

	/**
	 * Fetches the country list and applies the same id match as the stored-list path. Only a
	 * top-level code of 200 with a "response" array is used. Every outcome, including a null
	 * response, a JSONException and a network error, sends DISMISS_DIALOG; handler ignores that
	 * message when no dialog is showing.
	 */
	private void getCountrysJONByVolley(final String countryId) {
		Map<String, String> form = new HashMap<String, String>();
		VolleyUtil jsonRequest = new VolleyUtil(
				"http://www.rental-service.example/openserprice",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						if (response != null) {
							try {
								if (response.has("code")
										&& response.getInt("code") == 200) {
									JSONArray res = response
											.getJSONArray("response");
									List<Country> countrys = JsonUtil
											.createJsonToListBean(
													res.toString(),
													Country.class);
									if (countrys != null) {
										Iterator<Country> iterator = countrys
												.iterator();
										while (iterator.hasNext()) {
											Country item = iterator.next();
											if (item.getId().equals(countryId)) {
												zoneText.setText(item
														.getZh_name());
												cityNameText.setText(item
														.getZh_name());
												citypriceText.setText("￥"
														+ item.getPrice() + "/天");
												price = item.getPrice();
												break;
											}
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}
						} else {
							// 获取信息失败！
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, form, 0);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Sends the edited booking. begin and end are the raw values of info, not the formatted
	 * strings. str packs the ops id and the day list, so ops "5" with content "a,b" gives
	 * "id5:[a,b]". A locally stored cookie is attached only when it is non-empty.
	 */
	private void commitJONByVolley(String content) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("begin", info.getBegin() + "");
		form.put("end", info.getEnd() + "");
		form.put("str", "id" + info.getOps() + ":[" + content + "]");
		form.put("id", info.getId() + "");
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		System.out.println(form);
		VolleyUtil jsonRequest = new VolleyUtil(
				"https://www.rental-service.example/app/savepreorder",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						// Restores the commit listener that CommitTask.onPreExecute removed. This
						// happens before any parsing, so the button works again even after a
						// JSONException. The error listener does the same.
						commitBtn.setOnClickListener(ModifyServiceActivity.this);
						if (response != null) {
							try {
								// Any returned "Cookie" value is saved and sent with later
								// commits.
								if (response.has("Cookie")) {
									AppUtils.setLocalCookie(ModifyServiceActivity.this,
											response.getString("Cookie"));
								}
								// Success needs code 200 both at the top level and inside
								// "response", plus non-empty id, money and detail.str. A top-level
								// 404 shows detail.str as a toast, and any other code is ignored
								// without a message.
								if (response.has("code")
										&& response.getInt("code") == 200) {
									JSONObject res = response
											.getJSONObject("response");
									if (res != null && res.has("code")
											&& res.getInt("code") == 200) {

										String id = res.getString("id");
										String money = res.getString("money");
										JSONObject object = res
												.getJSONObject("detail");
										String str = object.getString("str");
										if (id != null && !id.isEmpty()
												&& money != null
												&& !money.isEmpty() && str != null
												&& !str.isEmpty()) {
											swtichActivity(id, money, str, object.getInt("id"));
										}
									}
								} else if (response.has("code")
										&& response.getInt("code") == 404) {
									JSONObject res = response
											.getJSONObject("response");
									if (res != null && res.has("detail")) {
										String detail = res
												.getJSONObject("detail")
												.getString("str");
										MyToastInfo.ShowToast(ModifyServiceActivity.this, detail);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						MyToastInfo.ShowToast(ModifyServiceActivity.this,
								"网络或者服务器异常");
						commitBtn.setOnClickListener(ModifyServiceActivity.this);
					}
				}, form, 1);
		String localCookieStr = AppUtils.getLocalCookie(this);
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * The back key goes through myfinish so the exit uses the reverse slide animation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The slide-out animation mirrors the slide-in that the other screens use when they are
	 * started from here.
	 */
	private void myfinish() {
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	/**
	 * Only date-cell callbacks are handled. The total is price times the number of selected days,
	 * rounded half-up to two places. The difference against the booked count decides the text:
	 * with price "30" and 3 booked, 4 selected shows 120.0 and a further 30.0 to pay, 2 selected
	 * shows a 30.0 refund, and 3 selected shows only the paid amount.
	 */
	@Override
	public void listOnClic(int viewId, Object obj) {
		switch (viewId) {
		case R.id.schedule_date_btn:
			if (info != null) {
				List<String> datas = adapterDate.getList();
				int size = datas.size();
				String days = info.getDays();
				int count = 0;
				if (days != null) {
					String[] daysStr = days.split(",");
					if (daysStr != null) {
						count = daysStr.length;
					}
				}
				if (price == null) {
					break;
				}
				double price_d = Double.parseDouble(price);
				BigDecimal bigPrice = new BigDecimal(price_d);
				BigDecimal bigNumber = new BigDecimal(size);
				BigDecimal total = bigPrice.multiply(bigNumber);
				double total_d = total.setScale(2,
						BigDecimal.ROUND_HALF_UP)
						.doubleValue();
				sumPriceText.setText("合计金额" + total_d + "元，本次优惠" + 0.00 + "元");
				// difference between the selected days and the days already booked
				size -= count;
				BigDecimal bigSize = new BigDecimal(size);
				// abs() keeps the amount positive for the refund case; the sign of size alone
				// picks the wording.
				BigDecimal sub = bigPrice.multiply(bigSize).abs();
				double result = sub.setScale(2, BigDecimal.ROUND_HALF_UP)
						.doubleValue();
				if (size > 0) {
					allPrice.setText("实际已付款￥" + info.getNum() + "元，还需付款￥" + result);
				} else if (size < 0) {
					allPrice.setText("实际已付款￥" + info.getNum() + "元，退款￥" + result);
				} else if (size == 0) {
					allPrice.setText("实际已付款￥" + info.getNum() + "元");
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Created when the activity is constructed, so messages are handled on the main thread. All
	 * messages are dropped once the activity is finishing, which keeps a dialog from being shown
	 * on a window that is going away. pdialog is created lazily and reused after that.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case SHOW_DIALOG:
				if (activity != null && !activity.isFinishing()) {
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(activity);
					}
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
			// The failure and timeout codes show a toast, then queue a dismiss instead of
			// dismissing directly.
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(activity, "无法获取数据");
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
	 * Opens the order detail screen only when the adapter can supply its selected days as a
	 * string. That string, the server's id, money and detail str, the shown location and the
	 * detail id are passed as extras.
	 */
	private void swtichActivity(String id, String money, String str, int detail_id) {
		if (adapterDate != null && adapterDate.getListStr() != null) {
			Intent intent = new Intent(this, ServiceOrderDetailActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("str", str);
			intent.putExtra("location", zoneText.getText().toString());
			intent.putExtra("days", adapterDate.getListStr());
			intent.putExtra("money", money);
			intent.putExtra("detail_id", detail_id);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	/**
	 * onPreExecute removes the commit listener so repeated taps can't start a second submit until
	 * a Volley listener restores it. doInBackground only queues the Volley request, and adding to
	 * the queue returns at once, so onPostExecute's dismiss is sent as soon as the request is
	 * queued, without waiting for the server's reply.
	 */
	class CommitTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(SHOW_DIALOG);
			commitBtn.setOnClickListener(null);
		}

		@Override
		protected String doInBackground(String... params) {
			commitJONByVolley(params[0]);
			return "";
		}

		@Override
		protected void onPostExecute(String res) {
			handler.sendEmptyMessage(DISMISS_DIALOG);
		}
	}
}
