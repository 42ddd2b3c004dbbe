/*
 * Lets the user edit one profile field (phone, ID/passport, address or password) and submit it to
 * the server; the field is chosen by the "title" int extra. onCreate reads the extras and binds
 * the views, then initData sets the title, hint and input limits for that field. Pressing save
 * checks the text, writes it into the UserInfo (or the password field) and starts CommitTask,
 * which queues a Volley form request. The request's callbacks either finish the activity on code
 * 200 or post DISMISS_DIALOG, which hides the progress dialog and re-enables save.
 */
package net.taltania.imifi.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.UserInfo;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MD5Util;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HandlerLeak is suppressed because handler is a non-static inner Handler that holds a reference
 * to the activity.
 */
@SuppressLint("HandlerLeak")
public class InfoSaveActivity extends BaseActivity implements View.OnClickListener{

	private RelativeLayout actionbarLayout = null;
	
	private CustomProgressDialog pdialog = null;
	
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private EditText infoEdit= null;
	
	private ImageButton deleteBtn = null;
	
	/**
	 * Field selector from the "title" extra: 1 phone, 2 ID/passport, 3 address, 4 password. Any
	 * other value leaves the title unset and makes save do nothing.
	 */
	private int type = 0;
	
	/**
	 * Profile passed in the "userinfo" extra. onClick writes the edited value into it and
	 * commitUserInfoJSONByVolley reads that value back out. Save does nothing while it is null.
	 */
	private UserInfo user = null;
	
