/*
 * Lets the user pick Alipay, WeChat Pay or PayPal for an order and then starts that payment.
 * onCreate reads the order from intent extras (type, id, price, seq), wires the views, defaults to
 * Alipay and fetches the currency list in the background. Tapping a method layout updates
 * pay_method, the selection states and the displayed amount; PayPal also shows a currency strip
 * built from rateList. The charge button picks one of three server endpoints depending on which
 * extras are null. Each response is dispatched on the method index to the Alipay, WeChat or PayPal
 * SDK. Alipay outcomes return through the handler.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterRatePayMent;
import net.taltania.imifi.model.Rate;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模块名称：支付页面。<br>
 */
public class PaymentActivity extends BaseActivity implements View.OnClickListener {

	private List<Rate> rateList = null;
	private AdapterRatePayMent rateAdapter = null;
	private ImageButton backBtn = null;
	private TextView titleText = null;
	private Button chargeBtn = null;
	private RelativeLayout imifi_payment_action_bar;
	private LinearLayout aliPay = null;
	private LinearLayout weiXin = null;
	private LinearLayout payPal = null;
	private Button aliPay_button = null;
	private Button weiXin_button = null;
	private Button payPal_button = null;
	private TextView pay_money_count = null;
	/**
	 * Selected method index; it picks both the URL and the response branch in the three order
	 * requests, and setPayAmount reads it to choose how to format the amount.
	 */
	private int pay_method = 0; // 0 for aliPay ; 1 for weiXin ; 2 for payPal.
	/**
	 * Base price from the "price" extra, shown with the ￥ mark; setPayAmount multiplies it by the
	 * chosen exchange rate for PayPal.
	 */
	private double pay_amount = 0.00;
	/**
	 * Whether this extra is null, together with seq, decides which order endpoint the charge
	 * button calls.
	 */
	private String type = "";
	private HorizontalListView currency_select;
	private int id = -1;
	private String seq = "";
	/**
	 * Currency code sent with the order; setPayAmount fills it for PayPal, and picking Alipay or
	 * WeChat resets it to "", so their URLs carry an empty coin.
	 */
	private String coin = "";

	/**
	 * Returns the current method index (0, 1 or 2), not an amount.
	 */
	public int getPay_count() {
		return pay_method;
	}

