/*
 * Lets the user pick one of three payment channels for an amount passed in by Intent extras, then
 * starts the matching payment flow. The extras fill the fields, the radio group sets payType, and
 * the commit button dispatches on type and payType. It either hands a server-made order to
 * AliPayInstance or the WeChat SDK, or opens RateMoneyActivity for a currency that later leads to
 * a PayPal purchase through PayUtil. Each server call is a VolleyUtil request queued on the
 * application-wide queue, carrying the stored cookie when one exists. A single Handler on the main
 * thread carries dialog show/dismiss, payment result strings and the delayed PayPal step, while
 * onActivityResult handles the currency pick and the PayPal confirmation.
 */
package net.taltania.imifi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.UserData;
import net.taltania.imifi.model.WeiXinPay;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.PayUtil;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.util.payutil.AliPayInstance;
import net.taltania.imifi.util.payutil.PayResult;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PaySelectedActivity extends BaseActivity implements View.OnClickListener{

	private CustomProgressDialog pdialog = null;  //对话框
	private Button commitBtn = null;
	private TextView moneyText = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private boolean isChecked = true;
	/**
	 * Selected channel: 1 for radio child 0, 2 for child 2 (currency pick, then PayPal), 3 for
	 * child 4.
	 */
	private int payType = 1;
	/**
	 * Order kind from the "type" extra (1, 2 or 3); it picks the request path both in onClick and
	 * in the INT_PAYPAL handler case, and 0 when the extra is missing makes commit do nothing.
	 */
	private int type = 1;
	/**
	 * Amount text from the extras, shown after a ￥ sign and forwarded to RateMoneyActivity.
	 */
	private String money = null;
	/**
	 * Quantity sent only with type 2 product orders.
	 */
	private int num = 0;
	/**
	 * Item id for type 1 and 2 requests; -1 when absent, and a type 2 first-channel order is sent
	 * only when it is 0 or more.
	 */
	private int id;
	/**
	 * Description handed to PayUtil.onBuyPressed with every PayPal purchase.
	 */
	private String info = null;
	/**
	 * Id for type 3 orders; type 3 requests are skipped while it is null.
	 */
	private String serviceId = null;
	private RadioGroup payGroup;
	/**
	 * WeChat API handle, rebuilt by intentData on each create and resume and used by sendPayReq.
	 */
	private IWXAPI msgApi = null;
	/**
	 * Handler "what" codes; being final constants they can serve as case labels, and they must
	 * stay distinct from each other and from the literal 11 and 12 cases.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_PAYPAL = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_select_layout);
		MyApplication.addActivity(PaySelectedActivity.this);
		System.out.println("money:"+getIntent().getStringExtra("money"));
		System.out.println("type:"+getIntent().getIntExtra("type", 0));
		initview();
		intentData();
		initdata();
		addListener();
	}
	
	private void intentData() {
		// Missing extras fall back to 0, null or -1; since onResume calls this again, the fields
		// are overwritten each time the page is shown.
		type = getIntent().getIntExtra("type", 0);
		money = getIntent().getStringExtra("money");
		info = getIntent().getStringExtra("info");
		id = getIntent().getIntExtra("id", -1);
		serviceId = getIntent().getStringExtra("serviceId");
		num  = getIntent().getIntExtra("num", 0);
		// Created with a null app id; sendPayReq registers the id that comes back in the server
		// reply.
		msgApi = WXAPIFactory.createWXAPI(PaySelectedActivity.this, null);
	}
	private void addListener() {
		payGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only children 0, 2 and 4 are compared, so other children leave payType
				// unchanged. The ￥ text is restored for the first two channels because a PayPal
				// reply replaces it with currency:amount.
				if(checkedId == group.getChildAt(0).getId()){
					moneyText.setText("￥" + money);
					payType = 1;
				}else if(checkedId == group.getChildAt(2).getId()){
					moneyText.setText("￥" + money);
					payType = 2;
				}else if(checkedId == group.getChildAt(4).getId()){
					payType = 3;
				}
			}
		});
	}

	private void initdata() {
		titleText.setText("支付方式");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		commitBtn.setOnClickListener(this);
		
		moneyText.setText("￥" + money);
		// The listener is not attached yet, so checking child 0 does not set payType; the next
		// line sets it by hand to match.
		payGroup.check(payGroup.getChildAt(0).getId());
		payType = 1;
	}

	private void initview() {
		commitBtn = (Button)findViewById(R.id.imifi_select_pay_commit_btn);
		moneyText = (TextView)findViewById(R.id.imifi_select_alipay_money_text);
		actionbarLayout = (RelativeLayout)findViewById(R.id.imifi_select_pay_action_bar);
		backBtn = (ImageButton)actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button)actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView)actionbarLayout.findViewById(R.id.imifi_title_str);
		payGroup = (RadioGroup)findViewById(R.id.imifi_pay_way_checkbox_group);
	}

	@Override
	public void onClick(View v) {
		// Back exits through myfinish; commit branches first on type, then on payType.
		switch(v.getId()){
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_select_pay_commit_btn:
			if(isChecked){
				// Type 1: channel 1 fetches an AliPay sign for id, channel 3 a WeChat sign, and
				// channel 2 opens RateMoneyActivity.
				if(type == 1){
					if(payType == 2){
							Intent ii = new Intent(PaySelectedActivity.this, RateMoneyActivity.class);
							ii.putExtra("money", money);
							// Request code 110 comes back in onActivityResult, which schedules the
							// INT_PAYPAL handler step with the chosen currency.
							startActivityForResult(ii, 110);
							overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}else if(payType == 1){
						getAlipaySign(id);
					}else if(payType == 3){
						getWinxinSign(id);
					}
				}else if(type == 2){
					// Type 2 goes through productsJONByVolley, whose type argument is the channel:
					// 0 AliPay, 1 WeChat, 2 PayPal (sent later from the handler).
					if(payType == 1){
						if(id >=0){
							productsJONByVolley(num, 0, "");
						}
					}else if(payType == 2){
						Intent ii = new Intent(PaySelectedActivity.this, RateMoneyActivity.class);
						ii.putExtra("money", money);
						startActivityForResult(ii, 110);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}else if(payType == 3){
						productsJONByVolley(num, 1, "");
					}
				}else if(type == 3){
					// Type 3 uses commitJONByVolley with the same 0/1/2 channel coding, keyed by
					// serviceId.
					if(payType == 1){
						if(serviceId != null){
							commitJONByVolley(serviceId, 0, "");
						}
					}else if(payType == 2){
						Intent ii = new Intent(PaySelectedActivity.this, RateMoneyActivity.class);
						ii.putExtra("money", money);
						startActivityForResult(ii, 110);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}else if(payType == 3){
						if(serviceId != null){
							commitJONByVolley(serviceId, 1, "");
						}
					}
				}
			}else{
				Toast.makeText(PaySelectedActivity.this, "请勾选支付方式", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	/**
	 * Unbinds the PayUtil service, drops view references, finishes with the slide-back animation
	 * and requests a GC. moneyText is not cleared, so a late reply can still set it, while every
	 * handler case first checks isFinishing.
	 */
	private void myfinish() {
		// Stop service when done
		PayUtil.unbindService(PaySelectedActivity.this);
		commitBtn = null;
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
		// Back key goes through myfinish so the service is unbound and the exit animation matches
		// the back button; returning true consumes the event.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			myfinish();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Asks the server for a PayPal order for id in the chosen currency. The type parameter shadows
	 * the field, so onBuyPressed gets the argument (1 from the handler), not the intent type. Only
	 * a code 200 reply whose "response" holds order_id leads anywhere; other replies, JSON errors
	 * and network errors end with no action.
	 */
	private void getOrdersJONByVolley(String currencyType, final int type){
		Map<String,String> params = new HashMap<String,String>();
		params.put("id", id+"");
		params.put("type", type+"");
		params.put("currency", currencyType);
		
		System.out.println(params);
		VolleyUtil jsonObjectRequest = new VolleyUtil("https://www.payshop.example/paypalrechargeseq", 
			new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				System.out.println("response="+response);
				try {
					if(response!=null){
						if(response.has("code")){
							if(response.getInt("code")==200){
								if(response.has("response")){
									JSONObject paypalinfo = response.getJSONObject("response");
									if(paypalinfo!= null){
										if(paypalinfo.has("order_id")){
											String orderid = paypalinfo.getString("order_id");
											// This local money shadows the field, so PayPal gets
											// the server's converted amount while the field keeps
											// the ￥ amount for the radio listener.
											String money = paypalinfo.getString("money");
											String currency = paypalinfo.getString("currency");
											PayUtil.onBuyPressed(PaySelectedActivity.this, money, info, currency, orderid, type);
											// For a reply with currency USD and money 15.00 the
											// text becomes "USD:15.00".
											moneyText.setText(currency+":"+money);
										}
									}
								}
							}
						}
					}
				} catch (JSONException e) {
				}
			}
		}
		, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
			}
		}, params, 1);
		// An empty stored cookie means none is attached; equals is called on the result, so
		// getLocalCookie must not return null here.
		String localCookieStr = AppUtils.getLocalCookie(PaySelectedActivity.this);
		if(!localCookieStr.equals("")){
			jsonObjectRequest.setSendCookie(localCookieStr);
		}
		// Volley runs the listener later on the main thread, so fields read there may have changed
		// since the request was built.
		MyApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
	}
	
	/**
	 * Passes the server-made order string and this handler to AliPayInstance; the handler's case
	 * 11 turns a result string into a PayResult.
	 */
	private void payMoney(String result){
		AliPayInstance instance = AliPayInstance.getInstance();
		instance.pay(PaySelectedActivity.this, result, handler);
	}
	
	/**
	 * Orders num units of item id for the signed-in user, with all values in the URL query and
	 * currecy empty for the AliPay and WeChat channels. On code 200, "response" is read as an
	 * order string for type 0, WeChat JSON for type 1, or an object with order_id, money and
	 * currency for type 2; code 500 shows the server's message.
	 */
	private void productsJONByVolley(final int num, final int type, String currecy){
		String authorize_id = MyApplication.getInstance().getAuthorize_id();
		// Values are joined into the query as plain text: id 7, num 2 and type 0 give id=7, num=2,
		// type=0 and an empty coin.
		String url = "https://www.payshop.example/app/userbuymallbyid?id=" + id+"&uid="+MyApplication.getInstance().getUserId()+"&num="+num+"&type="+type+"&coin="+currecy+"&authorize_id="+authorize_id;
		
		System.out.println("url-->"+url);
		VolleyUtil jsonObjectRequest = new VolleyUtil(url, 
			new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				System.out.println("response="+response);
				try {
					if(response!=null){
						if(response.has("code")){
							int code = response.getInt("code");
							if(code==200){
								if(type == 0){
									String payInfo = response.getString("response");
									payMoney(payInfo);
								}else if(type == 1){
									String payInfo = response.getString("response");
									if(payInfo != null){
										WeiXinPay pay = (WeiXinPay) JsonUtil.createJsonBean(payInfo, WeiXinPay.class);
										// A null bean means no WeChat request is sent.
										if(pay != null){
											sendPayReq(pay);
										}
									}
								}else if(type == 2){
									JSONObject payInfo = response.getJSONObject("response");
									if(payInfo!= null){
										if(payInfo.has("order_id")){
											String orderid = payInfo.getString("order_id");
											String money = payInfo.getString("money");
											String currency = payInfo.getString("currency");
											// type here is the parameter, which is 2 on this path.
											PayUtil.onBuyPressed(PaySelectedActivity.this, money, info, currency, orderid, type);
											moneyText.setText(currency+":"+money);
										}
									}
								}
							}else if(code == 500){
								if(response.has("message")){
									if(response.getString("message") != null){
										MyToastInfo.ShowToast(PaySelectedActivity.this, response.getString("message"));
									}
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
		String localCookieStr = AppUtils.getLocalCookie(PaySelectedActivity.this);
		if(!localCookieStr.equals("")){
			jsonObjectRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
	}
	
	/**
	 * Fetches an AliPay order string for id and passes it straight to payMoney on code 200; no
	 * dialog is shown and other outcomes end with no action.
	 */
	private void getAlipaySign(int id){
		String url = "https://www.payshop.example/appalisign?id="+id;
		System.out.println("url-->"+url);
		VolleyUtil jsonObjectRequest = new VolleyUtil(url, 
				new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					System.out.println("response="+response);
					try {
						if(response!=null){
							if(response.has("code")){
								if(response.getInt("code")==200){
										String payInfo = response.getString("response");
										payMoney(payInfo);
								}
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
				}
			}, null, 0);
			String localCookieStr = AppUtils.getLocalCookie(PaySelectedActivity.this);
			if(!localCookieStr.equals("")){
				jsonObjectRequest.setSendCookie(localCookieStr);
			}
			MyApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
	}
	
	private void getWinxinSign(int id){
		// The dialog is shown before the request; the finally block and the error listener both
		// dismiss it, so each reply path closes it.
		handler.sendEmptyMessage(SHOW_DIALOG);
		String url = "https://www.payshop.example/wx/pay?id="+id+"&type=2&authorize_id="+MyApplication.getInstance().getAuthorize_id();
		System.out.println("url-->"+url);
		VolleyUtil jsonObjectRequest = new VolleyUtil(url, 
				new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					System.out.println("response="+response);
					try {
						if(response!=null){
							if(response.has("code")){
								if(response.getInt("code")==200){
									String payInfo = response.getString("response");
									if(payInfo != null){
										WeiXinPay pay = (WeiXinPay) JsonUtil.createJsonBean(payInfo, WeiXinPay.class);
										if(pay != null){
											sendPayReq(pay);
										}
									}
								}else{
									// Any code other than 200 is shown to the user as a warning
									// against paying twice.
									MyToastInfo.ShowToast(PaySelectedActivity.this, "请不要重复支付");
								}
							}
						}
					} catch (JSONException e) {
					} finally{
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}
			}
			, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}
			}, null, 0);
			String localCookieStr = AppUtils.getLocalCookie(PaySelectedActivity.this);
			if(!localCookieStr.equals("")){
				jsonObjectRequest.setSendCookie(localCookieStr);
			}
			MyApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(PaySelectedActivity.this != null && !PaySelectedActivity.this.isFinishing()){
				switch (msg.what) {
				case 11:
					// Case 11 expects msg.obj to be a result String; PayResult parses it and
					// getResultStatus gives the status compared below.
					PayResult payResult = new PayResult((String) msg.obj);

					payResult.getResult();

					String resultStatus = payResult.getResultStatus();

					// 判断resultStatus 为9000则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						Toast.makeText(PaySelectedActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
						myfinish();
					} else {
						// 8000 means the result is still being confirmed: the user is told to
						// refresh later and the page stays open.
						if (TextUtils.equals(resultStatus, "8000")) {
							Toast.makeText(PaySelectedActivity.this, "支付结果确认中,请稍后刷新列表", Toast.LENGTH_SHORT).show();

						} else {
							// 其他值就可以判断为支付失败
							Toast.makeText(PaySelectedActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				// Arrives 1 second after onActivityResult posted it with the chosen currency. The
				// dialog shown there is dismissed first, then type selects an order lookup (1), a
				// product order on channel 2 (2) or a service order on channel 2 (3).
				case INT_PAYPAL: 
					handler.sendEmptyMessage(DISMISS_DIALOG);
					String currecy = (String) msg.obj;
					if(type == 1){
						 getOrdersJONByVolley(currecy, 1);
					}else if(type == 2){
						 productsJONByVolley(num, 2, currecy);
					}else if(type == 3){
						if(serviceId != null){
							 commitJONByVolley(serviceId, 2, currecy);
						}
					}
					break;
				case SHOW_DIALOG:
					if(PaySelectedActivity.this != null && !PaySelectedActivity.this.isFinishing()){
						// The dialog is built once and reused; the isShowing check prevents a
						// second show while one is open.
						if(pdialog==null){
							pdialog = new CustomProgressDialog(PaySelectedActivity.this);
						}
						if(pdialog != null && !pdialog.isShowing()){
							pdialog.show();
						}
					}
					break;
				case DISMISS_DIALOG:
					if(PaySelectedActivity.this != null && !PaySelectedActivity.this.isFinishing()){
						if(pdialog!=null && pdialog.isShowing()){
							pdialog.dismiss();
						}
					}
					break;
				case 12:
					Toast.makeText(PaySelectedActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
					break;
				default:
						break;
				}
			}
		};
	};
	
	/**
	 * Multiplies amount by rate. With digit above 0 it rounds half-up to that many places, then
	 * goes through double: "10" × "6.5" with digit 2 is 65.00, returned as "65.0". Otherwise the
	 * fraction is dropped: "3" × "1.5" = 4.5 gives "4". Non-numeric input makes the BigDecimal
	 * constructor throw NumberFormatException.
	 */
	protected String payProduct(String money, String exchange_rate, int digit) {
		BigDecimal b1 = new BigDecimal(money);
		BigDecimal b2 = new BigDecimal(exchange_rate);
		String s = "";
		if(digit>0){
			BigDecimal result = b1.multiply(b2).setScale(digit, BigDecimal.ROUND_HALF_UP);
			s=""+result.doubleValue();
		}else{
			BigDecimal result = b1.multiply(b2);
			s=""+result.intValue();
		}
		return s;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		Log.i("PaySelectedActivity", "requestCode+++"+requestCode+"resultCode+++"+resultCode);
	    // Request 107 carries a PayPal PaymentConfirmation; on RESULT_OK with a confirmation this
	    // page closes and MyApplication finishes all activities it tracks.
	    if (requestCode == 107) {
	        if (resultCode == Activity.RESULT_OK) {
	            PaymentConfirmation confirm =
	                data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
	            if (confirm != null) {
	            	
	                try {
	                    // toString(4) pretty-prints with four-space indents; its JSONException is
	                    // only logged, so the success path still runs.
	                    Log.i("info", "confirm-"+confirm.toJSONObject().toString(4));
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	                Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
	                myfinish();
	                MyApplication.finishAllActivity();
	            }
	        } else if (resultCode == Activity.RESULT_CANCELED) {
	            	Log.i("info", "The user canceled.");
	        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
	        	Log.i("info", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
	        }
	    }else if(requestCode == 110){
	    	if (resultCode == Activity.RESULT_OK) {
	    		String currecy = data.getStringExtra("currency");
	    		if(currecy != null){
	    			handler.sendEmptyMessage(SHOW_DIALOG);
	    			Message msg = new Message();
	    			msg.what = INT_PAYPAL;
	    			msg.obj = currecy;
	    			handler.sendMessageDelayed(msg, 1000L);
	    		}
	        } else if (resultCode == Activity.RESULT_CANCELED) {
	            	Log.i("info", "The user canceled.");
	        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
	        	Log.i("info", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
	        }
	    }
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	    // Re-reads the extras and recreates msgApi each time the page comes back to the
	    // foreground.
	    intentData();
	}

	
	/**
	 * Refreshes the user status: shows the dialog, posts authorize_id, stores any Cookie from the
	 * reply, and on code 200 maps "response" to UserData for setData, which dismisses the dialog.
	 * Other codes, a JSON error, a null or code-less reply and network errors dismiss it directly.
	 */
	private void statusJSONByVolley() {
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String,String> params = new HashMap<String,String>();
		params.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		VolleyUtil jsonObjectRequest = new VolleyUtil("https://www.payshop.example/app/getuserstatus", 
			new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				System.out.println("response="+response);
				if(response!=null&&response.has("code")){
					try {
						if(response.has("Cookie")){
							AppUtils.setLocalCookie(PaySelectedActivity.this, response.getString("Cookie"));
						}
						if(response.getInt("code")== 200){
							JSONObject obj = response.getJSONObject("response");
							if(obj!=null){
								UserData data = (UserData) JsonUtil.createJsonBean(obj.toString(), UserData.class);
								if(data!=null){
									setData(data);
								}
							}
						}else{
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					} catch (JSONException e) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
					} 
				}else{
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
		}, params, 1);
		if(PaySelectedActivity.this.isFinishing()){
			String localCookieStr = AppUtils.getLocalCookie(PaySelectedActivity.this);
			if(!localCookieStr.equals("")){
				jsonObjectRequest.setSendCookie(localCookieStr);
			}
		}
		MyApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
	}
	
	protected void setData(UserData data) {
		// Dismissal comes first so the dialog closes even when nothing is stored; the balance
		// reaches MyApplication only while the page is live and getMoney is not null.
		handler.sendEmptyMessage(DISMISS_DIALOG);
		if(PaySelectedActivity.this != null && !PaySelectedActivity.this.isFinishing() && data!=null){
			if(data.getMoney() != null){
				MyApplication.getInstance().setCurrentMoney(data.getMoney());
				System.out.println("user.getMoney()--->"+data.getMoney());
			}
		}
	}
	
	/**
	 * Copies the server's signed fields into a PayReq, with packageValue fixed instead of taken
	 * from the reply and the timestamp turned into text. registerApp runs before sendReq so the
	 * request goes out under the app id from this same reply.
	 */
	private void sendPayReq(WeiXinPay paySign) {

		PayReq req = new PayReq();
		req.appId = paySign.getAppId();
		req.partnerId = paySign.getPartnerId();
		req.prepayId = paySign.getPrepayId();
		req.packageValue = "Sign=WXPay";
		req.nonceStr = paySign.getNonce_str();
		req.timeStamp = String.valueOf(paySign.getTimeStamp());
		req.sign = paySign.getSign();
		msgApi.registerApp(paySign.getAppId());
		msgApi.sendReq(req);
	}

	/**
	 * Saves a pre-order for service id with channel type (0 AliPay, 1 WeChat, 2 PayPal) and coin
	 * currency, which is empty for the first two. Each branch stores a Cookie from the reply, then
	 * on code 200 reads response.detail as an order string, a WeChat object or a PayPal order;
	 * only network errors show a toast.
	 */
	private void commitJONByVolley(String id, final int type, String currency) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("type", type+"");
		params.put("id", id);
		params.put("coin", currency);
		params.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		System.out.println(params);
		VolleyUtil jsonObjectRequest = new VolleyUtil("https://www.payshop.example/app/savepreorder2", 
				new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				System.out.println("response="+response);
				System.out.println("type="+type);
				if(type == 0){
						if(response != null){
							try {
								if(response.has("Cookie")){
									AppUtils.setLocalCookie(PaySelectedActivity.this, response.getString("Cookie"));
								}
								if(response.has("code")){
								if(response.getInt("code")== 200){
												JSONObject obj = response.getJSONObject("response");
												if(obj!=null){
													if(obj.has("detail")){
														String payInfo = obj.getString("detail");
														if(payInfo != null){
															payMoney(payInfo);
														}
													}
												}
									}
								}
							} catch (JSONException e) {
							}
						}
				}else if(type == 1){
					try {
						if(response.has("Cookie")){
							AppUtils.setLocalCookie(PaySelectedActivity.this, response.getString("Cookie"));
						}
						if(response.has("code")){ 
						if(response.getInt("code")== 200){
									JSONObject obj = response.getJSONObject("response");
									if(obj!=null){
										if(obj.has("detail")){
											// This local info shadows the field only inside this
											// branch; the type 2 branch below passes the field to
											// PayPal.
											JSONObject info = obj.getJSONObject("detail");
											if(info != null&&info.toString()!=null&&!info.toString().isEmpty()){
												WeiXinPay pay = (WeiXinPay) JsonUtil.createJsonBean(info.toString(), WeiXinPay.class);
												if(pay != null){
													sendPayReq(pay);
												}
											}
										}
									}
							}
						}
					} catch (JSONException e) {
					}
				}else if(type == 2){
					try {
						if(response.has("Cookie")){
							AppUtils.setLocalCookie(PaySelectedActivity.this, response.getString("Cookie"));
						}
						if(response.has("code")){
						if(response.getInt("code")== 200){
									JSONObject obj = response.getJSONObject("response");
									if(obj!=null){
										if(obj.has("detail")){
											JSONObject paypalinfo = obj.getJSONObject("detail");
											if(paypalinfo!= null){
												String orderid = paypalinfo.getString("order_id");
												String money = paypalinfo.getString("money");
												// These locals shadow the method's currency
												// parameter and the money field, so PayPal and the
												// text get the reply's values.
												String currency = paypalinfo.getString("currency");
												System.out.println("order_id"+orderid);
												System.out.println("money"+money);
												System.out.println("currency"+currency);
												System.out.println("info"+info);
												PayUtil.onBuyPressed(PaySelectedActivity.this, money, info, currency, orderid, type);
												moneyText.setText(currency+":"+money);
											}
										}
									}
						}
						}
					} catch (JSONException e) {
					}
				}
				
			}
		}
		, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				MyToastInfo.ShowToast(PaySelectedActivity.this, "网络或者服务器异常");
			}
		}, params, 1);
		String localCookieStr = AppUtils.getLocalCookie(PaySelectedActivity.this);
		if(!localCookieStr.equals("")){
			jsonObjectRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
	}
	
}
