/*
 * Shows a service preorder's details taken from the launching Intent and, on commit, picks a path
 * by detail_id: zero posts the preorder straight to the server after a confirmation dialog, while
 * a positive value sends the user to PaySelectedActivity to pay. Network calls are VolleyUtil
 * requests added to the application's shared request queue, each carrying authorize_id from
 * MyApplication, and some also attach the locally stored cookie. Server responses and Alipay
 * results come back on the main-thread handler, which drives the progress dialog and the toasts.
 * onCreate must bind the views before initData and getIntentData write to them.
 */
package net.taltania.imifi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.UserData;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.util.payutil.AliPayInstance;
import net.taltania.imifi.util.payutil.PayResult;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent values are read once in getIntentData into fields; onClick and the request builders read
 * id, money, dialogDetail and detail_id from them later.
 */
public class ServiceOrderDetailActivity extends BaseActivity implements View.OnClickListener {
	
	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private TextView locationTextView = null;
	private TextView daysTimeText = null;
	private TextView deviceTextView = null;
	private TextView daysNumTextView = null;
	private TextView moneyTextView = null;
	private Button commitBtn = null;
	/**
	 * Both default to "0", but getIntentData overwrites them with getStringExtra, which gives null
	 * when the extra is absent, so onClick still checks money for null.
	 */
	private String summoney = "0";
	private String money = "0";
	
	private String id = null;
	/**
	 * Chooses the commit path: 0 leads to a direct save and a positive value to the payment
	 * screen; getIntentData stores -1 when the extra is missing, and then commit does nothing.
	 */
	private int detail_id = 0;
	private String dialogDetail = null;
	