    /*****************************************************************
     * handler模块
    ******************************************************************/
	    private CustomProgressDialog pdialog = null;
    	/**
    	 * Created as the activity is built, so it is bound to the main thread's looper and its
    	 * cases can touch views and show toasts directly.
    	 */
    	private Handler handler = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			// Stops work once the activity is finishing, so no dialog or toast is shown on a
    			// closing window.
    			if(PaymentActivity.this == null || PaymentActivity.this.isFinishing()){
    				return;
    			}
    			switch(msg.what){
    			case 0:
    				if(PaymentActivity.this == null || PaymentActivity.this.isFinishing()){
    					return;
    				}
    				// The dialog is created lazily on the first show request and then reused; case
    				// 1 only dismisses it if it exists and is showing.
    				if(pdialog == null){
    					pdialog = new CustomProgressDialog(PaymentActivity.this);
    				}
    				if(pdialog!=null && !pdialog.isShowing()){
    					pdialog.show();
    				}
    				break;
    			case 1:
    				if(PaymentActivity.this == null || PaymentActivity.this.isFinishing()){
    					return;
    				}
    				if(pdialog!=null && pdialog.isShowing()){
    					pdialog.dismiss();
    				}
    				break;
    			case 11: {

    				// msg.obj is the raw Alipay result string; PayResult splits out the status
    				// that is checked below.
    				PayResult payResult = new PayResult((String) msg.obj);

    				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
    				payResult.getResult();

    				String resultStatus = payResult.getResultStatus();
    				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
    				if (TextUtils.equals(resultStatus, "9000")) {
    					Toast.makeText(PaymentActivity.this, "支付成功", Toast.LENGTH_SHORT)
    							.show();
    					// Only a confirmed success closes the screen; the pending and failed
    					// outcomes leave the user here to retry or choose again.
    					PaymentActivity.this.finish();

    				} else {
    					// 判断resultStatus 为非"9000"则代表可能支付失败
    					// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
    					if (TextUtils.equals(resultStatus, "8000")) {
    						Toast.makeText(PaymentActivity.this, "支付结果确认中,请稍后刷新列表",
    								Toast.LENGTH_SHORT).show();

    					} else {
    						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
    						Toast.makeText(PaymentActivity.this, "支付失败", Toast.LENGTH_SHORT)
    								.show();

    					}
    				}
    				break;
    			}
    			case 12: {
    				// Shows whatever msg.obj holds, using its string form.
    				Toast.makeText(PaymentActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT)
    						.show();
    				break;
    			}
    			default:
    				break;
    			}
    		};
    	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initWidget must run before initData, because initData writes to the view fields that
		// initWidget looks up.
		setContentView(R.layout.activity_payment);
		Intent in = getIntent();
		type = in.getStringExtra("type");
		id = in.getIntExtra("id", -1);
		// A missing price gives 0.00, and initData then leaves the amount label at its layout
		// default.
		pay_amount = in.getDoubleExtra("price", 0.00);
		// seq and type may be absent (null); the charge button's routing depends on exactly that.
		seq = in.getStringExtra("seq");
		initWidget();
		initData();
		getCurrencyListByVolley(); // 获取汇率.
	}

	/**
	 * Puts the screen in the same state as tapping the Alipay layout. The selected method's button
	 * is setSelected(false) and the other two true, so "selected" is inverted here. The buttons
	 * are made non-clickable so taps reach the parent layouts, which hold the listeners.
	 */
	private void initData() {
		titleText.setText("选择支付方式");
		backBtn.setVisibility(View.VISIBLE);

		if (pay_amount != 0.00) {
			// 支付金额
			pay_money_count.setText("￥ " + pay_amount);
		}
		aliPay_button.setSelected(false);
		weiXin_button.setSelected(true);
		payPal_button.setSelected(true);
		aliPay_button.setClickable(false);
		weiXin_button.setClickable(false);
		payPal_button.setClickable(false);
		currency_select.setVisibility(View.GONE);
	}

	/**
	 * 初始化界面所有控件和图标
	 */
	private void initWidget() {
		// The back button and title are found inside the action bar layout, not the whole content
		// view.
		imifi_payment_action_bar = (RelativeLayout) findViewById(R.id.imifi_payment_action_bar);
		backBtn = (ImageButton) imifi_payment_action_bar
				.findViewById(R.id.imifi_back_btn);
		titleText = (TextView) imifi_payment_action_bar
				.findViewById(R.id.imifi_title_str);
		currency_select = (HorizontalListView) findViewById(R.id.currency_select);
		chargeBtn = (Button) findViewById(R.id.imifi_charge_btn);

		aliPay = (LinearLayout) findViewById(R.id.aliPay);
		weiXin = (LinearLayout) findViewById(R.id.weiXin);
		payPal = (LinearLayout) findViewById(R.id.payPal);

		aliPay_button = (Button) findViewById(R.id.aliPay_button);
		weiXin_button = (Button) findViewById(R.id.weiXin_button);
		payPal_button = (Button) findViewById(R.id.payPal_button);

		pay_money_count = (TextView) findViewById(R.id.pay_money_count);

		// Only the back button, the charge button and the three method layouts get listeners; the
		// inner method buttons show state only.
		backBtn.setOnClickListener(this);
		chargeBtn.setOnClickListener(this);

		aliPay.setOnClickListener(this);
		weiXin.setOnClickListener(this);
		payPal.setOnClickListener(this);

	};

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		// 点击返回按钮
		case R.id.imifi_back_btn:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;

		case R.id.aliPay: // 点击支付宝支付布局
			// Clearing coin keeps a currency chosen earlier for PayPal out of the Alipay order
			// URL.
			coin = "";
			pay_method = 0;
			aliPay_button.setSelected(false);
			weiXin_button.setSelected(true);
			payPal_button.setSelected(true);
			aliPay_button.setClickable(false);
			weiXin_button.setClickable(false);
			payPal_button.setClickable(false);
			// With index 0 this re-shows the ￥ amount; if the currency list has not loaded yet,
			// setPayAmount does nothing and the label keeps its previous text.
			setPayAmount(0);
			currency_select.setVisibility(View.GONE);

			break;

		case R.id.weiXin: // 点击微信布局
			coin = "";
			pay_method = 1;
			aliPay_button.setSelected(true);
			weiXin_button.setSelected(false);
			payPal_button.setSelected(true);
			aliPay_button.setClickable(false);
			weiXin_button.setClickable(false);
			payPal_button.setClickable(false);
			setPayAmount(0);
			currency_select.setVisibility(View.GONE);
			break;

		case R.id.payPal: // 点击PayPal布局
			// coin is not cleared here; setPayAmount(0) sets it to the first listed currency and
			// shows the converted amount once rates exist.
			pay_method = 2;
			aliPay_button.setSelected(true);
			weiXin_button.setSelected(true);
			payPal_button.setSelected(false);
			aliPay_button.setClickable(false);
			weiXin_button.setClickable(false);
			payPal_button.setClickable(false);
			setPayAmount(0);
			// The strip is shown only when a network is available, since its contents come from
			// the server currency list.
			if (NetWorkUtil.isNetWorkConnected(this)) {
				currency_select.setVisibility(View.VISIBLE);
			} else {
				currency_select.setVisibility(View.GONE);
			}

			if (rateList != null && rateList.size() > 0) {
				// The adapter is created once, on the first PayPal tap after rates arrive; if the
				// list loads later, tapping PayPal again attaches it.
				if (rateAdapter == null) {
					rateAdapter = new AdapterRatePayMent(this, PaymentActivity.this,
							rateList);
					currency_select.setAdapter(rateAdapter);
				}
			}
			break;

		case R.id.imifi_charge_btn:

			// Routing: no seq and no type goes to the package endpoint; seq present but no type
			// goes to getPaySign; any non-null type goes to payFluxSetting whatever seq holds.
			// Example: extras seq="A", no type, so getPaySign runs.
			if(seq == null && type ==null){
				payPackageFlowPay(id, pay_method, coin);
			}else if(type == null){
				getPaySign(id, pay_method, coin);
			}else{
				payFluxSetting(id, pay_method, coin);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Builds a method-specific signing URL with id and seq, sends it with the stored cookie, and
	 * on code 200 hands the "response" payload to the matching SDK. An unmatched method leaves url
	 * as "".
	 */
	private void getPaySign(int id, final int pay_method, String coin) {
		String url = "";
		switch (pay_method) {
		case 0:
			url = "https://www.pay-host.example/appalisign" + "?id=" + id
					+ "&seq=" + seq;
			break;
		case 1:
			url = "https://www.pay-host.example/wx/pay" + "?id=" + id
					+ "&type=2" + "&authorize_id="
					+ MyApplication.getInstance().getAuthorize_id() + "&seq="
					+ seq;
			break;
		case 2:
			url = "https://www.pay-host.example/paypalrechargeseq" + "?id=" + id
					+ "&type=1" + "&currency=" + coin + "&seq=" + seq;
			break;
		default:
			break;
		}
		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A response without "code" is ignored. A non-200 code shows the
							// server's message, and a missing key raises JSONException, which ends
							// the callback.
							if (response != null && response.has("code")) {
								if (response.getInt("code") == 200) {
									switch (pay_method) {
									case 0: // 支付宝接口签名
										// For Alipay the payload is a ready order string; handler
										// is passed along, and its case 11 is the branch that
										// parses an Alipay result string.
										String payInfo = response.getString("response");
										AliPayInstance payInstance = AliPayInstance.getInstance();
										// 调用支付宝接口处理支付信息
										payInstance.pay(PaymentActivity.this,
												payInfo, handler);

										break;
									case 1: // 微信接口签名
										// The WeChat payload is a JSON string mapped onto
										// WeiXinPay, whose fields fill a PayReq. packageValue is
										// the fixed "Sign=WXPay", and the timestamp is turned into
										// a string.
										String wPayInfo = response
												.getString("response");
										if (wPayInfo != null) {
											WeiXinPay pay = JsonUtil
													.createJsonBean(
															wPayInfo,
															WeiXinPay.class);
											if (pay != null) {
												IWXAPI msgApi = WXAPIFactory
														.createWXAPI(
																PaymentActivity.this,
																"YOUR_WECHAT_APP_ID");
												msgApi.registerApp("YOUR_WECHAT_APP_ID");
												// The request is sent only if WeChat is installed
												// and supports the API; otherwise the user gets a
												// toast and nothing is sent.
												if (msgApi.isWXAppInstalled()
														&& msgApi.isWXAppSupportAPI()) {
													PayReq req = new PayReq();
													req.appId = pay.getAppId();
													req.partnerId = pay
															.getPartnerId();
													req.prepayId = pay
															.getPrepayId();
													req.packageValue = "Sign=WXPay";
													req.nonceStr = pay
															.getNonce_str();
													req.timeStamp = String
															.valueOf(pay
																	.getTimeStamp());
													req.sign = pay.getSign();
													req.extData = "imifi pay"; // optional
													MyToastInfo
															.ShowToast(
																	PaymentActivity.this,
																	"正在跳转到支付页面");
													// sendReq only reports whether WeChat was launched;
													// this code does not receive the payment outcome, so
													// the result is just logged.
													boolean result = msgApi
															.sendReq(req);
													if (result) {
														System.out
																.println("调起支付成功");
													} else {
														System.out
																.println("调起支付失败");
													}

												} else {
													MyToastInfo
															.ShowToast(
																	PaymentActivity.this,
																	"微信客户端未安装,请确认");
												}
											}
										}
										break;
									case 2:
										// For PayPal the payload is an object whose order_id,
										// money and currency come from the server, not from the
										// converted amount shown on screen.
										JSONObject jsonObject = response
												.getJSONObject("response");
										String orderid = jsonObject
												.getString("order_id");
										String money = jsonObject
												.getString("money");
										String currency = jsonObject
												.getString("currency");
										PayUtil.onBuyPressed(
												PaymentActivity.this, money,
												"充值", currency, orderid, 2);
										break;

									default:
										break;
									}
								} else {
									MyToastInfo
											.ShowToast(
													PaymentActivity.this,
													response.getString("message")); // 显示服务器返回的message信息
								}
							}
						} catch (JSONException e) {

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {

					}
				}, null,0);

		// 将本地的COOKIE设置到header里面
		String localCookieStr = AppUtils.getLocalCookie(this);
		// The header is set only when a cookie is stored; the log line prints only whether one was
		// found, never its value.
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		System.out.println("localCookieStr-->" + (localCookieStr.equals("") ? "(empty)" : "(set)"));
		// Queued on the shared Volley queue; the request runs asynchronously and the listeners run
		// back on the main thread.
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Called once from onCreate. On code 200 with a non-empty array, rateList is replaced; a 200
	 * with an empty array keeps the old list; a missing code or a JSON error sets it to null; a
	 * network error leaves it unchanged.
	 */
	private void getCurrencyListByVolley() {
		String url = "https://www.pay-host.example/getallcurrency";
        VolleyUtil jsonRequest = new VolleyUtil(url,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response != null) {
                                	try {
                                		if (response.has("code")) {
                                			if (response.getInt("code") == 200) {
                                				JSONArray rateResponse = response.getJSONArray("response");
                                				if (rateResponse != null && rateResponse.length() > 0) {
                                					rateList = JsonUtil.createJsonToListBean(rateResponse.toString(), Rate.class);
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
                        }, null,0);
        MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * rate is an index into rateList, and nothing happens while the list is null. Alipay and
	 * WeChat show the plain ￥ amount. PayPal stores that entry's currency in coin and shows
	 * pay_amount times its exchange rate, rounded half-up to the entry's digit count, or to 2
	 * places when digit is 0 or less.
	 */
	public void setPayAmount(int rate) {
		if (rateList != null) {
			if (pay_method == 0) {
				pay_money_count.setText("￥ " + pay_amount);
			} else if (pay_method == 1) {
				pay_money_count.setText("￥ " + pay_amount);
			} else if (pay_method == 2) {
				if (rateList != null && rateList.size() > 0) {
					coin = rateList.get(rate).getCurrency();
					BigDecimal b1 = new BigDecimal(pay_amount);
					BigDecimal b2 = new BigDecimal(rateList.get(rate)
							.getExchange_rate());
					if (rateList.get(rate).getDigit() > 0) {
						BigDecimal result = b1.multiply(b2)
								.setScale(rateList.get(rate).getDigit(),
										BigDecimal.ROUND_HALF_UP);
						pay_money_count.setText(rateList.get(rate).getMark()
								+ " " + result.doubleValue());
					} else {
						BigDecimal result = b1.multiply(b2).setScale(2,
								BigDecimal.ROUND_HALF_UP);
						pay_money_count.setText(rateList.get(rate).getMark()
								+ " " + result.doubleValue());
					}
				}
			}
		}
	};

	/**
	 * Sends the package-purchase order with the method index as type, coin and authorize_id, but
	 * no seq and no cookie header. A 200 response is dispatched on type from its "response"
	 * payload like getPaySign; other codes are ignored without a message.
	 */
	private void payPackageFlowPay(int id, final int type, String coin) {
		String url = "https://www.pay-host.example/paypackmalldetail" + "?id=" + id
				+ "&type=" + type + "&coin=" + coin + "&authorize_id="+ MyApplication.getInstance().getAuthorize_id() ;
		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<JSONObject>() {

						@Override
					public void onResponse(JSONObject response) {
						try {
							if (response != null && response.has("code")) {
								if (response.getInt("code") == 200) {

									switch (type) {
									case 0: // 支付宝接口签名
										String payInfo = response.getString("response");
										AliPayInstance payInstance = AliPayInstance.getInstance();
										payInstance.pay(PaymentActivity.this, payInfo, handler);

										break;
									case 1: // 微信接口签名
										String wPayInfo = response.getString("response");
										if (wPayInfo != null) {
											WeiXinPay pay = JsonUtil.createJsonBean(wPayInfo, WeiXinPay.class);
											if (pay != null) {
												IWXAPI msgApi = WXAPIFactory.createWXAPI(
														PaymentActivity.this,"YOUR_WECHAT_APP_ID");
												msgApi.registerApp("YOUR_WECHAT_APP_ID");
												if (msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI()) {
													PayReq req = new PayReq();
													req.appId = pay.getAppId();
													req.partnerId = pay.getPartnerId();
													req.prepayId = pay.getPrepayId();
													req.packageValue = "Sign=WXPay";
													req.nonceStr = pay.getNonce_str();
													req.timeStamp = String.valueOf(pay.getTimeStamp());
													req.sign = pay.getSign();
													req.extData = "imifi pay"; // optional
													MyToastInfo.ShowToast(PaymentActivity.this,"正在跳转到支付页面");
													boolean result = msgApi.sendReq(req);
													if (result) {
														System.out
																.println("调起支付成功");
													} else {
														System.out
																.println("调起支付失败");
													}

												} else {
													MyToastInfo
															.ShowToast(
																	PaymentActivity.this,
																	"微信客户端未安装,请确认");
												}
											}
										}
										break;
									case 2:
										JSONObject jsonObject = response
												.getJSONObject("response");
										String orderid = jsonObject
												.getString("order_id");
										String money = jsonObject
												.getString("money");
										String currency = jsonObject
												.getString("currency");
										PayUtil.onBuyPressed(
												PaymentActivity.this, money,
												"充值", currency, orderid, 2);
										break;

									default:
										break;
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
				}, null,0);

		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	/**
	 * Same flow as payPackageFlowPay against the flux-order endpoint, except that every payment
	 * payload is read from the "detail" key instead of "response".
	 */
	private void payFluxSetting(int id, final int type, String coin) {
		String url = "https://www.pay-host.example/app/apppay100morder" + "?id=" + id
				+ "&type=" + type + "&coin=" + coin + "&authorize_id="+ MyApplication.getInstance().getAuthorize_id() ;
		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<JSONObject>() {

						@Override
					public void onResponse(JSONObject response) {
						try {
							if (response != null && response.has("code")) {
								if (response.getInt("code") == 200) {

									switch (type) {
									case 0: // 支付宝接口签名
										String payInfo = response.getString("detail");
										AliPayInstance payInstance = AliPayInstance.getInstance();
										payInstance.pay(PaymentActivity.this, payInfo, handler);
										break;
									case 1: // 微信接口签名
										String wPayInfo = response.getString("detail");
										if (wPayInfo != null) {
											WeiXinPay pay = JsonUtil.createJsonBean(wPayInfo, WeiXinPay.class);
											if (pay != null) {
												IWXAPI msgApi = WXAPIFactory.createWXAPI(PaymentActivity.this,"YOUR_WECHAT_APP_ID");
												msgApi.registerApp("YOUR_WECHAT_APP_ID");
												if (msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI()) {
													PayReq req = new PayReq();
													req.appId = pay.getAppId();
													req.partnerId = pay.getPartnerId();
													req.prepayId = pay.getPrepayId();
													req.packageValue = "Sign=WXPay";
													req.nonceStr = pay.getNonce_str();
													req.timeStamp = String.valueOf(pay.getTimeStamp());
													req.sign = pay.getSign();
													req.extData = "imifi pay"; // optional
													MyToastInfo.ShowToast(PaymentActivity.this,"正在跳转到支付页面");
													boolean result = msgApi.sendReq(req);
													if (result) {
														System.out
																.println("调起支付成功");
													} else {
														System.out
																.println("调起支付失败");
													}

												} else {
													MyToastInfo
															.ShowToast(
																	PaymentActivity.this,
																	"微信客户端未安装,请确认");
												}
											}
										}
										break;
									case 2:
										JSONObject jsonObject = response
												.getJSONObject("detail");
										String orderid = jsonObject
												.getString("order_id");
										String money = jsonObject
												.getString("money");
										String currency = jsonObject
												.getString("currency");
										PayUtil.onBuyPressed(
												PaymentActivity.this, money,
												"充值", currency, orderid, 2);
										break;

									default:
										break;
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
				}, null,0);

		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

}
