/*
 * Drives a recharge screen for a device. Each onResume fetches three things through Volley: the
 * user status (balance and device serial), the list of recharge packages into chargeList, and the
 * currency list into rateList. Tapping one of the three payment rows sets pay_method to 0, 1 or 2,
 * and setPayAmount redraws the amount from the package index pay_count and, for method 2, the
 * currency index pay_rate. The charge button asks the server for signed order data for that method
 * and the typed serial, then hands the result to AliPayInstance, the WeChat SDK or PayUtil.
 * Callbacks report back through the Handler, and any cookie the server returns is saved by
 * AppUtils and attached to later requests.
 */
package net.taltania.imifi.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterCharge;
import net.taltania.imifi.adapter.register.AdapterRate;
import net.taltania.imifi.model.ChargeInfo;
import net.taltania.imifi.model.Rate;
import net.taltania.imifi.model.UserData;
import net.taltania.imifi.model.WeiXinPay;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.NetWorkUtil;
import net.taltania.imifi.util.PayUtil;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.util.payutil.AliPayInstance;
import net.taltania.imifi.util.payutil.PayResult;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.HorizontalListView;
import net.taltania.imifi.view.MyListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the back button, the charge button and the three payment rows, dispatching on
 * the view id.
 */
public class ChargeActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private EditText etDeviceCode = null;
	private CustomProgressDialog pdialog = null;
	private MyListView myListView = null;
	private Activity activity = null;
	private Button chargeBtn = null;
	private TextView currentMoney = null;
	private AdapterCharge chageAdapter = null;
	private AdapterRate rateAdapter = null;
	private List<ChargeInfo> chargeList = null;
	private List<Rate> rateList = null;
	private TextView pay_money_count = null;
	private LinearLayout aliPay = null;
	private LinearLayout weiXin = null;
	private LinearLayout payPal = null;
	private Button aliPay_button = null;
	private Button weiXin_button = null;
	private Button payPal_button = null;
	/**
	 * 0, 1 or 2 for the aliPay, weiXin and payPal rows. onClick sets it, and setPayAmount and the
	 * charge branch both read it. It starts at 0, matching initDate.
	 */
	private int pay_method = 0;
	/**
	 * Money of the chosen package, parsed as an int from ChargeInfo.getMoney(). For method 2 it is
	 * the base amount before conversion.
	 */
	private int pay_amount = 0;
	/**
	 * Index into rateList of the chosen currency. Only method 2 uses it.
	 */
	private int pay_rate = 0;
	/**
	 * Index into chargeList of the chosen package. Its getter is what the charge button uses to
	 * pick the package id.
	 */
	private int pay_count = 0;
	private HorizontalListView currency_select = null;

	public int getPay_amount() {
		return pay_amount;
	}
	
	public int getPay_rate() {
		return pay_rate;
	}
	
	public int getPay_count() {
		return pay_count;
	}
	

	// 微信支付接口
	private IWXAPI msgApi = null;

	// Handler 消息类型
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;
	/**
	 * Created without a Looper argument, so it binds to the thread that builds the activity, the
	 * main thread. That lets Volley callbacks and the payment result touch views from here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages are dropped once the activity is finishing, so no toast or dialog change
			// happens after the screen closes.
			if (!isFinishing()) {
				switch (msg.what) {
					case SHOW_DIALOG:
						if (isFinishing()) {
							if (pdialog == null) {
								pdialog = new CustomProgressDialog(ChargeActivity.this);
							}
							if (pdialog != null && !pdialog.isShowing()) {
								chargeBtn.setSelected(false);
								chargeBtn.setClickable(false);
								pdialog.show();
							}
						}
						break;
					// Turns the charge button back on once a request has ended.
					case DISMISS_DIALOG:
						if (activity != null && !activity.isFinishing()) {
							if (pdialog != null && pdialog.isShowing()) {
								chargeBtn.setSelected(true);
							}
							chargeBtn.setClickable(true);
							pdialog.dismiss();
						}
						break;
					case INT_GET_INFO_FAILED:
						MyToastInfo.ShowToast(ChargeActivity.this, "\u65e0\u6cd5\u83b7\u53d6\u6570\u636e");
						// Failure cases post a dismiss after their toast so the dialog and the
						// charge button are reset.
						handler.sendEmptyMessage(DISMISS_DIALOG);
						break;
					case INT_TIME_OUT:
						MyToastInfo.ShowToast(ChargeActivity.this, "\u8fde\u63a5\u8d85\u65f6\uff01");
						handler.sendEmptyMessage(DISMISS_DIALOG);
						break;
					// payMoney hands this handler to AliPayInstance. A message with what 11
					// carries the raw result string in msg.obj, and PayResult parses it to get the
					// status.
					case 11:   
						// 支付宝支付的回调  
						PayResult payResult = new PayResult((String) msg.obj);  
						payResult.getResult();
						String resultStatus = payResult.getResultStatus();  
						// resultStatus 为“9000”代表支付成功  
						if (TextUtils.equals(resultStatus, "9000")) {  
						    Toast.makeText(ChargeActivity.this, "\u652f\u4ed8\u6210\u529f", Toast.LENGTH_SHORT).show();  
						} else {  
						    // “8000”代表支付结果还在等待确认  
						    if (TextUtils.equals(resultStatus, "8000")) {  
						        Toast.makeText(ChargeActivity.this, "\u652f\u4ed8\u7ed3\u679c\u786e\u8ba4\u4e2d,\u8bf7\u7a0d\u540e\u5237\u65b0\u5217\u8868", Toast.LENGTH_SHORT).show();  
						  
						    } else {  
						        // 其他值判断为支付失败  
						        Toast.makeText(ChargeActivity.this, "\u652f\u4ed8\u5931\u8d25", Toast.LENGTH_SHORT).show();  
						    }  
						}  
						break;
					case 12: 
						// Shows whatever msg.obj holds, appended to a fixed prefix.
						Toast.makeText(ChargeActivity.this, "\u68c0\u67e5\u7ed3\u679c\u4e3a\uff1a" + msg.obj, Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must fill the view fields before initDate and setListener dereference them.
		setContentView(R.layout.activity_charge);
		initView();
		initDate();
		setListener();
	}

	private void setListener() {
		backBtn.setOnClickListener(this);
		chargeBtn.setOnClickListener(this);
		aliPay.setOnClickListener(this);
		weiXin.setOnClickListener(this);
		payPal.setOnClickListener(this);
	}

	/**
	 * Puts the screen in the pay_method 0 state. The chosen method's button is unselected and the
	 * other two are selected. All three buttons are made non-clickable so taps reach the parent
	 * rows, which carry the listeners. The currency list stays hidden because only method 2 shows
	 * it.
	 */
	private void initDate() {
		titleText.setText(getString(R.string.app_charge_title));
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		aliPay_button.setSelected(false);
		weiXin_button.setSelected(true);
		payPal_button.setSelected(true);
		aliPay_button.setClickable(false);
		weiXin_button.setClickable(false);
		payPal_button.setClickable(false);
		currency_select.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// All three fetches run on every resume, including the return from PhoneLoginActivity, so
		// a fresh login updates balance and serial. Their callbacks can arrive in any order.
		statusJSONByVolley();
		getCurrencyListByVolley();
		// Placeholder balance text. setData(UserData) replaces it once the status request
		// succeeds.
		currentMoney.setText("\u8d26\u6237\u4f59\u989d\uff1a\uffe5--\u5143RMB(\u5c1a\u672a\u767b\u5f55\u8d26\u6237)");
		System.out.println("chageFragment--->+ onResume()");
		getStatesJONByVolley();
	}

	private void initView() {
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_charge_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		currentMoney = (TextView) findViewById(R.id.imifi_current_money);
		myListView = (MyListView) findViewById(R.id.imifi_recharge_list_view);
		chargeBtn = (Button) findViewById(R.id.imifi_charge_btn);
		etDeviceCode = (EditText) findViewById(R.id.imifi_device_code);
		pay_money_count = (TextView) findViewById(R.id.pay_money_count);
		aliPay = (LinearLayout) findViewById(R.id.aliPay);
		weiXin = (LinearLayout) findViewById(R.id.weiXin);
		payPal = (LinearLayout) findViewById(R.id.payPal);
		aliPay_button = (Button) findViewById(R.id.aliPay_button);
		weiXin_button = (Button) findViewById(R.id.weiXin_button);
		payPal_button = (Button) findViewById(R.id.payPal_button);
		currency_select = (HorizontalListView) findViewById(R.id.currency_select);
	}

	/**
	 * rateList is replaced only on code 200 with a non-empty array. A missing code or a JSON error
	 * sets it to null, which blocks setPayAmount and the method-2 charge path until a later
	 * resume. Any other code leaves the old list in place. The dialog is dismissed only on the
	 * success path.
	 */
	private void getCurrencyListByVolley() {
		handler.sendEmptyMessage(SHOW_DIALOG);
		String url = "http://www.app-portal.example/getallcurrency";
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				if (response != null) {
					try {
						if (response.has("code")) {
							if (response.getInt("code") == 200) {
								JSONArray rateResponse = response.getJSONArray("response");
								if (rateResponse != null && rateResponse.length() > 0) {
									rateList = JsonUtil.createJsonToListBean(rateResponse.toString(),
											Rate.class);
									handler.sendEmptyMessage(DISMISS_DIALOG);
								}
							}
						} else {
							rateList = null;
						}
					} catch (JSONException e) {
						rateList = null;
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {

			}
		}, null, 0);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * On code 200 with a non-empty array it replaces chargeList and calls setData() to show the
	 * first package's amount. A JSON error posts INT_GET_INFO_FAILED and a network error posts
	 * INT_TIME_OUT, each of which ends with a toast.
	 */
	private void getStatesJONByVolley() {
		String url = "http://www.app-portal.example/appmallrechargelist";
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				System.out.println("response=" + response);
				try {
					if (response != null) {
						if (response.has("code")) {
							if (response.getInt("code") == 200) {
								JSONArray countrysResponse = response.getJSONArray("response");
								if (countrysResponse != null && countrysResponse.length() > 0) {
									chargeList = JsonUtil.createJsonToListBean(countrysResponse.toString(), ChargeInfo.class);
									if (chargeList != null) {
										setData();
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(INT_GET_INFO_FAILED);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				handler.sendEmptyMessage(INT_TIME_OUT);
			}
		}, null, 0);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Posts authorize_id as a form. A Cookie field is saved before the code is checked, so a
	 * non-200 reply still refreshes the stored cookie. Only code 200 with a parsable user reaches
	 * setData(user). Every other outcome, including a network error, posts DISMISS_DIALOG.
	 */
	private void statusJSONByVolley() {
		Map<String, String> form = new HashMap<String, String>();
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		String url = "https://www.app-portal.example/app/getuserstatus";
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				System.out.println("response=" + response);
				if (response != null && response.has("code")) {
					try {
						if (response.has("Cookie")) {
							AppUtils.setLocalCookie(ChargeActivity.this, response.getString("Cookie"));
						}
						if (response.getInt("code") == 200) {
							JSONObject userResponse = response.getJSONObject("response");
							if (userResponse != null) {
								UserData user = JsonUtil.createJsonBean(userResponse.toString(), UserData.class);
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
			public void onErrorResponse(VolleyError arg0) {
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
		}, form, 1);
		if (!isFinishing()) {
			String localCookieStr = AppUtils.getLocalCookie(this);
			// The stored cookie is attached only when non-empty. Otherwise the request goes out
			// without one.
			if (!localCookieStr.equals("")) {
				jsonRequest.setSendCookie(localCookieStr);
			}
			System.out.println("localCookieStr-->" + localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Resets the shown amount to the first package. Integer.valueOf throws NumberFormatException
	 * if getMoney() is not a whole number, for example "10.5".
	 */
	private void setData() {
		if (chargeList != null && chargeList.size() > 0) {
			pay_amount = Integer.valueOf(chargeList.get(0).getMoney());
			pay_money_count.setText("\uffe5 " + pay_amount);
		}
		if (chageAdapter == null) {
			//第一次赋值
			myListView.setAdapter(chageAdapter);
		} else {
			//更改值
			chageAdapter.changeData(chargeList);
		}
	}

	/**
	 * Writes nothing unless the user has a money value. The balance is also kept in MyApplication
	 * for other screens.
	 */
	protected void setData(UserData user) {
		if (!isFinishing()) {
			if (user != null) {
				if (user.getMoney() != null) {
					MyApplication.getInstance().setCurrentMoney(user.getMoney());
					System.out.println("user.getMoney()--->" + user.getMoney());
					currentMoney.setText("\u8d26\u6237\u4f59\u989d\uff1a\uffe5" + user.getMoney() + "\u5143RMB");
					// The serial is filled only while the field is blank, so text the user typed
					// survives later resumes. The cursor is then moved to its end.
					if (etDeviceCode.getText().toString().trim().length() == 0) {
						etDeviceCode.setText(user.getSeq());
						etDeviceCode.setSelection(user.getSeq().length());
					}
				}
			}
		}
	}

	/**
	 * Drops the action bar references, then finishes. The slide-out animation is set right after
	 * finish() so it applies to this screen's exit.
	 */
	private void myfinish() {
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	/**
	 * Does nothing until both chargeList and rateList have loaded. count and rate must be valid
	 * indexes, or get() throws IndexOutOfBoundsException. Methods 0 and 1 show the raw amount, and
	 * method 2 converts it with the chosen rate.
	 */
	public void setPayAmount(int count, int rate) {
		if (chargeList != null && rateList != null) {
			pay_count = count;
			pay_amount = Integer.valueOf(chargeList.get(count).getMoney());
			pay_rate = rate;
			if (pay_method == 0) {
				pay_money_count.setText("\uffe5 " + pay_amount);
			} else if (pay_method == 1) {
				pay_money_count.setText("\uffe5 " + pay_amount);
			} else if (pay_method == 2) {
				if (rateList != null && rateList.size() > 0) {
					// Example: pay_amount 100 at rate 0.14567 gives 14.567. With digit 2 HALF_UP
					// gives 14.57, shown as mark + " 14.57". doubleValue drops trailing zeros, so
					// 14.50 shows as 14.5.
					BigDecimal b1 = new BigDecimal(pay_amount);
					BigDecimal b2 = new BigDecimal(rateList.get(pay_rate).getExchange_rate());
					if (rateList.get(pay_rate).getDigit() > 0) {
						//按货币规定的小数位数取整。
						BigDecimal result = b1.multiply(b2).setScale(rateList.get(pay_rate).getDigit(), BigDecimal.ROUND_HALF_UP);
						pay_money_count.setText(rateList.get(pay_rate).getMark() + " " + result.doubleValue());
					}else {
						//保留小数点后两位，四舍五入。
						BigDecimal result = b1.multiply(b2).setScale(2, BigDecimal.ROUND_HALF_UP);
						pay_money_count.setText(rateList.get(pay_rate).getMark() + " " + result.doubleValue());
					}
				}
			}
		}
	}

	/**
	 * val is the signed order string from getPaySign. The handler is passed along so the payment
	 * result can come back as a message.
	 */
	public void payMoney(String val) {
		AliPayInstance.getInstance().pay(this, val, handler);
	}

	//调起微信支付。
	private void sendPayReq(WeiXinPay pay) {
		// The API object is rebuilt and registered with the app id on every call, before any
		// request is sent.
		msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		//安装了微信并且支持微信支付。
		if (msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI()) {
			PayReq req = new PayReq();
			req.appId = pay.getAppId();
			req.partnerId = pay.getPartnerId();
			req.prepayId = pay.getPrepayId();
			// Fixed package value that the WeChat SDK expects for app payments. Every other field
			// comes from the server's signed order.
			req.packageValue = "Sign=WXPay";
			req.nonceStr = pay.getNonce_str();
			// PayReq fields are strings, so the numeric timestamp is converted.
			req.timeStamp = String.valueOf(pay.getTimeStamp());
			req.sign = pay.getSign();
			req.extData = "imifi pay";// 可选
			// The result only says whether the request reached the WeChat app. It is logged, and
			// the payment outcome is not handled here.
			boolean result = msgApi.sendReq(req);
			if (result) {
				System.out.println("\u8c03\u8d77\u652f\u4ed8\u6210\u529f");
			} else {
				System.out.println("\u8c03\u8d77\u652f\u4ed8\u5931\u8d25");
			}
		} else {
			MyToastInfo.ShowToast(this, "\u5fae\u4fe1\u5ba2\u6237\u7aef\u672a\u5b89\u88c5,\u8bf7\u786e\u8ba4");
		}
	}

	/**
	 * GET with the package id and the trimmed serial in the query string. On code 200 the response
	 * field is passed unchanged to payMoney. Code 500 shows the server's message. Other codes,
	 * JSON errors and network errors end silently.
	 */
	public void getPaySign(int id) {
		String url = "https://www.app-portal.example/appalisign" + "?id=" + id + "&seq="
				+ etDeviceCode.getText().toString().trim();
		System.out.println("url-->" + url);
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				try {
					if (response != null && response.has("code")) {
						int code = response.getInt("code");
						if (code == 200) {
							String payInfo = response.getString("response");
							payMoney(payInfo);
						} else if (code == 500) {
							if (response.has("message")) {
								if (response.getString("message") != null) {
									MyToastInfo.ShowToast(ChargeActivity.this, response.getString("message"));
								}
							}
						}
					}
				} catch (JSONException e) {

				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {

			}
		}, null, 0);
		String localCookieStr = AppUtils.getLocalCookie(this);
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		System.out.println("localCookieStr-->" + localCookieStr);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Same pattern as getPaySign, adding type=2 and authorize_id to the query. The response field
	 * is itself a JSON string that is parsed into WeiXinPay for sendPayReq.
	 */
	private void getWinxinSign(int id) {
		String url = "https://www.app-portal.example/wx/pay" + "?id=" + id + "&type=2" + "&authorize_id="
				+ MyApplication.getInstance().getAuthorize_id() + "&seq=" + etDeviceCode.getText().toString().trim();
		Log.i("ChargeActivity", " --> getWinxinSign" + etDeviceCode.getText().toString().trim());
		System.out.println("url-->" + url);
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				System.out.println("response=" + response);
				try {
					if (response != null) {
						if (response.has("code")) {
							int code = response.getInt("code");
							if (code == 200) {
								String payInfo = response.getString("response");
								if (payInfo != null) {
									//把JSON转换成数据。
									WeiXinPay pay = JsonUtil.createJsonBean(payInfo, WeiXinPay.class);
									if (pay != null) {
										sendPayReq(pay);
									}
								}
							} else if (code == 500) {
								if (response.has("message")) {
									if (response.getString("message") != null) {
										MyToastInfo.ShowToast(ChargeActivity.this, response.getString("message"));
									}
								}
							}
						}
					}
				} catch (JSONException e) {
				} finally {
					// Runs after every response, whatever the code or any JSON error, and the
					// error listener below does the same.
					handler.sendEmptyMessage(SHOW_DIALOG);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				handler.sendEmptyMessage(SHOW_DIALOG);
			}
		}, null, 0);
		String localCookieStr = AppUtils.getLocalCookie(this);
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		System.out.println("localCookieStr-->" + localCookieStr);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Posts type "1", the package id, the currency code from rateList and the serial. The server
	 * answers with order_id, money and currency, and those values, not the locally converted
	 * display, go to PayUtil.onBuyPressed.
	 */
	public void getPayPalSign(int id, String currency) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("type", "1");
		form.put("id", id + "");
		form.put("currency", currency);
		form.put("seq", etDeviceCode.getText().toString().trim());
		Log.i("ChargeActivity", " --> getPayPalSign" + etDeviceCode.getText().toString().trim());
		System.out.println(form);
		String url = "https://www.app-portal.example/paypalrechargeseq";
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				System.out.println("response=" + response);
				if (response != null) {
					try {
						if (response.has("Cookie")) {
							AppUtils.setLocalCookie(ChargeActivity.this, response.getString("Cookie"));
						}
						if (response.has("code")) {
							int code = response.getInt("code");
							if (code == 200) {
								JSONObject jsonObject = response.getJSONObject("response");
								// getString throws JSONException if any of the three fields is
								// missing. The catch below only prints it, so no payment starts.
								String orderid = jsonObject.getString("order_id");
								String money = jsonObject.getString("money");
								String currency = jsonObject.getString("currency");
								PayUtil.onBuyPressed(ChargeActivity.this, money, "\u5145\u503c", currency, orderid, 2);
							} else if (code == 500) {
								if (response.has("message")) {
									if (response.getString("message") != null) {
										MyToastInfo.ShowToast(ChargeActivity.this, response.getString("message"));
									}
								}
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
				// Network or server failures show a toast only for this method.
				MyToastInfo.ShowToast(ChargeActivity.this, "\u7f51\u7edc\u6216\u8005\u670d\u52a1\u5668\u5f02\u5e38");
			}
		}, form, 1);
		String localCookieStr = AppUtils.getLocalCookie(this);
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imifi_back_btn:
				//返回按钮
				myfinish();
				break;
			// Each payment row sets pay_method, marks its own button unselected and the others
			// selected, and reruns setPayAmount with the current indexes so the shown amount
			// matches the method.
			case R.id.aliPay:
				//支付宝按钮
				pay_method = 0;
				aliPay_button.setSelected(false);
				weiXin_button.setSelected(true);
				payPal_button.setSelected(true);
				aliPay_button.setClickable(false);
				weiXin_button.setClickable(false);
				payPal_button.setClickable(false);
				setPayAmount(getPay_count(),pay_rate);
				currency_select.setVisibility(View.GONE);
				break;
			case R.id.weiXin:
				//微信按钮
				pay_method = 1;
				aliPay_button.setSelected(true);
				weiXin_button.setSelected(false);
				payPal_button.setSelected(true);
				aliPay_button.setClickable(false);
				weiXin_button.setClickable(false);
				payPal_button.setClickable(false);
				setPayAmount(getPay_count(),pay_rate);
				currency_select.setVisibility(View.GONE);
				break;
			case R.id.payPal:
				//贝宝按钮
				pay_method = 2;
				aliPay_button.setSelected(true);
				weiXin_button.setSelected(true);
				payPal_button.setSelected(false);
				aliPay_button.setClickable(false);
				weiXin_button.setClickable(false);
				payPal_button.setClickable(false);
				//设置金额
				setPayAmount(getPay_count(),pay_rate);
				//判断网络显示或者不显示货币选择框
				if(NetWorkUtil.isNetWorkConnected(this)){
					currency_select.setVisibility(View.VISIBLE);
				}else {
					currency_select.setVisibility(View.GONE);
				}
				if (rateList != null && rateList.size() > 0) {
					if (rateAdapter == null) {
						currency_select.setAdapter(rateAdapter);
					}
				}
				break;
			case R.id.imifi_charge_btn:
				//充值按钮
				if (etDeviceCode.getText().toString().trim().length() > 0) {
					//填写了设备的序列号，登录不登录都可以
					if (NetWorkUtil.isNetWorkConnected(this)) {
						//网络已连接
						chargeBtn.setClickable(true);
						if (pay_method == 0) {
							//支付宝支付
							if(chargeList != null){
								getPaySign(chargeList.get(getPay_count()).getId());
							}
						} else if (pay_method == 1) {
							if(chargeList != null){
								getWinxinSign(chargeList.get(getPay_count()).getId());
							}
						} else if (pay_method == 2) {
							// Method 2 also needs rateList, because the currency code comes from
							// the pay_rate entry.
							if(chargeList != null && rateList != null){
								getPayPalSign(chargeList.get(getPay_count()).getId(), rateList.get(getPay_rate()).getCurrency());
							}
						}
					} else {
						// 网络未连接
						if (!NetWorkUtil.isNetWorkConnected(this)) {
							MyToastInfo.ShowToast(this, "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u8fde\u63a5\u7f51\u7edc");
						} else if (MyApplication.getInstance().getSeq() != null
								&& MyApplication.getInstance().getSeq().equals("")) {
							MyToastInfo.ShowToast(this, "\u672a\u7ed1\u5b9a\u8bbe\u5907\uff0c\u4e0d\u80fd\u5145\u503c");
						}
					}
				} else {
				    // With an empty serial, a logged-in user just gets a toast. Anyone else gets a
				    // dialog offering login or manual entry.
				    if(MyApplication.getInstance().isLogin){
						MyToastInfo.ShowToast(this, "\u8bf7\u8f93\u5165\u8bbe\u5907\u5e8f\u5217\u53f7");
					}else {
						showAlertVersionDialog();
					}
				}
				break;
		}
	}
	
	/**
	 * Custom dialog built from dialog_all. A transparent window background lets the layout's own
	 * drawing show.
	 */
	private void showAlertVersionDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_all);
        dialog.getWindow().setBackgroundDrawableResource( android.R.color.transparent);
        dialog.show();
        TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
        TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
        titleText.setText("\u5145\u503c\u63d0\u9192");
        messageText.setText("\u5982\u9700\u7ed9\u81ea\u5df1\u7684\u8bbe\u5907\u5145\u503c\u8bf7\u767b\u5f55\uff0c\u7ed9\u5176\u4ed6\u8bbe\u5907\u5145\u503c\u8bf7\u8f93\u5165\u8bbe\u5907\u5e8f\u5217\u53f7");
        Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
        Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
        cancelBtn.setText("\u8f93\u5165");
        positiveBtn.setText("\u767b\u5f55");
        // This button only dismisses the dialog, leaving the user to type a serial.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the phone login screen. When the user comes back, onResume refetches the
                // status and can fill the serial.
                dialog.dismiss();
                Intent ii = new Intent();
                ii.setClass(MyApplication.getInstance(), PhoneLoginActivity.class);
                startActivity(ii);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

	
}