	/**
	 * What codes the handler switches on; it also handles 11 and 12, which reach it through the
	 * AliPayInstance call in pay.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_SWITCH_ACTICITY = 3;
	private final int INT_TIME_OUT = 4;
	private TextView allPrice =null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_detail_layout);
		
		// initview must run first because initData and getIntentData call setText and
		// setOnClickListener on the views it finds; any other order fails on null views.
		initview();
		initData();
		getIntentData();
	}
	/**
	 * Posts authorize_id to the user-status endpoint; on code 200 the "response" object is parsed
	 * into UserData and passed to setData, while any other code, a JSON error or a network error
	 * only dismisses the progress dialog.
	 */
	private void statusJSONByVolley() {
		 Map<String, String> jsonRequestMap = new HashMap<String, String>();
	     jsonRequestMap.put("authorize_id",MyApplication.getInstance().getAuthorize_id());
		VolleyUtil jsObjRequest = new VolleyUtil("https://www.service.example/app/getuserstatus", 
				new Response.Listener<JSONObject>() {
			        @Override
			        public void onResponse(JSONObject response) {
			        	System.out.println("response="+response);
			           if(response!=null&&response.has("code")){
			        	   try {
							// The cookie is saved before the code is checked, so it is kept even
							// when the code is not 200.
							if(response.has("Cookie")){
								   AppUtils.setLocalCookie(ServiceOrderDetailActivity.this,
										   response.getString("Cookie"));
							   }
							  switch (response.getInt("code")) {
							case 200:
							JSONObject responseObject=response.getJSONObject("response");
							   if(responseObject!=null){
								   UserData data=JsonUtil.createJsonBean(responseObject.toString(), UserData.class);
								   if(data!=null){
									   setData(data);
										
								   }
							   }
								break;
							default:
								handler.sendEmptyMessage(DISMISS_DIALOG);
								break;
							}
						} catch (JSONException e) {
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
			       
			          
			           }else{
			        	   handler.sendEmptyMessage(DISMISS_DIALOG);
			           }
			        }
			    },new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        	handler.sendEmptyMessage(DISMISS_DIALOG);
			        }
			}, jsonRequestMap, 1);
		  if(isFinishing()){
				String localCookieStr = AppUtils
						.getLocalCookie(ServiceOrderDetailActivity.this);
			    if (!localCookieStr.equals("")){
			    	jsObjRequest.setSendCookie(localCookieStr);
			    }
		  }
		    MyApplication.getInstance().getRequestQueue().add(jsObjRequest);
	}
	/**
	 * Writes the user's money into MyApplication only while the activity is still alive and the
	 * value is non-null; otherwise nothing is stored.
	 */
	protected void setData(UserData data) {
		if (!isFinishing()&&data!=null&&data.getMoney()!=null) {
				MyApplication.getInstance().setCurrentMoney(data.getMoney());
				System.out.println("user.getMoney()--->"+data.getMoney());
		}
	}
	/**
	 * Fills the labels from the Intent; each label is skipped when its extra is null, leaving the
	 * layout's text in place.
	 */
	private void getIntentData(){
		id = getIntent().getStringExtra("id");
		String location = getIntent().getStringExtra("location");
		String days = getIntent().getStringExtra("days");
		money = getIntent().getStringExtra("money");
		summoney = getIntent().getStringExtra("summoney");
		dialogDetail = getIntent().getStringExtra("str");
		detail_id = getIntent().getIntExtra("detail_id",-1);
		if(location != null){
			locationTextView.setText(location);
		}
		if(money != null){
			moneyTextView.setText("需要付款 ￥" +money+"元");
		}
		if(days != null){
			daysTimeText.setText(days);
			// The day count is the number of comma-separated pieces, e.g. "3-1,3-2,3-5" gives 3
			// and "一共3天"; String.split drops trailing empty pieces, so "a,b," counts 2, and ""
			// counts 1.
			String[] strings = days.split(",");
			daysNumTextView.setText("一共"+strings.length+"天");
		}
		
		
		// The device label comes from the application's stored seq, not from the Intent.
		if(MyApplication.getInstance().getSeq() !=null){
			deviceTextView.setText(MyApplication.getInstance().getSeq());
		}
	}
	private void initData(){
		titleText.setText("预约订单");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		
		backBtn.setOnClickListener(this);
		commitBtn.setOnClickListener(this);
	}
	
	private void initview(){
		actionbarLayout = (RelativeLayout)findViewById(R.id.imifi_service_order_detail_action_bar);
		backBtn = (ImageButton)actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button)actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView)actionbarLayout.findViewById(R.id.imifi_title_str);
		locationTextView = (TextView)findViewById(R.id.imifi_service_order_detail_location);
		daysTimeText = (TextView)findViewById(R.id.imifi_service_order_detail_time);
		deviceTextView = (TextView)findViewById(R.id.imifi_service_order_detail_device);
		daysNumTextView = (TextView)findViewById(R.id.imifi_service_order_detail_days);
		moneyTextView = (TextView)findViewById(R.id.imifi_service_order_detail_money);
		commitBtn = (Button)findViewById(R.id.imifi_service_order_detail_commit);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Closes the screen after clearing the action bar references; overridePendingTransition is
	 * called after finish so the slide-out animation applies to this closing. The back button, the
	 * back key, a save with no payment and a successful payment all end here.
	 */
	private void myfinish(){
		actionbarLayout=null;
		backBtn=null;
		saveBtn=null;
		titleText=null;
		ServiceOrderDetailActivity.this.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	    System.gc();
	}
	
	@Override
	public void onClick(View v) {
		// The commit branch returns silently unless id, dialogDetail, money and the stored balance
		// are all non-null, so no dialog opens while any of them is missing.
		switch(v.getId()){
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_service_order_detail_commit:
			System.out.println("----------------------------------------");
			System.out.println("-----------------------------------------");
			System.out.println("id"+id);
			System.out.println("money"+money);
			System.out.println("Banalce()"+MyApplication.getInstance().getBanalce());
			System.out.println("detail_id"+detail_id);
			if(id == null || dialogDetail == null){
				return;
			}
			System.out.println("detail_id:"+detail_id);
			if(money == null || MyApplication.getInstance().getBanalce() == null){
				return;
			}
			// Example: detail_id 0 opens showAlertDialog_1 and then commitSavePreOrderByVolley; 5
			// opens showAlertDialog and then PaySelectedActivity; -1 matches neither branch.
			if(detail_id == 0){
				showAlertDialog_1();

			}else if(detail_id > 0){
				showAlertDialog();

			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// The back key does the same as the back button; returning true consumes the event so the
		// default handling in super does not also run.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			myfinish();
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/**
	 * Posts type, id and coin to the preorder endpoint. Only a 200 code reads the detail; other
	 * codes and JSON errors show "无法提交", network errors show a separate message, and a response
	 * without "code" only has its cookie saved.
	 */
	private void commitJONByVolley(String serviceId,int type,String payType) {
		String url = "https://www.service.example/app/savepreorder2";
		Map<String, String> jsonRequestMap = new HashMap<String, String>();
		jsonRequestMap.put("type",""+type);
        jsonRequestMap.put("id",serviceId);
        jsonRequestMap.put("coin",payType);
        jsonRequestMap.put("authorize_id",MyApplication.getInstance().getAuthorize_id());
		VolleyUtil jsObjRequest = new VolleyUtil(url,
	        new Response.Listener<JSONObject>() {
		        @Override
		        public void onResponse(JSONObject response) {
		        	 System.out.println("response="+response);
		        	 if(response!=null){
		        		 try {
							if(response.has("Cookie")){
								   AppUtils.setLocalCookie(ServiceOrderDetailActivity.this,
										   response.getString("Cookie"));
							   }
							if(response.has("code")){
								switch (response.getInt("code")) {
								case 200:
									
									// getJSONObject throws JSONException when "response" is
									// missing, which lands in the catch and shows the failure
									// toast.
									JSONObject   jsonObject1 = response.getJSONObject("response");
									
									// When "detail" is absent nothing further happens and the
									// activity stays open.
									if(jsonObject1.has("detail")){
										// a non-empty detail is the pay order string, an empty one means no payment is needed
										String text=jsonObject1.getString("detail");
										if(text!=null&&!text.trim().equals("")){
											pay(text);
										}else	if(text!=null&&text.trim().equals("")){
											MyToastInfo.ShowToast(ServiceOrderDetailActivity.this, "已成功预约");
											myfinish();
										}
									}
									break;
								default:
									MyToastInfo.ShowToast(ServiceOrderDetailActivity.this, "无法提交");
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							MyToastInfo.ShowToast(ServiceOrderDetailActivity.this, "无法提交");
						}
			        }
		        }
		    }, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	MyToastInfo.ShowToast(ServiceOrderDetailActivity.this, "网络或者服务器异常");
		        }
		}, jsonRequestMap, 1);
		// The stored cookie is attached only when it is non-empty.
		String localCookieStr = AppUtils
				.getLocalCookie(ServiceOrderDetailActivity.this);
		if (!localCookieStr.equals(""))
			jsObjRequest.setSendCookie(localCookieStr);
		MyApplication.getInstance().getRequestQueue().add(jsObjRequest);
	}
	/**
	 * Confirmation dialog showing dialogDetail; cancel only dismisses it, and the positive button
	 * dismisses it before starting the direct save, so nothing is sent without confirmation.
	 */
	private void showAlertDialog_1() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.show();
		TextView titleText = (TextView)dialog.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView)dialog.findViewById(R.id.dialog_all_message);
		titleText.setText("确认订单提示");
		messageText.setVisibility(View.VISIBLE);
		messageText.setText(dialogDetail);
		
		Button cancelBtn = (Button)dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button)dialog.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("取消");
		positiveBtn.setText("确定");
		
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
				commitSavePreOrderByVolley();

			}
		});
		
	}
	/**
	 * Sends id with empty type and coin. The reply is read in two levels: outer code 200 then the
	 * inner "response" code, where 200 shows a success toast, 404 shows the server's detail and
	 * other inner codes show nothing. An outer 500 shows the server message only when it is
	 * non-empty. The activity stays open in every case.
	 */
	private void commitSavePreOrderByVolley(){
		String url = "https://www.service.example/app/savepreorder2";
		Map<String, String> jsonRequestMap = new HashMap<String, String>();
		jsonRequestMap.put("id", id);
		jsonRequestMap.put("type", "");
		jsonRequestMap.put("coin","");
		jsonRequestMap.put("authorize_id",MyApplication.getInstance().getAuthorize_id());
		
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObject) {
				System.out.println("jsonObject"+jsonObject.toString());
				try {
					int code = jsonObject.getInt("code");
					if(code == 200){
						JSONObject response = jsonObject.getJSONObject("response");
						int response_code = response.getInt("code");
						if(response_code == 200){
							MyToastInfo.ShowToast(ServiceOrderDetailActivity.this, "预定成功");
						}else if(response_code == 404){
							MyToastInfo.ShowToast(ServiceOrderDetailActivity.this, response.getString("detail"));
							
						}
					}
					if(code == 500){

						if(jsonObject.has("message") && !jsonObject.getString("message").isEmpty()){
							MyToastInfo.ShowToast(ServiceOrderDetailActivity.this, jsonObject.getString("message"));
						}
					
					}
				} catch (JSONException e) {
					e.printStackTrace();
					MyToastInfo.ShowToast(ServiceOrderDetailActivity.this, "无法提交");
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {

			}
		}, jsonRequestMap, 1);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	/**
	 * Same dialog layout as showAlertDialog_1, but confirming opens PaySelectedActivity with type
	 * 3, the service id, money and an info label. It only does so when the user is logged in;
	 * otherwise a toast says they are not logged in.
	 */
	private void showAlertDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.show();
		TextView titleText = (TextView)dialog.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView)dialog.findViewById(R.id.dialog_all_message);
		titleText.setText("确认订单提示");
		messageText.setVisibility(View.VISIBLE);
		messageText.setText(dialogDetail);
		
		Button cancelBtn = (Button)dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button)dialog.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("取消");
		positiveBtn.setText("确定");
		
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
				if(MyApplication.getInstance().isLogin){
					Intent ii2 = new Intent(ServiceOrderDetailActivity.this, PaySelectedActivity.class);
					ii2.putExtra("type", 3);
					ii2.putExtra("serviceId",id);
					ii2.putExtra("money",money);
					ii2.putExtra("info","预定蓝鲸服务");
					startActivity(ii2);
					// This activity is not finished here, so it stays on the back stack under the
					// payment screen.
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}else{
					MyToastInfo.ShowToast(ServiceOrderDetailActivity.this, "您还没有登录");
				}
			}
		});
		
	}
	/**
	 * call alipay sdk pay. 调用SDK支付
	 * 
	 */
	private void pay(String text) {
		// The handler is passed in so the payment result returns to this activity as a message and
		// is handled in case 11.
		AliPayInstance  payInstance = AliPayInstance.getInstance();
		payInstance.pay(this, text, handler);

	}
	/**
	 * Created when the activity is constructed, so it runs on the main thread and may touch views.
	 * It returns early once the activity is finishing, so no dialog or toast is shown for a
	 * closing window.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(ServiceOrderDetailActivity.this == null || ServiceOrderDetailActivity.this.isFinishing()){
        		return;
        	}
            switch (msg.what) {
            case SHOW_DIALOG:
                // The progress dialog is created lazily on first use and then reused; show and
                // dismiss each check isShowing, so repeated messages do not double-show or dismiss
                // twice.
                if (pdialog == null) {
                    pdialog = new CustomProgressDialog(ServiceOrderDetailActivity.this);
                }
                if (pdialog != null && !pdialog.isShowing()) {
                    pdialog.show();
                }
                break;
            case DISMISS_DIALOG:
                if (pdialog != null && pdialog.isShowing()) {
                    pdialog.dismiss();
                }
                break;
            case INT_GET_INFO_FAILED:
                MyToastInfo.ShowToast(ServiceOrderDetailActivity.this, "无法获取数据");
                // Dismissal is queued as a further message rather than done inline, so it runs
                // after the toast in the message order.
                handler.sendEmptyMessage(DISMISS_DIALOG);
                break;
            case INT_TIME_OUT:
                MyToastInfo.ShowToast(ServiceOrderDetailActivity.this, "连接超时！");
                handler.sendEmptyMessage(DISMISS_DIALOG);
                break;
            // Alipay pay result
            case 11:{
                // PayResult parses the string in msg.obj. Only the success status closes the
                // activity; the pending and failed results just show a toast and leave the screen
                // open.
                PayResult payResult = new PayResult((String) msg.obj);
                String resultInfo = payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                // "9000" 代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(ServiceOrderDetailActivity.this, "支付成功,已预约", Toast.LENGTH_SHORT).show();
                    	ServiceOrderDetailActivity.this.myfinish();
                } else {
                    // "8000" 代表支付结果确认中
                    if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(ServiceOrderDetailActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他值判断为支付失败
                        Toast.makeText(ServiceOrderDetailActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                    }
                }
                break;
            }
            // Alipay check result
            case 12:{
                // msg.obj is shown as-is, concatenated into the toast text.
                Toast.makeText(ServiceOrderDetailActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                break;
            }
            default:
                break;
            }
        }
    };
}