	/**
	 * Used only for type 4; holds the new password between the check in onClick and the form built
	 * in commitUserInfoJSONByVolley.
	 */
	private String password = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_save_layout);
		type = getIntent().getIntExtra("title", 0);
		user = getIntent().getParcelableExtra("userinfo");
		initview();
		initData();
		addListner();
	}
	
	private void addListner(){
		infoEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The delete button shows only when the text has a non-whitespace character; for
				// example "  " keeps it invisible.
				String info = infoEdit.getText().toString();
				if(info != null && info.trim().length() > 0){
					deleteBtn.setVisibility(View.VISIBLE);
				}else{
					deleteBtn.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	
	private void initData(){
		// The current value goes into the hint, not the text, so the field starts empty and save
		// needs newly typed input.
		if(type == 1){
			titleText.setText("手机号");
			infoEdit.setHint(user.getContact());
			infoEdit.setSelection(0);
			// The length filter caps phone input at 11 characters; type 2 uses 18 instead.
			InputFilter[] filters = {new InputFilter.LengthFilter(11)};
			infoEdit.setFilters(filters);
			infoEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		}else if(type == 2){
			titleText.setText("身份证/护照");
			infoEdit.setHint(user.getSelfCode());
			infoEdit.setSelection(0);
			InputFilter[] filters = {new InputFilter.LengthFilter(18)};
			infoEdit.setFilters(filters);
		}else if(type == 3){
			titleText.setText("详细地址");
			infoEdit.setHint(user.getAddr());
			infoEdit.setSelection(0);
			titleText.setMaxLines(3);
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			titleText.setInputType(InputType.TYPE_CLASS_TEXT);
		}else if(type == 4){
			titleText.setText("修改密码");
			infoEdit.setText("");
			String info = "输入6-20位的新密码";
			infoEdit.setHint(info);
			infoEdit.setSelection(0);
			titleText.setMaxLines(1);
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			titleText.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		saveBtn.setText("保存");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);
		// The save listener set here is removed by CommitTask.onPreExecute and restored by
		// DISMISS_DIALOG.
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	
	}
	
	private void initview( ){
		infoEdit = (EditText) findViewById(R.id.imifi_info_save_edit);
		deleteBtn = (ImageButton) findViewById(R.id.imifi_info_save_dete);
		
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_info_save_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
	}

	@Override
	protected void onDestroy() {
		// On success onResponse finishes without posting DISMISS_DIALOG, so a dialog still showing
		// is closed here.
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		super.onDestroy();
	}
	
	 /**
	 * 结束当前的activity
	 */
	private void myfinish(){
		// View fields are nulled before finish(); a DISMISS_DIALOG that arrives later is skipped,
		// because the handler first checks isFinishing.
		infoEdit = null;
		deleteBtn = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.title_right_btn:
			if(user != null){
				// Each type rejects empty or whitespace-only text with a toast before changing
				// anything, so only non-blank input reaches CommitTask.
				String info = infoEdit.getText().toString();
				if(type == 1){
					if( info == null || info.trim().equals("")){
						MyToastInfo.ShowToast(InfoSaveActivity.this, "请输入新的手机号");
						return;
					}else{
						user.setContact(info);
						new CommitTask().execute();
					}
				}else if(type == 2){
					if(info == null || info.trim().equals("")){
						MyToastInfo.ShowToast(InfoSaveActivity.this, "请输入新的省份证号");
						return;
					}else{
						user.setSelfCode(info);
						new CommitTask().execute();
					}
				}else if(type == 3){
					if(info == null || info.trim().equals("")){
						MyToastInfo.ShowToast(InfoSaveActivity.this, "请输入新的地址");
						return;
					}else{
						user.setAddr(info);
						new CommitTask().execute();
					}
				}else if(type == 4){
					if(info == null || info.trim().equals("")){
						MyToastInfo.ShowToast(InfoSaveActivity.this, "请输入新的密码");
						return;
					}else{
						password = info;
						// The password must be 6 to 20 letters, digits or underscores: "abc12" (5
						// chars) and "abc-123" fail, while "abc_123" passes. Unlike the other
						// types, user is left unchanged.
						if(!password.matches("^[a-z0-9A-Z_]{6,20}$")){
							MyToastInfo.ShowToast(InfoSaveActivity.this, "密码格式错误");
						}else{
							new CommitTask().execute();
						}
					}
				}
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through myfinish like the back button, and returning true keeps the
		// base class from also handling it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
		return true;   
	    } else {  
	        return super.onKeyDown(keyCode, event);
	 }
	
	}
	
	/**
	 * 此函数用于向服务器发送要修改的用户信息
	 * @param userinfo
	 */
	private void commitUserInfoJSONByVolley( UserInfo userinfo) {
		
		// The form always carries authorize_id and userId, plus one field chosen by type. A null
		// field is sent as an empty string, and the password is sent as the output of MD5Util.Md5.
		Map<String,String> form = new HashMap<String, String>();
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		form.put("userId",""+ userinfo.getId());
		if(type == 4){
			form.put("pwd", MD5Util.Md5(password));
		}else if(type == 3){
			if(userinfo.getAddr() != null ){
				form.put("addr", userinfo.getAddr());
			}else{
				form.put("addr", "");
			}
		}else if(type == 2){
			if(userinfo.getSelfCode() != null ){
				form.put("selfCode", userinfo.getSelfCode());
			}else{
				form.put("selfCode", "");
			}
		}else if(type == 1){
			if(userinfo.getContact() != null ){
				form.put("phone", userinfo.getContact());
			}else{
				form.put("phone", "");
			}
		}
		
        VolleyUtil jsonRequest =new VolleyUtil("https://service.example/app/appuserupd",
        		new Response.Listener<JSONObject>() {
	                @Override
	                public void onResponse(JSONObject response) {
	                	 
	                	 // A reply needs a "code" key. Any "Cookie" in it is stored before the
	                	 // code is checked, so it is saved even when the update fails. Only code
	                	 // 200 finishes the activity; any other code, a missing code or a parse
	                	 // error posts DISMISS_DIALOG so the user can retry.
	                	 if(response != null && response.has("code")){
	                		 try {
	                			 if(response.has("Cookie")){
	                				String cookie = response.getString("Cookie") ;
	                				AppUtils.setLocalCookie(InfoSaveActivity.this, cookie);
	                			 }
								if(response.getInt("code") == 200){
									MyToastInfo.ShowToast(InfoSaveActivity.this, "修改成功");
									myfinish();
								}else{
									handler.sendEmptyMessage( DISMISS_DIALOG);	
								}
							} catch (JSONException e) {
								handler.sendEmptyMessage( DISMISS_DIALOG);
							}
	                	 }else{
	                		 handler.sendEmptyMessage( DISMISS_DIALOG);
	                	 }
	                }
		},new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				// A network error shows a failure toast and restores the dialog and save button
				// through the handler.
				MyToastInfo.ShowToast(InfoSaveActivity.this, "修改失败");
				handler.sendEmptyMessage( DISMISS_DIALOG);
			}
		},form, 1);
        
        // The stored cookie is attached to the request only when it is not empty.
        String localCookieStr = AppUtils.getLocalCookie(InfoSaveActivity.this);
		if( !localCookieStr.equals("")){
			jsonRequest.setSendCookie(localCookieStr);
		}
		
        // Adding to the queue returns at once; the outcome arrives later through the listeners
        // above.
        MyApplication.getInstance().getRequestQueue().add(jsonRequest);  
	}


	@Override
	protected void onResume() {
		super.onResume();
		// user is reloaded from the intent extra on every resume, including the first one after
		// onCreate.
		user = getIntent().getParcelableExtra("userinfo");
	}
	
	/**
	 * Message codes for handler. DISMISS_DIALOG both hides the dialog and re-attaches the save
	 * listener.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;
	private final int INT_DATA = 5;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Messages that arrive after the activity starts finishing are dropped, so views
			// nulled by myfinish are not touched.
			if (InfoSaveActivity.this != null && !InfoSaveActivity.this.isFinishing()) {
				switch (msg.what) {
				case SHOW_DIALOG:
					if (InfoSaveActivity.this != null && !InfoSaveActivity.this.isFinishing()) {
						if (pdialog == null) {
							pdialog = new CustomProgressDialog(InfoSaveActivity.this);
						}
						if (pdialog != null && !pdialog.isShowing()) {
							pdialog.show();
						}
					}
					break;
				case DISMISS_DIALOG:
					if (InfoSaveActivity.this != null && !InfoSaveActivity.this.isFinishing()) {
						if (pdialog != null && pdialog.isShowing()) {
							pdialog.dismiss();
						}
						// Re-attaching the listener undoes the removal in onPreExecute, so another
						// save can be attempted.
						saveBtn.setOnClickListener(InfoSaveActivity.this);
					}
					break;
				case INT_DATA:
					break;
				// The timeout and failure codes show a toast, then chain into DISMISS_DIALOG to
				// restore the UI.
				case INT_TIME_OUT:
					MyToastInfo.ShowToast(InfoSaveActivity.this, "连接超时！");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(InfoSaveActivity.this,"无法获取数据");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				}
			}
		}

	};
		
	/**
	 * onPreExecute detaches the save listener and shows the dialog before the request starts, so a
	 * second tap cannot start a parallel commit.
	 */
	class CommitTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			saveBtn.setOnClickListener(null);
			handler.sendEmptyMessage(SHOW_DIALOG );
		}

		@Override
		protected String doInBackground(String... params) {
			
			commitUserInfoJSONByVolley(user);
			
			// The result is unused; completion is signalled by the Volley callbacks, not by
			// onPostExecute.
			return "";
		}

		@Override
		protected void onPostExecute(String data) {
			// the dialog and save button are restored when the reply arrives
		}
		
	}
	
	
	
}
