/*
 * Shows one of two password-reset forms and drives its network calls: position 0 is a phone form
 * with SMS or voice verification code, new password and confirmation; any other position is an
 * email-only form. The host creates it through getFragmentInstance, and onActivityCreated binds
 * views and listeners. Later the host calls update(position) to validate and submit, or resetData
 * to switch pages. Code requests run through AsyncTask subclasses that start a 60-second TimeCount
 * and post SHOW_DIALOG and DISMISS_DIALOG to the shared handler. The HTTP calls are queued on the
 * application's Volley request queue, and their listeners set isgetCode, restore the code buttons,
 * store cookies and finish the host activity on success.
 */
package net.taltania.imifi.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.ResetPwdActivity;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MD5Util;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdInstanceFragment extends Fragment implements OnClickListener{
	/**
	 * Created lazily by the handler on the first SHOW_DIALOG and reused for every later show or
	 * dismiss.
	 */
	private CustomProgressDialog pdialog = null;
	/**
	 * 0 selects the phone form and any other value the email form; read from the arguments in
	 * onCreateView and overwritten by update and resetData.
	 */
	private int position = 0;
	private EditText mobileEditText = null;
	private EditText code1EditText = null;
	private EditText pwdEditText = null;
	private RelativeLayout resetPwdOk_laout = null;
	private EditText pwdEditText_ok = null;
	private ImageButton mobileDeleBtn = null;
	private ImageButton codeDeleBtn = null;
	private ImageButton pwdDeleBln = null;
	private ImageButton pwdDeleBln_ok = null;
	private Button getCodeBtn = null;
	private Button voiceCodeBtn = null;
	/**
	 * True only after a send-code response reports success; cleared whenever the mobile text
	 * changes and by resetData, and update refuses a phone submission while it is false.
	 */
	private boolean isgetCode = false;
	/**
	 * Tells TimeCount which button carries the countdown text: true for the voice-code button,
	 * false for the SMS button.
	 */
	private boolean isYuyin = false;

	private EditText mailEditText = null;
	private ImageButton mailDeleBtn = null;
	/**
	 * The running countdown, if any; every path that starts a new one or abandons it cancels and
	 * nulls it first so two timers never write the same buttons.
	 */
	private TimeCount count = null;
	/**
	 * Captured in onActivityCreated; until then the handler drops every message.
	 */
	private Activity activity = null;
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1; 
	private final int INT_GET_INFO_FAILED = 2; // 请求数据错误。
	private final int INT_TIME_OUT = 4; // 过程超时 处理
	/**
	 * Built on the thread that constructs the fragment, so task callbacks and Volley listeners can
	 * post dialog work that then runs on that thread's looper.
	 */
	private Handler handler = new Handler(){
		@Override  
        public void handleMessage(Message msg) {
			// Drops messages before the activity is known or once it is finishing, so no dialog is
			// created or shown against a window that is going away.
			if(activity==null||activity.isFinishing()){
				return;
			}
			switch (msg.what) {
			case SHOW_DIALOG:
				if(activity!=null&&!activity.isFinishing()){
					if (pdialog == null) { 
						pdialog = new CustomProgressDialog(activity);
					}
					if(pdialog!=null&&!pdialog.isShowing()){
						pdialog.show();
					}
				}
				
				break;
			case DISMISS_DIALOG: 
				if(activity!=null&&!activity.isFinishing()){
				if (pdialog != null) { 
					if (pdialog.isShowing()){
						pdialog.dismiss();
					}
				}
				}
				break;
			// Failure cases show their toast and then queue DISMISS_DIALOG rather than dismissing
			// inline, so the dismiss goes through the same activity checks.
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
	 * Stores position under the "position" key; a freshly constructed fragment has no arguments,
	 * so the setArguments branch is the normal path and putAll only merges into an existing
	 * bundle.
	 */
	public static ResetPwdInstanceFragment getFragmentInstance(int position) {
		ResetPwdInstanceFragment newFragment = new ResetPwdInstanceFragment();
		Bundle bundle  = new Bundle();
		bundle.putInt("position", position);
		if(newFragment.getArguments() != null){
			newFragment.getArguments().putAll(bundle);
		}else{
			newFragment.setArguments(bundle);
		}
		return newFragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("info", "TestFragment-----onCreate");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("info", "TestFragment-----onCreateView");
		 // Requires arguments to be set, so the fragment must come from getFragmentInstance; a
		 // bare constructor call would fail here.
		 position = getArguments().getInt("position");
		 System.out.println("positon:"+position);
		 View view ; 
		 // Example: position 1 inflates the email layout, and so does any other non-zero value.
		 if(position==0){
			view = inflater.inflate(R.layout.activity_register_phone_layout, container, false);
		 }else{
			view = inflater.inflate(R.layout.fragment_resetpwd_mail_layout, container, false);
		 }
			
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("onActivityCreated");
		System.out.println("positon:"+position);
		// Stored before initview so handler messages sent from later clicks are not dropped.
		activity = getActivity();
		initview();
	}

	/**
	 * Looks views up through the activity rather than the fragment's own view, so these ids must
	 * resolve uniquely in the activity's whole hierarchy. The phone branch reveals the
	 * confirm-password row and routes every clear and send button to onClick.
	 */
	private void initview(){
		if(position==0){
			 mobileEditText = (EditText)getActivity().findViewById(R.id.imifi_register_phone_edit);
			 code1EditText = (EditText)getActivity().findViewById(R.id.imifi_register_phone_code_edit);
			 pwdEditText= (EditText)getActivity().findViewById(R.id.imifi_register_phone_pwd_edit);
			 pwdEditText_ok = (EditText)getActivity().findViewById(R.id.imifi_register_phone_pwd_edit_ok);
			 resetPwdOk_laout= (RelativeLayout)getActivity().findViewById(R.id.resetPwdOk_laout);
			 mobileDeleBtn = (ImageButton)getActivity().findViewById(R.id.imifi_register_phone_dete);
			 codeDeleBtn = (ImageButton)getActivity().findViewById(R.id.imifi_register_phone_code_dete);
			 pwdDeleBln = (ImageButton)getActivity().findViewById(R.id.imifi_register_phone_pwd_dete);
			 pwdDeleBln_ok = (ImageButton)getActivity().findViewById(R.id.imifi_register_phone_pwd_dete_ok);
			 getCodeBtn = (Button)getActivity().findViewById(R.id.imifi_register_phone_get_code_btn);
			 voiceCodeBtn = (Button)getActivity().findViewById(R.id.imifi_register_phone_get_yuyincode_btn);
			 resetPwdOk_laout.setVisibility(View.VISIBLE);
			 mobileDeleBtn.setOnClickListener(this);
			 codeDeleBtn.setOnClickListener(this);
			 pwdDeleBln.setOnClickListener(this);
			 pwdDeleBln_ok.setOnClickListener(this);
			 getCodeBtn.setOnClickListener(this);
			 voiceCodeBtn.setOnClickListener(this);
			 phoneAddListener();
		}else{
			mailEditText = (EditText)getActivity().findViewById(R.id.imifi_reset_mail_pwd_edit);
			mailDeleBtn= (ImageButton)getActivity().findViewById(R.id.imifi_reset_mail_pwd_dete);
			 mailDeleBtn.setOnClickListener(this);
			 emailAddListener();
		}
	
	}
	/**
	 * Checks run in order (empty, phone pattern, password pattern, code present); the first
	 * failure shows its toast and skips the rest. Example: a valid phone with password "abc12"
	 * fails the password check because it has only 5 characters.
	 */
	private boolean phoneRigsterCheckInfo(String account, String pwd, String code){
		
		boolean isOk = true;
		if (account == null ||pwd == null||account.trim().equals("")||pwd.trim().equals("")) {
			Toast.makeText(getActivity(), "手机号或者密码不能为空", Toast.LENGTH_SHORT).show();
			isOk = false;
		}else if(!account.matches("^0?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$")){
			Toast.makeText(getActivity(), "手机号格式不对，请输入正确的手机号",Toast.LENGTH_SHORT).show();
			isOk = false;
		}else if(!pwd.matches("^[a-z0-9A-Z_]{6,20}$")){
			Toast.makeText(getActivity(), "密码格式错误",Toast.LENGTH_SHORT).show();
			isOk = false;
		}else if(code == null ||code.trim().equals("")){
			Toast.makeText(getActivity(), "请输入验证码",Toast.LENGTH_SHORT).show();
			isOk = false;
		}
	
		return isOk;
	}
	 private boolean mailRigsterCheckInfo(String account){
			
			boolean isOk = true;
			if (account == null ||account.trim().equals("")) {
				Toast.makeText(getActivity(), "邮箱不能为空", Toast.LENGTH_SHORT).show();
				isOk = false;
			}else if(!account.matches("^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")){
				Toast.makeText(getActivity(), "邮箱格式不对，请输入正确的手机号",Toast.LENGTH_SHORT).show();
				isOk = false;
			}
		
			return isOk;
		}

	@Override
	public void onClick(View v) {
		// Clear buttons empty their field; the two send buttons validate the phone and start a
		// code request.
		switch (v.getId()) {
		case R.id.imifi_register_phone_dete:
			mobileEditText.setText("");
			break;
		case R.id.imifi_register_phone_code_dete:
			code1EditText.setText("");
			break;
		case R.id.imifi_register_phone_pwd_dete:
			pwdEditText.setText("");
			break;
		case R.id.imifi_register_phone_pwd_dete_ok:
			pwdEditText_ok.setText("");
			break;
		case R.id.imifi_reset_mail_pwd_dete:
			mailEditText.setText("");
			break;
		case R.id.imifi_register_phone_get_code_btn:
			// Keyboard is hidden first so the toast or progress dialog is not covered.
			hideWidow();
			String phone = mobileEditText.getText().toString();
			if(phone==null||phone.trim().equals("")){
				Toast.makeText(getActivity(), "请先输入手机号", Toast.LENGTH_SHORT).show();
			}else{
				// Only params[0] is read by getCodeTask; position is passed as a string alongside
				// it.
				new getCodeTask().execute(phone.trim(),""+position);
				// Focus moves to the code field, and 666 ms later the timer toggles the soft
				// keyboard so the user can type the code. The timer thread checks getActivity for
				// null because the fragment may have detached meanwhile, and cancels the timer
				// after its single run.
				code1EditText.requestFocus();
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
				 public void run() {
					 Activity act = getActivity();
					 if (act != null) {
						 ((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					 }
					 timer.cancel();
				 }           
				 }, 666);
			}
			break;
		// Same flow as the SMS button, but through getYuyinCodeTask.
		case R.id.imifi_register_phone_get_yuyincode_btn:
			hideWidow();
			String phone_voice = mobileEditText.getText().toString();
			if(phone_voice==null||phone_voice.trim().equals("")){
				MyToastInfo.ShowToast(getActivity(), "请先输入手机号");
			}else{
				new getYuyinCodeTask().execute(phone_voice.trim(),""+position);
				code1EditText.requestFocus();
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
				 public void run() {
					 Activity act = getActivity();
					 if (act != null) {
						 ((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					 }
					 timer.cancel();
				 }           
				 }, 666);
				
			}
			break;
		}
	}
	/**
	 * 
	 * @param account :手机号码
	 */
	private void registerCodeJONByVolley(String account){
		// Posts the mobile number as a form field; the listeners run when Volley delivers the
		// response, after the calling task has already returned.
		Map<String, String> form = new HashMap();
		form.put("mobile", ""+account);
		String url = "https://www.reset-service.example/sendsms0";
		System.out.println("url-->"+url);
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {
            @Override
			public void onResponse(JSONObject response) {
            	System.out.println("response="+response);
				try {
					if(response!=null){
						// Any returned cookie is saved locally; resetPwdJONByVolley attaches it to
						// the later reset request.
						if(response.has("Cookie")){
				        	AppUtils.setLocalCookie(getActivity(),response.getString("Cookie"));
				        }
						if(response.has("code")){
							int code = response.getInt("code");
							// Only code 200 with response equal to 1 counts as sent; any other
							// code is ignored without a toast.
							if(code==200){
								if(response.has("response")){
									int result = response.getInt("response");
									if(result==1){
										isgetCode = true;
										MyToastInfo.ShowToast(getActivity(), "已向手机发送了验证码，请查收");
									}else{
										
										MyToastInfo.ShowToast(getActivity(), "发送失败");
										// On a reported send failure the countdown is cancelled
										// and both buttons are re-enabled with a reset label,
										// because a cancelled CountDownTimer never calls onFinish
										// to do this.
										if(count!=null){
											count.cancel();
											count = null;
										}
										isYuyin = false;
										getCodeBtn.setText("发送短信验证码");
										getCodeBtn.setEnabled(true);
										voiceCodeBtn.setEnabled(true);
									}
								}
							}
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        }, new Response.ErrorListener() {
            @Override
			public void onErrorResponse(VolleyError error) {
            	MyToastInfo.ShowToast(getActivity(),"网络或者服务器异常");
            }
        }, form, 1);
		// Adding to the queue returns at once; the result arrives later on the listeners above.
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		
		
	}
	/**
	 * onPreExecute runs on the UI thread: for the phone form it clears isYuyin, starts a fresh
	 * 60-second countdown and detaches the SMS button's listener so taps are ignored until
	 * onPostExecute reattaches it.
	 */
	class getCodeTask extends AsyncTask<String, Void, String> {
		 
        @Override
        protected String doInBackground(String... params) {
        	registerCodeJONByVolley(params[0]);
            return "";
        }
        @Override
        protected void onPreExecute() {
        	if(position==0){
        		isYuyin = false;
        		// 60000 ms total with a 1000 ms tick; onTick shows whole seconds by integer
        		// division, so 45300 ms left displays 45.
        		count = new TimeCount(60000, 1000);
        		getCodeBtn.setOnClickListener(null);
        		count.start();
        	}
        	handler.sendEmptyMessage(SHOW_DIALOG);
        }
        @Override
        protected void onPostExecute(String data) {
        	if(position==0){
        		getCodeBtn.setOnClickListener(ResetPwdInstanceFragment.this);
        	}
        	handler.sendEmptyMessage(DISMISS_DIALOG);
        }
	}
	/**
	 * Each watcher shows its field's clear button only while the trimmed text is non-empty, so
	 * whitespace-only input keeps the button hidden.
	 */
	private void phoneAddListener(){

		mobileEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Any edit to the number invalidates a code fetched earlier, so a code cannot be
				// submitted with a different number.
				isgetCode = false;
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				String account = mobileEditText.getText().toString();
				isgetCode = false;
				if(account!=null&&account.trim().length()>0){
					mobileDeleBtn.setVisibility(View.VISIBLE);
				}else{
					mobileDeleBtn.setVisibility(View.INVISIBLE);
				}
			}
		});

		code1EditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				String pwd = code1EditText.getText().toString();
				if(pwd!=null&&pwd.trim().length()>0){
					codeDeleBtn.setVisibility(View.VISIBLE);
				}else{
					codeDeleBtn.setVisibility(View.INVISIBLE);
				}
			}
		});
		pwdEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				String pwd = pwdEditText.getText().toString();
				if(pwd!=null&&pwd.trim().length()>0){
					pwdDeleBln.setVisibility(View.VISIBLE);
				}else{
					pwdDeleBln.setVisibility(View.INVISIBLE);
				}
			}
		});
		pwdEditText_ok.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				String pwd = pwdEditText_ok.getText().toString();
				if(pwd!=null&&pwd.trim().length()>0){
					pwdDeleBln_ok.setVisibility(View.VISIBLE);
				}else{
					pwdDeleBln_ok.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	/**
	 * Same clear-button rule for the email field; the email form has no code or countdown state.
	 */
	private void emailAddListener(){
		mailEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				String account = mailEditText.getText().toString();
				if(account!=null&&account.trim().length()>0){
					mailDeleBtn.setVisibility(View.VISIBLE);
				}else{
					mailDeleBtn.setVisibility(View.INVISIBLE);
				}
			}
		});
		
	}
	
	class resetPwdTask extends AsyncTask<String, Void, String> {
		 
        @Override
        protected String doInBackground(String... params) {
        	// Reads the field position when the background step runs, not the value passed in the
        	// parameters.
        	if(position==0){
        		resetPwdJONByVolley(params[0],params[1],params[2],params[3]);
        	}else{
        		resetPwdJONByVolley(params[0],"","",params[1]);
        	}
            return "";
        }
        @Override
        protected void onPreExecute() {
        	handler.sendEmptyMessage(SHOW_DIALOG);
        }
        @Override
        protected void onPostExecute(String data) {
        	handler.sendEmptyMessage(DISMISS_DIALOG);
        }
	}

	/**
	 * Only the phone form is touched. Each tick disables both send buttons and writes the
	 * remaining seconds onto the button matching isYuyin; finishing restores that button's label,
	 * re-enables both, and clears isYuyin on the voice path.
	 */
	class TimeCount extends CountDownTimer{
    	public TimeCount(long millisInFuture, long countDownInterval) {
    		super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
    	}
    	@Override
    	public void onFinish() {//计时完毕时触发
    		if(position==0){
    			if(isYuyin){
    				voiceCodeBtn.setText("发送语音验证码");
	    			voiceCodeBtn.setEnabled(true);
	    			getCodeBtn.setEnabled(true);
	    			isYuyin = false;
    			}else{
    				getCodeBtn.setText("发送验证码");
	    			getCodeBtn.setEnabled(true);
	    			voiceCodeBtn.setEnabled(true);
    			}
    		}
    		
    	}
    	@Override
    	public void onTick(long millisUntilFinished) {//计时过程显示
    		if(position==0){
    			if(isYuyin){
    				voiceCodeBtn.setEnabled(false);
    				getCodeBtn.setEnabled(false);
    				voiceCodeBtn.setText(millisUntilFinished/1000+"秒");
    			}else{
    				getCodeBtn.setEnabled(false);
        			getCodeBtn.setText(millisUntilFinished /1000+"秒");
    	    		voiceCodeBtn.setEnabled(false);
    			}
    			
    		}
    		
    	}
    }
	/**
	 * Called by the host with the current page. It cancels any countdown, hides the keyboard and
	 * adopts the position before validating. A phone reset needs valid fields, a successfully
	 * requested code, and a confirmation exactly equal to the password; the email reset needs only
	 * a valid address.
	 */
	public void update(int position){
		if(count!=null){
			count.cancel();
			count = null;
		}
		hideWidow();
		this.position = position ;
		if(this.position==0){
			String mobile = mobileEditText.getText().toString();
			String code = code1EditText.getText().toString();
			String pwd = pwdEditText.getText().toString();
			String pwd_ok = pwdEditText_ok.getText().toString();
			if(phoneRigsterCheckInfo(mobile, pwd, code)){
				if(isgetCode){
					
					// Compared untrimmed while the values sent are trimmed, so "abc123" and
					// "abc123 " count as different here.
					if(TextUtils.equals(pwd_ok, pwd)){
						
						new resetPwdTask().execute(mobile.trim(),code.trim(),pwd.trim(),""+this.position);
					}else{
						
						MyToastInfo.ShowToast(getActivity(), "两次密码输入不相同");
					}
				}else{
					
					MyToastInfo.ShowToast(getActivity(), "请获取验证码");
				}
			}
		}else{
			String email = mailEditText.getText().toString();
			if(mailRigsterCheckInfo(email)){
				
				new resetPwdTask().execute(email.trim(),""+this.position);
			}
		}
	}

	/**
	 * Type "1" posts only the email to the email endpoint; any other type posts phone, code and
	 * the MD5 of the password to the phone endpoint.
	 */
	private void resetPwdJONByVolley(String account,String valicode,String pwd, String type){
		Map<String, String> form = new HashMap();
		String url ;
		if(type.equals("1")){  //邮箱
			form.put("email", ""+account);
			url = "https://www.reset-service.example/forgotpwd";
		}else{
			form.put("phone", ""+account);
			form.put("code", ""+valicode);
			// The form carries the MD5Util hash of the password, not its raw text.
			form.put("pwd", ""+MD5Util.Md5(pwd));
			url = "https://www.reset-service.example/forgotpwd2modify";
		}
		System.out.println("url-->"+url);
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {
            @Override
			public void onResponse(JSONObject response) {
            	System.out.println("response="+response);
				try {
					if(response!=null){
						if(response.has("Cookie")){
				        	AppUtils.setLocalCookie(getActivity(),response.getString("Cookie"));
				        }
						if(response.has("code")){
							int code = response.getInt("code");
							// Code 200 shows a success toast and calls myfinish, which requires
							// the host activity to be a ResetPwdActivity or the cast throws.
							if(code==200){
								 if(type.equals("1")){
									 Toast.makeText(getActivity(), "邮件已发送，请查收", Toast.LENGTH_SHORT).show();
									 ((ResetPwdActivity)getActivity()).myfinish();
								 }else{
									 Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
									 ((ResetPwdActivity)getActivity()).myfinish();
								 }
							}else if(code==500){
								if(type.equals("1")){
									if(response.has("message")){
										int message = response.getInt("message");
										if(message==304){
											Toast.makeText(getActivity(), "邮箱还未注册，无法重置密码", Toast.LENGTH_SHORT).show();
										}else if(message==403){
											Toast.makeText(getActivity(), "请不要重复点击获取邮件，邮件30分钟发送一次", Toast.LENGTH_SHORT).show();
										}
									}
								}
							}
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        }, new Response.ErrorListener() {
            @Override
			public void onErrorResponse(VolleyError error) {
            	MyToastInfo.ShowToast(getActivity(),"网络或者服务器异常");
            }
        }, form, 1);
		
		// The cookie saved from earlier responses is attached when present; getLocalCookie must
		// return non-null for this check to run.
		String localCookieStr =AppUtils.getLocalCookie(getActivity());
		if(!localCookieStr.equals("")){
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	/**
	 * Switches page without submitting: cancels the countdown, adopts the position, and clears
	 * isgetCode for the phone form so an earlier code must be fetched again.
	 */
	public void resetData(int pos){
		if(count!=null){
			count.cancel();
			count = null;
		}
		position = pos;
		if(position==0){
			isgetCode = false;
		}
	}
	/**
	 * Hides the soft keyboard for whichever view has focus; returns without doing anything when
	 * nothing is focused.
	 */
	private void hideWidow(){
		View focusView = getActivity().getCurrentFocus();
		if(focusView==null){
			return;
		}
		 ((InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					focusView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * 
	 * @param account :手机号码
	 */
	private void getYuyinCodeJONByVolley(String account){
		// Same request shape as the SMS call but to the voice endpoint; note only the form map is
		// logged here.
		Map<String, String> form = new HashMap();
		form.put("mobile", ""+account);
		String url = "https://www.reset-service.example/sendvoice";
		System.out.println(form);
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {
            @Override
			public void onResponse(JSONObject response) {
            	System.out.println("response="+response);
				try {
					if(response!=null){
						if(response.has("Cookie")){
				        	AppUtils.setLocalCookie(getActivity(),response.getString("Cookie"));
				        }
						if(response.has("code")){
							int code = response.getInt("code");
							if(code==200){
								if(response.has("response")){
									int result = response.getInt("response");
									if(result==1){
										isgetCode = true;
										MyToastInfo.ShowToast(getActivity(), "已向手机发送了验证码，请查收");
										// Unlike the SMS path, a successful voice send cancels the
										// countdown at once and restores both buttons, so the user
										// can request again immediately.
										if(count!=null){
											count.cancel();
											count = null;
										}
										voiceCodeBtn.setText("发送语音验证码");
										voiceCodeBtn.setEnabled(true);
										getCodeBtn.setEnabled(true);
										isYuyin = false;
									}else{
										MyToastInfo.ShowToast(getActivity(), "发送失败");
									}
								}
							}
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        }, new Response.ErrorListener() {
            @Override
			public void onErrorResponse(VolleyError error) {
            	MyToastInfo.ShowToast(getActivity(),"网络或者服务器异常");
            }
        }, form, 1);
		
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		
		
	}
	/**
	 * Runs regardless of position. onPreExecute sets isYuyin before starting the timer so the
	 * first tick writes to the voice button, cancels any existing countdown such as an SMS one,
	 * and detaches the voice button's listener until onPostExecute restores it.
	 */
	class getYuyinCodeTask extends AsyncTask<String, Void, String>{
    	 
        @Override
        protected String doInBackground(String... params) {
        	getYuyinCodeJONByVolley(params[0]);
            return "";
        }
        @Override
        protected void onPreExecute() {
        	isYuyin = true;
        	if(count!=null){
				count.cancel();
				count = null;
			}
        	count = new TimeCount(60000, 1000);
        	voiceCodeBtn.setOnClickListener(null);
    		count.start();
    		handler.sendEmptyMessage(SHOW_DIALOG);
        }
        @Override
        protected void onPostExecute(String data) {
        	voiceCodeBtn.setOnClickListener(ResetPwdInstanceFragment.this);
        	
        	handler.sendEmptyMessage(DISMISS_DIALOG);
        }
	}
}
