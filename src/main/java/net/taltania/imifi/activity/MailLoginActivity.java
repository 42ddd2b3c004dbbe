/*
 * Email-and-password login screen: it fills the fields from saved credentials, checks the input
 * locally, then sends a Volley request whose JSON reply decides whether the user is marked as
 * logged in. All clicks, from the action bar and from the body buttons, go through the single
 * onClick switch, which also opens registration, password reset or phone login. A Handler owned by
 * the activity shows and hides one shared progress dialog on SHOW_DIALOG and DISMISS_DIALOG
 * messages, so the request start and each reply path only post messages. Leaving the screen by the
 * back key, the back button, phone login or a successful login always goes through myfinish.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.UserData;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MD5Util;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.ReadFile;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MailLoginActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Created lazily by the handler on the first SHOW_DIALOG message and reused after that;
	 * onDestroy dismisses it if it is still showing.
	 */
	private CustomProgressDialog pdialog = null;
	
	/** 登录的邮箱地址 **/
	private EditText accountEdit = null;
	
	/** 登录的密码地址 **/
	private EditText pwdEdit = null;
	
	/** 选择国际区号 **/
	private TextView zoneText= null;
	
	/** 自动登录Box **/
	private CheckBox rememberCheckBox = null;
	
	/** 忘记密码 **/
	private Button forgetPwdBtn = null;
	
	/** 是否是手机标志 **/
	private boolean isPhone = true;
	
	/** 标题栏 **/
	private RelativeLayout actionbarLayout = null; 
	
	/** 后退按钮 **/
	private ImageButton backBtn = null;
	
	/** 注册按钮 **/
	private Button saveBtn = null;
	
	/** 标题文本 **/
	private TextView titleText = null;
	
	/** 是否保存登录信息 **/
	private boolean ischecked = true;
	
	/** 登录按钮 **/
	private Button loginBtn = null;
	
	/** 手机登录切换按钮 **/
	private Button phoneLoginBtn = null;
	
	/**
	 * Message codes for the handler; the two must stay distinct because handleMessage switches on
	 * them.
	 */
	private final int SHOW_DIALOG=0;
	
	private final int DISMISS_DIALOG=1;
	
	// ===============================================================
	// Lifecycle Methods
	// ===============================================================
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.activity_maillogin_layout);
		
		// initview must run first, because initdata and addListener dereference the views it looks
		// up.
		initview();
		
		initdata();
		
		addListener();
		
	}
	
	private void initdata(){
		
		titleText.setText("登 录");
		
		saveBtn.setText("注册");
		
		// Starts checked, matching the ischecked default, so credentials are remembered unless the
		// user unticks the box.
		rememberCheckBox.setChecked(true);
		
		backBtn.setVisibility(View.VISIBLE);
		
		saveBtn.setVisibility(View.VISIBLE);
		
		backBtn.setOnClickListener(this);

		loginBtn.setOnClickListener(this);
		
		forgetPwdBtn.setOnClickListener(this);
		
		saveBtn.setOnClickListener(this);
		
		// Key 2 is the same key the success callback writes to, so a remembered account shows up
		// here next time; a null result leaves the field empty.
		String account = AppUtils.getUserAccount(this, 2);
		
		String pwd = AppUtils.getUserPwd(this, 2);
		
		phoneLoginBtn.setOnClickListener(this);
		
		if(account != null){
			accountEdit .setText(account); 
		}
		
		if(pwd != null){
			pwdEdit.setText(pwd);
		}
	} 
	
	private void initview(){
		
		accountEdit = (EditText) findViewById(R.id.imifi_maillogin_account_edit);
		pwdEdit = (EditText) findViewById(R.id.imifi_maillogin_pwd_edit);
		zoneText = (TextView) findViewById(R.id.imifi_maillogin_my_zone);
		rememberCheckBox = (CheckBox) findViewById(R.id.imifi_auto_maillogin_btn);
		forgetPwdBtn = (Button) findViewById(R.id.imifi_maillogin_forget_pwd_btn);
		loginBtn = (Button) findViewById(R.id.imifi_maillogin_btn);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_maillogin_action_bar);
		// These three views are searched inside the action bar layout, so actionbarLayout must be
		// found before them.
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		phoneLoginBtn = (Button) findViewById(R.id.imifi_maillogin_phone_login);
		
	}
	/**
	 * 添加监听事件
	 */
	private void addListener(){
		
		// Copies the box state into ischecked, which the success callback reads later to decide
		// whether to keep the credentials.
		rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					ischecked = true;
				}else{
					ischecked = false;
				}
			}
		});
		
	}
	// ===============================================================
	// implements or overrides
	// ===============================================================
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.title_right_btn:
			Intent ii = new Intent(this,RegisterActivity.class);
			startActivity(ii);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imifi_maillogin_phone_login:
			Intent ii3 = new Intent(this,PhoneLoginActivity.class);
			startActivity(ii3);
			// The current screen closes after starting phone login, so going back does not return
			// here.
			myfinish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imifi_maillogin_account_dete:
			accountEdit.setText("");
			break;
		case R.id.imifi_maillogin_forget_pwd_btn:
			Intent ii2 = new Intent(this,ResetPwdActivity.class);
			startActivity(ii2);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imifi_maillogin_btn:
			// Both fields are null after myfinish, so a click that arrives then is ignored.
			if(accountEdit != null && pwdEdit != null){
				String account = accountEdit.getText().toString();
				String pwd = pwdEdit.getText().toString();
				if(loginCheckInfo(account,pwd)){
					loginJSONByVolley(account.trim(),pwd.trim());
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Drops the view references before finish() and asks for a GC; after this, the null check in
	 * onClick and the isFinishing check in the handler stop further work.
	 */
	private void myfinish(){
		accountEdit = null;
		pwdEdit = null;
		zoneText = null;
		rememberCheckBox = null;
		forgetPwdBtn = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		loginBtn = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed (returns true) so the exit uses myfinish and its slide-out
		// animation instead of the default.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			myfinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * 登录的JSON请求
	 * 登录成功后关闭页面，失败有提示
	 */
	private void loginJSONByVolley(final String account,final String pwd){
		handler.sendEmptyMessage(SHOW_DIALOG);
		// The password is sent after passing through MD5Util.Md5, not as typed.
		String url = "https://www.wifi-portal.example/emaillogin?&email="+account+"&passwd="+MD5Util.Md5(pwd);
		VolleyUtil jsonRequest = new VolleyUtil(
			url,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// The dialog is dismissed before any parsing, so every reply path hides it,
					// including a reply with no code field.
					handler.sendEmptyMessage(DISMISS_DIALOG);
					if(response != null && response.has("code")  ){
						try {
							// The cookie is stored whenever it is present, even when code is not
							// 200.
							if(response.has("Cookie")){
								AppUtils.setLocalCookie(MailLoginActivity.this, response.getString("Cookie"));
							}
							if(response.getInt("code") == 200){
								JSONObject userResponse = response.getJSONObject("response");
								if(userResponse != null){
									// Success needs code 200, a response object and a bean parsed
									// from it; if parsing yields null, nothing is stored and the
									// screen stays open with no toast.
									UserData user = JsonUtil.createJsonBean(userResponse.toString(), UserData.class); 
									if(user  != null){
										ReadFile.putStr("userdate", userResponse.toString());
										AppUtils.setLoginStatus(MailLoginActivity.this, true);
										MyApplication.getInstance().isLogin = true;
										MyApplication.ownsn = user.getSeq();
										// With remember unchecked, key 2 is overwritten with empty
										// strings, so initdata fills in blanks (non-null) next
										// time, and the login mode is left unchanged.
										if(ischecked){
											AppUtils.setUserAccount(MailLoginActivity.this, 2, account, pwd);
											AppUtils.setLoginMode(MailLoginActivity.this, 2);
										}else{
											AppUtils.setUserAccount(MailLoginActivity.this, 2, "", "");
										}
										MyToastInfo.ShowToast(MailLoginActivity.this, "登录成功");
										myfinish();
									}
								}
							}else{
								MyToastInfo.ShowToast(MailLoginActivity.this, "用户名不存在或是密码错误");
								// This second dismiss is harmless because the handler only
								// dismisses a dialog that is showing.
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}
						} catch (JSONException e) {
							MyToastInfo.ShowToast(MailLoginActivity.this, "登录失败");
						}
					}
				}
			}, 
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					MyToastInfo.ShowToast(MailLoginActivity.this, "网络异常，请连接网络");
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}
			},
			null,
			0
		);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	/**
	 * 首先检测是否为空
	 * 然后检测邮箱格式和密码格式
	 * return true 格式正确
	 * return false 格式错误
	 */
	private boolean loginCheckInfo(final String account,final String pwd){
		boolean isOk  = true;
		
		// The blank check uses trimmed text, so "   " counts as empty.
		if(account == null || pwd == null || account.trim().equals("") || pwd.trim().equals("")){
			isOk = false;
			MyToastInfo.ShowToast(MailLoginActivity.this, "账号或者密码不能为空");
		}else if(!account.matches("^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")){
			isOk = false;
			MyToastInfo.ShowToast(MailLoginActivity.this, "账号格式不对，请输入正确的邮箱");
		}else if(!pwd.matches("^[a-z0-9A-Z_]{6,20}$")){
			isOk = false;
			MyToastInfo.ShowToast(MailLoginActivity.this, "密码格式错误");
		}else{
			if(account.matches("^0?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$")){
				isPhone = true;
			}
			if(account.matches("^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")){
				isPhone = false;
			}
		}
		return isOk;
		
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog's window from outliving the activity, since the handler
		// ignores DISMISS_DIALOG once the activity is finishing.
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Created as a field, so it binds to the looper of the thread that builds the activity, and
	 * dialog show and dismiss run there whoever posts the message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once the activity is finishing, messages are dropped, so no dialog is created or
			// shown after myfinish.
			if (MailLoginActivity.this !=null && !MailLoginActivity.this.isFinishing()) {
				switch (msg.what) {
				case SHOW_DIALOG:
					if (MailLoginActivity.this !=null && !MailLoginActivity.this.isFinishing()) {
						// The dialog is built once and kept in pdialog; the isShowing check stops
						// repeated SHOW_DIALOG messages from showing it again.
						if (pdialog == null) {
							pdialog = new CustomProgressDialog(MailLoginActivity.this);
						} 
						if (pdialog != null && !pdialog.isShowing()) {
							pdialog.show();
						} 	
					}
					break;
				case DISMISS_DIALOG:
					if (MailLoginActivity.this !=null && !MailLoginActivity.this.isFinishing()) {
						if (pdialog != null && pdialog.isShowing()) {
							pdialog.dismiss();
						}
					}
					break;
				default:
					break;
				}
			}
		}
	};
}
