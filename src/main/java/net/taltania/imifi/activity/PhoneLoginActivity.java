/*
 * Shows a phone-login form prefilled with the stored credentials for login slot 1, checks the
 * input, then sends a login GET request through Volley carrying the account and an MD5 digest of
 * the password. The handler owns a shared progress dialog: the request posts SHOW_DIALOG before it
 * is queued, and every response or error posts DISMISS_DIALOG. On code 200 with a parsable user
 * object, it stores the raw JSON, marks the app logged in, saves or blanks the credentials
 * according to the checkbox, and finishes with RESULT_OK. The back button, the back key and
 * switching to mail login all finish with RESULT_CANCELED.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.net.Uri;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class PhoneLoginActivity extends BaseActivity implements View.OnClickListener{


	/**
	 * Created lazily by the handler on the first SHOW_DIALOG and reused afterwards; onDestroy
	 * dismisses it if it is still showing.
	 */
	private CustomProgressDialog pdialog = null;
	private EditText accountEdit = null;
	private EditText pwdEdit = null;
	private EditText preEdit = null;
	private TextView zoneText = null;
	private CheckBox rememberCheckBox = null;
	private Button forgetPwdBtn = null;
	@SuppressWarnings("unused")
	private boolean isPhone = true;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button mailLoginBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	/**
	 * Mirrors the remember checkbox and starts true to match the default set in initdata; the
	 * success callback reads it to decide whether to keep the credentials.
	 */
	private boolean ischecked = true;
	private Button loginBtn = null;
	private final int SHOW_DIALOG = 0x00;
	private final int DISMISS_DIALOG = 0x01;

	/**
	 * Holds the caller's "intent" int extra, 0 if absent, and is returned unchanged under the key
	 * "extra" after a successful login.
	 */
	private int extra = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phonelogin_layout);
		Intent intent = getIntent();
		extra = intent.getIntExtra("intent", 0);
		System.out.println("intent:"+extra);
		// initview must run first, because initdata and addListener dereference the views it looks
		// up.
		initview();
		initdata();
		addListener();
	}

	private void initdata() {
		titleText.setText("登 录");
		saveBtn.setText("注册");
		rememberCheckBox.setChecked(true);//默认是记住密码
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		forgetPwdBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		
		// Slot 1 is the same slot the success callback writes to, so remembered credentials
		// reappear on the next visit.
		String account = AppUtils.getUserAccount(this,1);
		mailLoginBtn.setOnClickListener(this);
		String pwd = AppUtils.getUserPwd(this,1);
		// A null stored value leaves the field empty.
		if(account!=null)
		accountEdit.setText(account);
		if (pwd!=null) {
			pwdEdit.setText(pwd);
		}
	}

	private void initview() {
		accountEdit = (EditText) findViewById(R.id.imifi_phonelogin_account_edit);
		pwdEdit = (EditText) findViewById(R.id.imifi_phonelogin_pwd_edit);
		zoneText = (TextView) findViewById(R.id.imifi_phonelogin_my_zone);
		rememberCheckBox = (CheckBox) findViewById(R.id.imifi_auto_phonelogin_btn);
		forgetPwdBtn = (Button) findViewById(R.id.imifi_phonelogin_forget_pwd_btn);
		loginBtn = (Button) findViewById(R.id.imifi_phonelogin_btn);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_phonelogin_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		mailLoginBtn = (Button) findViewById(R.id.imifi_phonelogin_mail_login);
	}

	private void addListener() {
		rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					ischecked = true;
				}else{
					ischecked = false;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:// 返回按钮
			myfinish(0);
			break;
		case R.id.title_right_btn://注册
			Intent registerIntent = new Intent(PhoneLoginActivity.this,RegisterActivity.class);
			startActivity(registerIntent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
			
		case R.id.imifi_phonelogin_mail_login://跳转到邮箱登录页面
			Intent mailLoginIntent = new Intent(PhoneLoginActivity.this,MailLoginActivity.class);
			startActivity(mailLoginIntent);
			myfinish(0);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imifi_phonelogin_forget_pwd_btn://忘记密码
			Intent resetPwdIntent = new Intent(PhoneLoginActivity.this,ResetPwdActivity.class);
			startActivity(resetPwdIntent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imifi_phonelogin_btn://登录按钮
			// myfinish nulls these fields, so this guard stops a click that arrives during
			// finishing from throwing.
			if (accountEdit==null||pwdEdit==null) {
				break;
			}
			String account = accountEdit.getText().toString();
			String pwd = pwdEdit.getText().toString();
			// Validation sees the raw text, but the request gets trimmed values; the password
			// pattern already rejects spaces, so trimming only changes the account.
			if(loginCheckInfo(account,pwd)){
				loginJSONByVolley(account.trim(),pwd.trim());
			}
			break;
		}
	}

	/**
	 * 方法结束activity
	 */
	private void myfinish(int reason) {
		// References are dropped before finish so the views are not kept reachable through this
		// activity.
		accountEdit = null;
		pwdEdit = null;
		zoneText =null;
		rememberCheckBox = null;
		forgetPwdBtn = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		loginBtn = null;
		
		Intent intent = new Intent();
		// Reason 1 returns RESULT_OK with the extra, and reason 0 returns RESULT_CANCELED; any
		// other value sets no result.
		if(reason == 1){//登录之后
			intent.putExtra("extra", extra);
			PhoneLoginActivity.this.setResult(RESULT_OK, intent);
		}else if(reason == 0){
			PhoneLoginActivity.this.setResult(RESULT_CANCELED, intent);
		}
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	/**
	 * 当key按下后会调用这个方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 如果是返回键,结束当前页面
		boolean value = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish(0);
			value = true;
		} else {
			value = super.onKeyDown(keyCode, event);
		}

		return value;
	}

	/**
	 * 用户登录，使用volley框架
	 * @param account 用户名
	 * @param pwd 用户密码
	 */
	private void loginJSONByVolley(String account, String pwd) {
		// The dialog is requested before the request is queued; the callbacks below are the only
		// places it is dismissed.
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> params = new HashMap<String, String>();

		params.put("name", account);
		params.put("passwd", MD5Util.Md5(pwd));
		
		// The account is URI-encoded in the query string, and the password travels only as its
		// MD5Util digest.
		String url = "https://www.shop.example/login?&name=" + Uri.encode(account) + "&passwd=" + MD5Util.Md5(pwd);

		VolleyUtil jsonRequest = new VolleyUtil(url,

		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				System.out.println("response="+response);
				// Dismissing first means the dialog closes on every response, including ones
				// without a "code" key, which are otherwise ignored.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				
				if (response == null) {
					return;
				}
				if (response!=null&&response.has("code")) {
					try {
						//获取Cookie
						if(response.has("Cookie")){
							AppUtils.setLocalCookie(PhoneLoginActivity.this, response.getString("Cookie"));
						}
						
						// Success needs code 200, a "response" object and a non-null UserData; if
						// parsing yields null, the activity stays open with no toast.
						if (response.getInt("code")==200) {//登录成功
							JSONObject loginResponse = response.getJSONObject("response");
							if (loginResponse!=null) {
								UserData userData = JsonUtil.createJsonBean(loginResponse.toString(), UserData.class);
								if(userData!=null){
									ReadFile.putStr("userdate", loginResponse.toString());
									AppUtils.setLoginStatus(PhoneLoginActivity.this, true);
									MyApplication.getInstance().isLogin = true;
									MyApplication.ownsn = userData.getSeq();
									// When remembering is on, the plain account and password go to
									// slot 1 along with login mode 1; otherwise blank strings
									// overwrite slot 1.
									if(ischecked){
										AppUtils.setUserAccount(PhoneLoginActivity.this,1, account, pwd);
										AppUtils.setLoginMode(PhoneLoginActivity.this, 1);
									}else{
										AppUtils.setUserAccount(PhoneLoginActivity.this,1, "", "");
									}
									MyToastInfo.ShowToast(PhoneLoginActivity.this, "登录成功");
									myfinish(1);
								}
							}
						}else{
							MyToastInfo.ShowToast(PhoneLoginActivity.this, "用户名不存在或是密码错误");
							handler.sendEmptyMessage(DISMISS_DIALOG);
							
						}
					} catch (JSONException e) {
					}
				}
				
			}
		}, 
		
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyToastInfo.ShowToast(PhoneLoginActivity.this, "网络异常，请连接网络");
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
		},
		null, 0);
		//从本地获取cookie
		String cookie = AppUtils.getLocalCookie(this);
		// Only a non-empty stored cookie is attached to the request.
		if(!cookie.equals("")){
			jsonRequest.setSendCookie(cookie);
		}
		

		// Each attempt times out after 10000 ms, with one retry and a backoff multiplier of 1.0,
		// so the retry keeps the same timeout.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
		// 这一步必须要做，否则不会执行请求。
		MyApplication.getInstance().getRequestQueue()
				.add(jsonRequest);
	}

	/**
	 * 检查登录信息
	 */
	private boolean loginCheckInfo(String account, String pwd) {
		boolean value = true;
		// Checks run in order: empty input, then the password rule of 6 to 20 letters, digits or
		// underscores ("abc12" fails at 5 characters, "abc_123" passes), then the account type.
		if (account==null||pwd==null||account.trim().equals("")||pwd.trim().equals("")) {
			MyToastInfo.ShowToast(this, "账号或者密码不能为空");
			value = false;
		}else if (!pwd.matches("^[a-z0-9A-Z_]{6,20}$")) {
			MyToastInfo.ShowToast(this, "密码格式错误");
			value = false;
		}else{
			Pattern pattern = null;
			Matcher matcher = null;
			
			// Matches an optional leading 0, a listed three-digit prefix and 8 more digits, so
			// "13812345678" counts as a phone number; an account matching neither pattern still
			// passes.
			pattern = Pattern.compile("^0?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$");
			matcher = pattern.matcher(account);
			if (matcher.matches()) {//判断手机号码格式
				isPhone = true;
			}
			
			pattern = Pattern.compile("^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
			matcher = pattern.matcher(account);
			if (matcher.matches()) {//判断邮箱格式
				isPhone = false;
			}
		}
		return value;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(pdialog!=null&&pdialog.isShowing()){
			pdialog.dismiss();
		}
		super.onDestroy();
	}

    private Handler handler = new Handler(){  
		@Override  
        public void handleMessage(Message msg) {
			// Messages that arrive once the activity is finishing are dropped, so no dialog is
			// shown or touched on a closing window.
			if(PhoneLoginActivity.this == null || isFinishing()){
				return;
			}
			switch(msg.what){
			case SHOW_DIALOG:
				if(PhoneLoginActivity.this == null || isFinishing()){
					return;
				}
				if(pdialog == null){
					pdialog = new CustomProgressDialog(PhoneLoginActivity.this);
				}
				if(pdialog!=null&&!pdialog.isShowing()){
					pdialog.show();
				}
				break;
				
			case DISMISS_DIALOG:
				if(PhoneLoginActivity.this == null || isFinishing()){
					return;
				}
				if(pdialog!=null&&pdialog.isShowing()){
					pdialog.dismiss();
				}
				break;
        	}
        }
    };
}
