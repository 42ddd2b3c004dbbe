/*
 * Lets the user choose how high-speed data is managed on a mobile hotspot and submits that choice
 * as a POST request; it also shows the current balance and a price offer for the carrier. On start
 * it first looks up the carrier, taking it from the "COPS" extra or by sending an AT+COPS? query
 * over a raw socket to the gateway on a worker thread. It then fetches a price offer for that
 * carrier, and the handler writes the offer into the second radio button's label. A location
 * lookup runs alongside and records the country and city. The radio group sets `type`, and the
 * week, month and date-picker controls set `begin` and `end`. Commit runs LimitTask, which sends
 * the request; a reply whose inner code is 404 opens a third-party payment prompt. All UI updates
 * from callbacks and background threads go through `handler`, and `onLimitReply` restores the
 * progress dialog and the commit button.
 */
package net.taltania.imifi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.OrderInfo;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.TimeUtil;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FluxSettingActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Created lazily by the SHOW_DIALOG case of the handler and then reused, so every show and
	 * dismiss refers to one instance.
	 */
	private CustomProgressDialog pdialog = null;
	private RadioGroup appendGroup = null;
	
	private AMapLocationClientOption mapLocationClientOption = null;
	private AMapLocationClient aMapLocationClient = null;
	private TextView comeText = null;
	private TextView toText = null;
	
	private Button weekBtn = null;
	private Button monthBtn = null;
	
	private TextView moneyText = null;
	private Button commitBtn = null;
	private Button documentBtn = null;
	
	private RadioButton fluxPrice = null;
	
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	
	
	private LinearLayout local_operator = null;
	private TextView local = null;
	
	/**
	 * Chosen mode 0 to 3, mapped from the four radio buttons in addListener and sent as the "type"
	 * form field.
	 */
	private int type = 0;
	/**
	 * Period bounds in epoch milliseconds, set by the week and month buttons or the date picker;
	 * they are posted only when type is 3.
	 */
	private long begin = 0;
	private long end = 0;
	
	/**
	 * Tells the date-picker confirm step which bound to fill: 1 means begin and comeText, 2 means
	 * end and toText.
	 */
	private int dataType = 0;

	
	private String country = null;
	
	
	private Calendar cal = null;
	/**
	 * The pattern ends with a space, so formatted dates carry a trailing blank, both in the text
	 * views and before the appended time.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd ");

	private DatePicker picker = null;
	private AlertDialog dialog = null;
	private Display display = null;
	private WindowManager windowManager = null;
	
	
	/**
	 * Message codes for `handler`; these, plus LOCAL_CITY and the literal 9, are the cases its
	 * switch reacts to.
	 */
	private final int SHOW_DIALOG = 0x00;
	private final int DISMISS_DIALOG = 0x01;
	private final int INT_GET_INFO_FAILED = 0x02;
	private final int INT_SWITCH_ACTICITY = 0x03;
	private final int INT_TIME_OUT = 0x04;
	private final int INT_DATA = 0x05;
	
	private final int LOCAL_CITY = 0x06;
	
	private String local_city = null;
	
	/**
	 * Volatile because getOps sets it on a worker thread while onDestroy reads it on the main
	 * thread; closing it there stops a blocked read, which then ends in the caught IOException.
	 */
	private volatile Socket opsSocket = null;
	
	/**
	 * initview must run first because initdata and addListener dereference the views it looks up;
	 * initLocation then shows the progress dialog, which the location callback dismisses.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flux_setting_layout);
		initview();
		initdata();
		addListener();
		initLocation();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the location client in case no fix arrived; after a successful fix the listener
		// has already destroyed it.
		if (aMapLocationClient != null) {
			aMapLocationClient.onDestroy();
		}
		// Copied to a local so the null check and the close act on the same reference even if the
		// worker thread changes the field.
		Socket s = opsSocket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Starts a high-accuracy location request and shows the progress dialog; MyLocalListener later
	 * stores the country, posts the city and dismisses the dialog.
	 */
	private void initLocation(){
		
		mapLocationClientOption = new AMapLocationClientOption();
        //初始化定位  
        aMapLocationClient = new AMapLocationClient(FluxSettingActivity.this);
        
		//设置定位模式为高精度模式  
		mapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);  
		
		
		//设置定位参数  
		aMapLocationClient.setLocationOption(mapLocationClientOption); 
		
		
		// 设置定位监听  
		aMapLocationClient.setLocationListener(new MyLocalListener());
		
		aMapLocationClient.startLocation();
		
		Message message = new Message();
		message.what = SHOW_DIALOG;
		handler.sendMessage(message);
		
	}
	
	
	/**
	 * Maps the checked radio button to `type`; an id outside the four leaves the previous value.
	 */
	private void addListener(){
		appendGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==R.id.imifi_flux_setting_limit_btn){
					
					FluxSettingActivity.this.type = 0;
				}else if(checkedId==R.id.imifi_flux_setting_append_group1){
					
					FluxSettingActivity.this.type = 1;
				}else if(checkedId==R.id.imifi_flux_setting_append_group2){
					
					FluxSettingActivity.this.type = 2;
				}else if(checkedId==R.id.imifi_flux_setting_auto_append_btn){
					
					FluxSettingActivity.this.type = 3;
				}
				
			}
			
		});
	}
	
	/**
	 * Sets the title bar, routes clicks to onClick, fills both date fields with today and shows
	 * the balance; then a worker thread finds the carrier and requests its price.
	 */
	private void initdata(){
		
		titleText.setText("高速流量设置");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		
		commitBtn.setOnClickListener(this);
		
		documentBtn.setOnClickListener(this);
		
		weekBtn.setOnClickListener(this);
		monthBtn.setOnClickListener(this);
		
		comeText.setText(TimeUtil.formatDateL(new Date()));
		toText.setText(TimeUtil.formatDateL(new Date()));
		
		comeText.setOnClickListener(this);
		toText.setOnClickListener(this);
		
		// Runs before addListener installs the change listener, so no callback fires here and
		// `type` keeps its initial 0, which matches this button.
		appendGroup.check(R.id.imifi_flux_setting_limit_btn);
		
		moneyText.setText("当前账户余额：￥"+MyApplication.getInstance().getCurrentMoney());
		
		
		new Thread(new Runnable(){

			public void run() {
				// 运营商
				String cops = getIntent().getStringExtra("COPS");
				// A non-empty "COPS" extra skips the socket query. getOps returns null only when
				// no gateway IP is known; on a failed or unmatched query it returns an empty
				// string, which is still passed on.
				if(cops!=null&&cops.length()>0){
					payFluxSetting(cops);
					
					
	            }else{
	            	String ops = getOps();
	            	if(ops!=null){
	            		payFluxSetting(ops);
	            	}
	            }
	              
			}
			
		}).start();
		
	}
	 
	
	private void initview(){
		
		appendGroup = (RadioGroup) findViewById(R.id.imifi_flux_setting_append_group);
		comeText = (TextView) findViewById(R.id.imifi_flux_setting_come_time);
		toText = (TextView) findViewById(R.id.imifi_flux_setting_to_time);
		
		weekBtn =  (Button) findViewById(R.id.imifi_flux_setting_current_week_btn);
		monthBtn = (Button) findViewById(R.id.imifi_flux_setting_current_month_btn);
		
		moneyText = (TextView) findViewById(R.id.imifi_flux_setting_current_money_text);
		commitBtn = (Button) findViewById(R.id.imifi_flux_setting_commit_btn);
		fluxPrice = (RadioButton) findViewById(R.id.imifi_flux_setting_append_group1);
		documentBtn = (Button) findViewById(R.id.imifi_flux_setting_document_btn);
		
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_flux_setting_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		
		
	}

	/**
	 * Handles this activity's views and also the two date-dialog buttons, since
	 * showUserIconDialogView registers this activity as their listener.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_flux_setting_come_time:
			dataType =  1;
			showUserIconDialogView();
			break;
			
		case R.id.imifi_flux_setting_to_time:
			dataType = 2;
			showUserIconDialogView();
			break;
			
		case R.id.imifi_flux_setting_current_week_btn:
			
			// Setting DAY_OF_WEEK to SUNDAY with Sunday as the first day moves to the start of the
			// current week; the time of day is kept.
			cal = Calendar.getInstance(Locale.CHINA);
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            String weekBegin = sdf.format(cal.getTime()) + " 00:00:00";
            comeText.setText(sdf.format(cal.getTime()));
            cal = Calendar.getInstance(Locale.CHINA);
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            toText.setText(sdf.format(cal.getTime()));
            // The start bound comes from parsing the day plus " 00:00:00" with TimeUtil.getTime5,
            // while the end bound is Saturday at the current time of day read straight from the
            // Calendar.
            begin = TimeUtil.getTime5(weekBegin);
            end = cal.getTimeInMillis();
			break;
		case R.id.imifi_flux_setting_current_month_btn:
			
			// The first day of the current month is the start; the second Calendar moves to the
			// month's last day, for example day 30 in a 30-day month, keeping the current time of
			// day.
			cal = Calendar.getInstance(Locale.CHINA);
	        cal.set(Calendar.DAY_OF_MONTH, 1);
	        String monthBegin = sdf.format(cal.getTime()) + " 00:00:00";
	        comeText.setText(sdf.format(cal.getTime()));
	        cal = Calendar.getInstance(Locale.CHINA);
	        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
	        toText.setText(sdf.format(cal.getTime()));
	        begin = TimeUtil.getTime5(monthBegin);
	        end = cal.getTimeInMillis();
	        
			break;
		case R.id.imifi_flux_setting_commit_btn:
			// Types 0 and 1 send right away; type 2 first sets both bounds to now; type 3 sends
			// only if begin is not after end, otherwise it shows a toast and sends nothing.
			switch(type){
			case 0:
			case 1:
				new LimitTask().execute();
				break;
			case 2:
				begin = end = new Date().getTime();
				new LimitTask().execute();
				break;
			case 3:
				if(begin<=end){
					new LimitTask().execute();
				}else{
					MyToastInfo.ShowToast(FluxSettingActivity.this, "开始时间要早于结束时间");
				}
				break;
			}
			
			
			break;
		case R.id.imifi_flux_setting_document_btn:
			
			Intent intent = new Intent(FluxSettingActivity.this,ProtocalActivity.class);
			intent.putExtra("title", "高速流量设置说明");
			startActivity(intent);
			this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			
			break;
			
		case R.id.dialog_date_cancel:
			if(dialog!=null&&dialog.isShowing()){
				dialog.dismiss();
			}
			break;
		// Builds a "yyyy-MM-dd" string from the picker and stores it as begin or end according to
		// dataType.
		case R.id.dialog_date_positive:
			if(dialog!=null&&dialog.isShowing()){
				dialog.dismiss();
			}

			if(picker!=null){
				int year = picker.getYear();
				int month = picker.getMonth();
				int day = picker.getDayOfMonth();
				// DatePicker months are zero-based, so month 0 becomes 1 and is padded to "01";
				// day 5 is padded to "05".
				month += 1;
				System.out.println("y:"+year+" m:"+month+" d:"+day);
				String m = null;
				String d = null;
				if(month<10){
					m = "0"+month;
				}else{
					m = ""+month;
				}
				
				if(day<10){
					d = "0"+day;
				}else{
					d = ""+day;
				}
				String birthday = year+"-"+m+"-"+d;
				if(dataType==1){
					begin = TimeUtil.getTime6(birthday);
					comeText.setText(birthday);
				}else if(dataType==2){
					end = TimeUtil.getTime6(birthday);
					toText.setText(birthday);
				}
			}
					
			break;
		}
		
	}
	
	/**
	 * Drops the view references, finishes with the reverse slide animation and requests garbage
	 * collection; later callbacks must therefore null-check views such as commitBtn.
	 */
	private void myfinish(){
		appendGroup = null;
		comeText = null;
		toText = null;
		
		weekBtn = null;
		monthBtn = null;
		
		moneyText = null;
		commitBtn = null;
		documentBtn = null;
		
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		
		finish();
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
	
	/**
	 * Called from both request listeners to hide the progress dialog and restore the commit
	 * listener that LimitTask.onPreExecute removed.
	 */
	private void onLimitReply(){
		if(pdialog!=null&&pdialog.isShowing()){
			pdialog.dismiss();
		}
		if(commitBtn!=null){
			commitBtn.setOnClickListener(this);
		}
	}
	
	/**
	 * Back goes through myfinish so that the close animation matches the back button in the title
	 * bar.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){  
        boolean handled = false;  
        if (keyCode == KeyEvent.KEYCODE_BACK){  
        	myfinish();
            handled = true;  
        }else{  
                handled = super.onKeyDown(keyCode, event);  
        }  
        return handled;  
    }
	
	
		
	/**
	 * Posts authorize_id and type, plus begin and end for type 3, with the stored cookie if there
	 * is one; the result is handled in the listeners below on Volley's delivery thread.
	 */
	private void vipLimitJSONByVolley(){
		
		Map<String,String> form = new HashMap<String, String>();
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		form.put("type", ""+type);
		
		if(type==3){
			form.put("begin", ""+begin);
			form.put("end", ""+end);
		}
		
		System.out.println(form);
		VolleyUtil jsonRequest = new VolleyUtil("https://www.flux-portal.example/app/vipspeedlimit", new Response.Listener<JSONObject>(){

			
			
			public void onResponse(JSONObject response) {
				onLimitReply();
				System.out.println("response="+response);
				// The outer "code" is checked first, then the inner "response.code": 200 shows a
				// toast and closes the screen; 404 with a "detail" object opens the payment prompt
				// for that order's id and money.
				if(response!=null&&response.has("code")){
					try {
						// A "Cookie" field in the reply replaces the stored cookie, which the next
						// request then sends.
						if(response.has("Cookie")){
							String cookieStr = response.getString("Cookie");
							AppUtils.setLocalCookie(FluxSettingActivity.this, cookieStr);  //保存Cookie
						}
						int code = response.getInt("code");
						if(code==200){
							if(response.has("response")){
								JSONObject objects = response.getJSONObject("response");
								int assginCode = objects.getInt("code");
								if(assginCode==200){
									MyToastInfo.ShowToast(FluxSettingActivity.this, "修改成功");
									myfinish();
								}else{
									if(assginCode==404){
										if(objects.has("detail")){
											JSONObject object = objects.getJSONObject("detail");
											int id= object.getInt("id");
											String money = object.getString("money");
											OrderInfo orderInfo = new OrderInfo();
											orderInfo.setId(id);
											orderInfo.setMoney(money);
											showAlertDialog(orderInfo);
										}
									}
								}
							}
							
							
						}
						
					} catch (JSONException e) {
						// Any missing key or wrong type in the reply lands here and only hides the
						// dialog, with no message to the user.
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
					
				}else{
					
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}
			
			}
			
		}, new Response.ErrorListener(){

			public void onErrorResponse(VolleyError error) {
				
				onLimitReply();
				handler.sendEmptyMessage(INT_GET_INFO_FAILED);
			}
			
		},form,Request.Method.POST);
		
		// The stored cookie is compared with an empty string before use, so an empty stored value
		// sends no cookie.
		String localCookieStr = AppUtils.getLocalCookie(FluxSettingActivity.this);
		if(!localCookieStr.equals("")){
			jsonRequest.setSendCookie(localCookieStr);
		}
		System.out.println("localCookieStr-->"+localCookieStr);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		
		
		
	}
	
	/**
	 * The background step only queues a Volley request and returns at once, so the dialog and the
	 * button stay locked until a listener calls onLimitReply.
	 */
	class LimitTask extends AsyncTask<String,Void,String>{
		@Override
		protected void onPreExecute(){
			handler.sendEmptyMessage(SHOW_DIALOG);
			// Removing the click listener blocks a second submit while a request is in flight.
			commitBtn.setOnClickListener(null);
		}

		@Override
		protected String doInBackground(String... pr) {
			vipLimitJSONByVolley();
			return "";
		}
		
		@Override
		protected void onPostExecute(String data) {
			// the dialog and the button are restored by onLimitReply when the reply arrives
		}
			
	}
	
	/** 
     * 实现实位回调监听 
     */  
      private class MyLocalListener implements AMapLocationListener{   
		
        /**
         * On a fix this stores the country, destroys the client and posts the city as LOCAL_CITY;
         * on an error code it only stops the client. Either way the progress dialog is then
         * dismissed.
         */
        public void onLocationChanged(AMapLocation aMapLocation) {   
            if (aMapLocation != null) {   
                
                   
                    if (aMapLocation.getErrorCode() == 0) {   
                        //定位成功回调信息，设置相关消息   
                    	 System.out.println("定位成功");
                         System.out.println("城市:"+aMapLocation.getCity());
                         System.out.println("国家:"+aMapLocation.getCountry());
                         country = aMapLocation.getCountry();
                         aMapLocationClient.onDestroy();
                         
                         Message message =  new Message();
	        			
						message.what = LOCAL_CITY;
						message.obj = aMapLocation.getCity();
						handler.sendMessage(message);
                    }else {   
                    	aMapLocationClient.stopLocation();
                         //定位失败  
                         System.out.println("定位失败");
                         System.out.println("ErrorCode:"+aMapLocation.getErrorCode());
                         System.out.println("ErrorInfo:"+aMapLocation.getErrorInfo());
                    }   
                      
				Message message = new Message();
				message.what = DISMISS_DIALOG;
				handler.sendMessage(message);
                 
            }   
        }   
    } 
    
    
	/**
	 * Runs on the main thread; every message is dropped once the activity is finishing, so late
	 * replies do not touch a closing window.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			
			if(FluxSettingActivity.this==null||FluxSettingActivity.this.isFinishing()){
				return;
			}
			
			switch(msg.what){
			
			case SHOW_DIALOG:
				if(FluxSettingActivity.this==null||FluxSettingActivity.this.isFinishing()){
					return;
				}
				
				// The dialog is built here on first use and is only shown when not already
				// visible, so repeated SHOW_DIALOG messages do not stack dialogs.
				if(pdialog==null){
					pdialog = new CustomProgressDialog(FluxSettingActivity.this);
				}
				
				if(pdialog!=null&&!pdialog.isShowing()){
					pdialog.show();
				}
				
				break;
			case DISMISS_DIALOG:
				if(FluxSettingActivity.this==null||FluxSettingActivity.this.isFinishing()){
					return;
				}
				
				if(pdialog!=null&&pdialog.isShowing()){
					pdialog.dismiss();
				}
				
				break;
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(FluxSettingActivity.this, "无法获取数据");
				
				// Dismissal is posted as a separate message rather than done here, and it passes
				// through the same finishing check.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(FluxSettingActivity.this, "连接超时！");
				
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case LOCAL_CITY:
					
				String city = (String) msg.obj;
					if(city!=null){
						local_city = city;
					}
				
				break;
			// Price offer from payFluxSetting; the label changes only when both size and money
			// exist, so a message with an empty bundle leaves it as it is.
			case 9:
				Bundle b = msg.getData();
				String size = b.getString("size");
				String money = b.getString("money");
			
				if(size!=null&&money!=null){
					if(fluxPrice!=null){
						fluxPrice.setText("立即追加"+size+"M高速流量（"+money+"RMB）");
					}
				}
				
				break;
			}

		}
	};
	
	
	/**
	 * The dialog object is reused, but its content is set again after each show, so the picker is
	 * recreated and reset to today every time it opens.
	 */
	private void showUserIconDialogView() {
		if (dialog == null) {
			dialog = new AlertDialog.Builder(this,
					R.style.Dialog_Translucent_NoTitle).create();
		}
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_date_picker);
		Button cancelBtn = (Button) window
				.findViewById(R.id.dialog_date_cancel);
		Button positiveBtn = (Button) window
				.findViewById(R.id.dialog_date_positive);
		picker = (DatePicker) window.findViewById(R.id.dialog_date_picker);
		// Blocking descendant focus stops the picker's fields from taking focus and opening the
		// keyboard.
		picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);// 这样设置不让datapicker获取焦点
		Calendar calendar = Calendar.getInstance();
		picker.updateDate(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		cancelBtn.setOnClickListener(this);
		positiveBtn.setOnClickListener(this);
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle); // 添加动画

		if (windowManager == null) {
			windowManager = getWindowManager();
		}
		if (display == null) {
			display = windowManager.getDefaultDisplay(); // 为获取屏幕宽、高
		}
		android.view.WindowManager.LayoutParams p = dialog.getWindow()
				.getAttributes(); // 获取对话框当前的参数值
		// Makes the bottom-anchored dialog as wide as the screen; the Display is looked up once
		// and cached.
		p.width = display.getWidth(); // 宽度设置为屏幕宽度
		window.setAttributes(p); // 设置生效
	}
	
	/**
	 * Shown when the balance is too low; confirming opens PaymentActivity with the order id and
	 * the price, so the money string must parse as a double.
	 */
	private void showAlertDialog(final OrderInfo orderInfo){
		
		final Dialog dialog = new Dialog(FluxSettingActivity.this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
		titleText.setText("第三方支付提醒");
		
		messageText.setVisibility(View.VISIBLE);
		messageText.setText("您的账户余额不足，\r\n是否选择第三方支付？");
		
		Button cancelBtn =  (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
		
		cancelBtn.setText("取消");
		positiveBtn.setText("确定");
		cancelBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		positiveBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(FluxSettingActivity.this,PaymentActivity.class);
				intent.putExtra("id", orderInfo.getId());
				intent.putExtra("price", Double.parseDouble(orderInfo.getMoney()));
				intent.putExtra("type", "type");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
	
	
	/**
	 * Opens a socket to the gateway's AT port, sends AT+COPS? and reads until it finds an operator
	 * name, an OK or ERROR, or end of stream. It returns null with no gateway IP, and "" if
	 * nothing is found or I/O fails.
	 */
	private String getOps(){
		String cops = "";
		InputStream inputStream = null;
		OutputStream outputStream = null;
		Socket socket = null;
		byte[] b = new byte[1024];
		if (MyApplication.getInstance().gatewayIp == null){
			cops = null;
		}else{
			try {
				socket = new Socket(MyApplication.getInstance().gatewayIp, MyApplication
						.getInstance().atPort);
				// Published so onDestroy can close the socket and end a blocked read.
				opsSocket = socket;
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				// 写入数据
				String atCmd = "AT+COPS?\r\n";
				outputStream.write(atCmd.getBytes());
				outputStream.flush();
				int len;
				// 读取数据

				while ((len = inputStream.read(b)) != -1) {
					byte[] c = new byte[len];
					for (int i = 0; i < len; i++) {
						c[i] = b[i];
					}
					// Each read is turned into text on its own, with CRLF replaced by spaces; a
					// reply split across two reads is not joined.
					String str = new String(c).replace("\r\n", " ");

					if (str.contains("+COPS")) {
						String ste = "+COPS: ";
						// Example: `+COPS: 0,0,"NAME",7` is cut to `0,0,"NAME",7`, and the text
						// between `,"` and `",` gives NAME.
						int start = str.indexOf(ste) + ste.length();
						str = str.substring(start); // 截取+COPS字段

						int index1 = str.indexOf(",\"");
						int index2 = str.indexOf("\",");
						// Both markers must be found past position 0; otherwise the loop goes on
						// reading, unless this chunk holds OK or ERROR.
						if (index1 > 0 && index2 > 0) {
							cops = str.substring(index1 + 2, index2);
							System.out.println("cops:" + cops);
							break; // 退出while循环
						}
					}
					if (str.contains("OK") || str.contains("ERROR")) {
						break;
					}
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				// The streams are closed only after the socket opened, which is the point at which
				// both were obtained.
				if(socket!=null){
					try {
						inputStream.close();
						outputStream.close();
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return cops;
	}
	
	
	/**
	 * Requests the price offer for the given carrier and passes size and money to the handler as
	 * message 9; errors and malformed replies change nothing.
	 */
	private void payFluxSetting(String ops){
		String encodedOps;
		try {
			// The carrier name is URL-encoded because it comes from a modem reply or an extra and
			// may contain spaces or other symbols.
			encodedOps = URLEncoder.encode(ops, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedOps = ops;
		}
		String url = "https://www.flux-portal.example/ops100mvip?ops="+encodedOps+"&authorize_id="+MyApplication.getInstance().getAuthorize_id();
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>(){

			public void onResponse(JSONObject response) {
				try {
					if(response!=null&&response.has("code")){
						
						int code = response.getInt("code");
						if(code==200){
							JSONObject jsonObject = response.getJSONObject("response");
							String money = jsonObject.getString("money");
							String size = jsonObject.getString("size");
							
							// The first message carries size and money in its bundle; the empty
							// message 9 sent after it has no data, so the handler skips the label
							// update for it.
							Message msg = handler.obtainMessage();
							Bundle b = new Bundle();
							b.putString("size", size);
							b.putString("money", money);
							msg.what = 9;
							msg.setData(b);
							msg.sendToTarget();
							
							handler.sendEmptyMessage(9);
						}
						
					}
				} catch (JSONException e) {
				}
				
			
			}
			
		}, new Response.ErrorListener(){

			public void onErrorResponse(VolleyError error) {
				
			}
			
		},null,Request.Method.GET);
		
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	
}
