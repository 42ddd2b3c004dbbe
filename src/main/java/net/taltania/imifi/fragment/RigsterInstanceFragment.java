/*
 * Runs one tab of a registration screen, building either a phone form or an email form depending
 * on the integer "position" argument (0 means phone, any other value means email).
 * getFragmentInstance stores that argument, onCreateView reads it to choose a layout, and
 * onActivityCreated looks up the views and wires the listeners. A code request runs through
 * getCodeTask or getYuyinCodeTask, which starts a 60-second TimeCount and shows a progress dialog
 * through the handler. The Volley callbacks then set isgetCode or isSend. The host calls update to
 * submit: it validates the fields, the agreement flag and the code flag, then runs registerTask to
 * post the form.
 */
package net.taltania.imifi.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import net.taltania.imifi.activity.ProtocalActivity;
import net.taltania.imifi.activity.RegisterActivity;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MD5Util;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves only one form. Only the views for its own position are looked up, so the
 * other form's fields stay null, and update and the click handler must be used with the position
 * the fragment was built with.
 */
public class RigsterInstanceFragment extends Fragment implements View.OnClickListener {

	/**
	 * Created on first use by the handler's SHOW_DIALOG case and reused afterwards; it is
	 * dismissed either through the handler or directly in the register callback.
	 */
	private CustomProgressDialog pdialog = null;
	/**
	 * Set from the arguments in onCreateView, and overwritten by update and resetData. The layout
	 * choice, the countdown labels and the request type all test it against 0.
	 */
	private int position = 0;
	private EditText mobileEditText = null;
	private EditText code1EditText = null;
	private EditText pwdEditText = null;
	private EditText repitPhonePwdEdit = null;
	private ImageButton mobileDeleBtn = null;
	private ImageButton codeDeleBtn = null;
	private ImageButton pwdDeleBln = null;
	private ImageButton repwdDeleBln = null;
	private CheckBox phoneCheckBox = null;
	private Button getCodeBtn = null;
	/**
	 * Set to true only when an SMS or voice request returns code 200 with response 1. Any edit to
	 * the mobile field clears it, and update refuses to register the phone form while it is false.
	 */
	private boolean isgetCode = false;
	/**
	 * Mirrors the phone agreement checkbox; update blocks phone registration while it is false.
	 */
	private boolean isPhoneAgree = true;
	private Button phoneProtocalBtn = null;
	private Button yuyinBtn = null;
	private RelativeLayout repitLaout = null;
	private LinearLayout checkBoxLaout = null;
	
	private EditText mailEditText = null;
	private EditText code2EditText = null;
	private EditText pwd2EditText = null;
	private EditText repitMailPwdEdit = null;
	private ImageButton mailDeleBtn = null;
	private ImageButton code2DeleBtn = null;
	private ImageButton pwd2DeleBln = null;
	private ImageButton repwd2DeleBln = null;
	private CheckBox mailCheckBox = null;
	private Button codeBtn = null;
	/**
	 * Email counterpart of isgetCode. It becomes true only on an "ok" response, and becomes false
	 * on a 500 response or on any edit to the email field.
	 */
	private boolean isSend = false;
	private boolean isMailAgree = true;
	private Button mailProtocalBtn = null;
	private Activity activity=null;
	/**
	 * Tells TimeCount whether the running countdown belongs to a voice-code request, so it
	 * relabels yuyinBtn rather than getCodeBtn.
	 */
	private boolean isYuyin = false;
	
	/**
	 * Holds at most one countdown. Every code request and every call to update or resetData
	 * cancels the previous one before doing anything else.
	 */
	private TimeCount count=null;
	
	/**
	 * The message codes that the handler's switch acts on.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;
	
	public RigsterInstanceFragment() {
		super();
	}
	/**
	 * The fragment is created here with a fresh Bundle, so the else branch normally attaches the
	 * arguments. The putAll branch only merges when arguments already exist.
	 */
	public static RigsterInstanceFragment  getFragmentInstance(int position) {
		RigsterInstanceFragment newFragment = new RigsterInstanceFragment ();
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		if(newFragment.getArguments() != null){
			newFragment.getArguments().putAll(bundle);
		}else {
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
		// Requires the arguments set by getFragmentInstance. Without them getArguments() returns
		// null and this line throws.
		position = getArguments().getInt("position");
		System.out.println("positon:"+position);
		View view;
		if (position == 0) {
			view = inflater.inflate(R.layout.activity_register_phone_layout, container, false);
		} else {
			view = inflater.inflate(R.layout.activity_register_mail_layout, container, false);
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("onActivityCreated");
		System.out.println("positon:"+position);
		// Cached so the handler can check isFinishing without going through getActivity().
		activity = RigsterInstanceFragment.this.getActivity();
		// Called here rather than in onCreateView because initview searches through
		// getActivity().findViewById. That search can only reach the inflated views once they are
		// attached to the activity's hierarchy.
		initview();
	}

	private void initview() {
		if (position == 0) {
			mobileEditText = (EditText)getActivity().findViewById(R.id.imifi_register_phone_edit);
			code1EditText=(EditText)getActivity().findViewById(R.id.imifi_register_phone_code_edit);
			pwdEditText=(EditText)getActivity().findViewById(R.id.imifi_register_phone_pwd_edit);
			mobileDeleBtn=(ImageButton)getActivity().findViewById(R.id.imifi_register_phone_dete);
			codeDeleBtn=(ImageButton)getActivity().findViewById(R.id.imifi_register_phone_code_dete);
			pwdDeleBln=(ImageButton)getActivity().findViewById(R.id.imifi_register_phone_pwd_dete);
			repitPhonePwdEdit=(EditText)getActivity().findViewById(R.id.imifi_register_phone_pwd_edit_repit);
			repwdDeleBln=(ImageButton)getActivity().findViewById(R.id.imifi_register_phone_pwd_dete_repit);
			getCodeBtn=(Button)getActivity().findViewById(R.id.imifi_register_phone_get_code_btn);
			phoneCheckBox=(CheckBox)getActivity().findViewById(R.id.imifi_register_phone_checkbox);
			phoneProtocalBtn=(Button)getActivity().findViewById(R.id.imifi_register_phone_protocal_btn);
			yuyinBtn=(Button)getActivity().findViewById(R.id.imifi_register_phone_get_yuyincode_btn);
			repitLaout = (RelativeLayout)getActivity().findViewById(R.id.repit_pwd_layout);
			checkBoxLaout = (LinearLayout)getActivity().findViewById(R.id.check_box_layout);
			// These rows are shown explicitly so that the repeat-password field and the agreement
			// checkbox are always visible on the phone form.
			repitLaout.setVisibility(View.VISIBLE);
			checkBoxLaout.setVisibility(View.VISIBLE);
			// The box is set false and then true, so it ends checked, matching isPhoneAgree's
			// initial true. Both calls happen before phoneAddListener attaches the change
			// listener, so neither call touches the flag.
			phoneCheckBox.setChecked(false);
			
			mobileDeleBtn.setOnClickListener(this);
			codeDeleBtn.setOnClickListener(this);
			pwdDeleBln.setOnClickListener(this);
			getCodeBtn.setOnClickListener(this);
			phoneProtocalBtn.setOnClickListener(this);
			repwdDeleBln.setOnClickListener(this);
			yuyinBtn.setOnClickListener(this);
			
			phoneCheckBox.setChecked(true);
			
			// Must run after all the lookups above, because it attaches watchers to these fields.
			phoneAddListener();
		} else {
			
			// The email layout has no voice-code button and no visibility toggles, so yuyinBtn and
			// getCodeBtn stay null for this form.
			mailEditText = (EditText)getActivity().findViewById(R.id.imifi_register_mail_edit);
			pwd2EditText =(EditText)getActivity().findViewById(R.id.imifi_register_pwd_edit);
			code2EditText=(EditText)getActivity().findViewById(R.id.imifi_register_mail_code_edit);
			mailDeleBtn = (ImageButton)getActivity().findViewById(R.id.imifi_register_mail_dete);
			pwd2DeleBln= (ImageButton)getActivity().findViewById(R.id.imifi_register_mail_pwd_dete);
			code2DeleBtn=(ImageButton)getActivity().findViewById(R.id.imifi_register_mail_code_dete);
			repitMailPwdEdit=(EditText)getActivity().findViewById(R.id.imifi_register_pwd_edit_repit);
			repwd2DeleBln = (ImageButton)getActivity().findViewById(R.id.imifi_register_mail_pwd_dete_repit);
			codeBtn=(Button)getActivity().findViewById(R.id.imifi_register_mail_get_code_btn);
			mailCheckBox=(CheckBox)getActivity().findViewById(R.id.imifi_register_mail_checkbox);
			mailProtocalBtn=(Button)getActivity().findViewById(R.id.imifi_register_mail_protocal_btn);
			mailCheckBox.setChecked(false);
			
			mailDeleBtn.setOnClickListener(this);
			repwd2DeleBln.setOnClickListener(this);
			code2DeleBtn.setOnClickListener(this);
			pwd2DeleBln.setOnClickListener(this);
			codeBtn.setOnClickListener(this);
			mailProtocalBtn.setOnClickListener(this);
			
			mailCheckBox.setChecked(true);
			emailAddListener();
		}
	}

	/**
	 * 检查注册信息手机号
	 */
	private boolean phoneRigsterCheckInfo(String account, String pwd,String rePwd, String code) {
		// Checks run in a fixed order and stop at the first failure, each showing one toast. For
		// example, mobile "13812345678", pwd "abc123" and rePwd "abc124" pass the first three
		// checks and fail on the mismatch. The verification code is checked last, so a missing
		// code is reported only when everything else is valid.
		boolean isOk = true;
		// Values that are only whitespace count as empty. The format checks below test the
		// untrimmed strings, however, so " 13812345678" passes this check but fails the format
		// check.
		if (account == null || pwd == null || rePwd == null|| account.trim().equals("") || pwd.trim().equals("") || rePwd.trim().equals("")) {
			Toast.makeText(getActivity(), "手机号或者密码不能为空", Toast.LENGTH_SHORT).show();
			isOk = false;
		} else if (!account.matches("^0?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$")) {
			Toast.makeText(getActivity(), "手机号格式不对，请输入正确的手机号", Toast.LENGTH_SHORT).show();
			isOk = false;
		} else if (!pwd.matches("^[a-z0-9A-Z_]{6,20}$")) {
			Toast.makeText(getActivity(), "6~20个字符（至少包含数字，字母和特殊字符中的两种",Toast.LENGTH_SHORT).show();
			isOk = false;
		} else if (!pwd.equals(rePwd)) {
			Toast.makeText(getActivity(), "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			isOk = false;
		} else if (code == null || code.trim().equals("")) {
			Toast.makeText(getActivity(), "请输入验证码", Toast.LENGTH_SHORT).show();
			isOk = false;
		}
		return isOk;
	}

	/**
	 * 检查注册信息邮箱
	 */
	private boolean mailRigsterCheckInfo(String account, String pwd,String rePwd, String code) {
		boolean isOk = true;
		// Same order and empty-value rule as the phone check, applied to the email form.
		if (account == null || pwd == null || rePwd == null|| account.trim().equals("") || pwd.trim().equals("") || rePwd.trim().equals("")) {
			Toast.makeText(getActivity(), "邮箱或者密码不能为空", Toast.LENGTH_SHORT).show();
			isOk =false;
		} else if (!account.matches("^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {
			Toast.makeText(getActivity(), "邮箱格式不对，请输入您正确的邮箱", Toast.LENGTH_SHORT)
					.show();
			isOk =false;
		} else if (!pwd.matches("^[a-z0-9A-Z_]{6,20}$")) {
			Toast.makeText(getActivity(), "‘6~20个字符（至少包含数字，字母和特殊字符中的两种",
					Toast.LENGTH_SHORT).show();
			isOk =false;
		} else if (!pwd.equals(rePwd)) {
			Toast.makeText(getActivity(), "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			isOk =false;
		} else if (code == null || code.trim().equals("")) {
			Toast.makeText(getActivity(), "请输入验证码", Toast.LENGTH_SHORT).show();
			isOk =false;
		}
		return isOk;
	}
	

	@Override
	public void onClick(View v) {
		Intent ii = null;
		// A single listener serves both forms, dispatching on view id. The ids of the form that
		// was not built never arrive here, because their views were not wired.
		switch (v.getId()) {
		case R.id.imifi_register_mail_dete:
			mailEditText.setText("");
			break;
		case R.id.imifi_register_mail_pwd_dete:
			pwd2EditText.setText("");
			break;
		case R.id.imifi_register_mail_pwd_dete_repit:
			repitMailPwdEdit.setText("");
			break;
		case R.id.imifi_register_mail_get_code_btn:
			// Hides the keyboard before validating, so the toasts are not covered.
			hideWidow();
			String emailStr = mailEditText.getText().toString();
			if(emailStr != null && !emailStr.trim().equals("")){
				//邮箱格式验证
				if(!emailStr.matches("^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")){
					Toast.makeText(getActivity(), "邮箱格式不对，请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}else {
					// The position is passed as a string; registerCodeJONByVolley treats "0" as
					// SMS and any other value as email.
					new getCodeTask().execute(emailStr.trim(),""+position);
				}
			}else {
				Toast.makeText(getActivity(), "请先输入您的邮箱", Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.imifi_register_mail_code_dete:
			code2EditText.setText("");
			break;
		case R.id.imifi_register_mail_protocal_btn:
			ii = new Intent(getActivity(), ProtocalActivity.class);
			ii.putExtra("title", "用户协议");
			getActivity().startActivity(ii);
			getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			break;
		case R.id.imifi_register_phone_get_code_btn:
			hideWidow();
			String phone = mobileEditText.getText().toString();
			if(phone != null && !phone.trim().equals("")){
				//手机号格式验证
				if(!phone.matches("^0?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$")){
					Toast.makeText(getActivity(), "手机号格式不对，请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}else {
					// After the request starts, focus moves to the code field so the user can type
					// the code that was sent.
					new getCodeTask().execute(phone.trim(),""+position);
					code1EditText.requestFocus();
					// About 666 ms later, the Timer thread toggles the soft keyboard for the code
					// field. It checks getActivity() because the fragment may have detached by
					// then, and timer.cancel() ends the Timer thread after this single run.
					final Timer timer = new Timer();  
		                timer.schedule(new TimerTask() {  
		                    public void run() {  
		                        Activity act = getActivity();
		                        if (act != null) {
		                            InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);  
		                            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
		                        }
		                        timer.cancel();
		                    }  
		                }, 666);  
				}
			}else {
				Toast.makeText(getActivity(), "请先输入手机号", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.imifi_register_phone_dete:
			mobileEditText.setText("");
			break;
		case R.id.imifi_register_phone_get_yuyincode_btn:
			// The keyboard is hidden only while the fragment is attached; the hideWidow call
			// itself also checks getActivity().
			if(isAdded()){
				hideWidow();
			}
			String phone2 = mobileEditText.getText().toString();
			if(phone2 != null && !phone2.trim().equals("")){
				//手机号格式验证
				if(!phone2.matches("^0?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$")){
					Toast.makeText(getActivity(), "手机号格式不对，请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}else {
					// The voice task takes only the number; the SMS and email choice does not
					// apply to it.
					new getYuyinCodeTask().execute(phone2.trim());
					code1EditText.requestFocus();
					final Timer timer = new Timer();  
		            timer.schedule(new TimerTask() {  
		            	public void run() {  
		            		Activity act = getActivity();
		            		if (act != null) {
		            			InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);  
		            			inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
		            		}
		            		timer.cancel();
		            	}  
		            }, 666);  
				}
			}else {
				Toast.makeText(getActivity(), "请先输入手机号", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.imifi_register_phone_code_dete:
			code1EditText.setText("");
			break;
		case R.id.imifi_register_phone_pwd_dete:
			pwdEditText.setText("");
			break;
		case R.id.imifi_register_phone_pwd_dete_repit:
			repitPhonePwdEdit.setText("");
			break;
		case R.id.imifi_register_phone_protocal_btn:
			ii = new Intent(getActivity(), ProtocalActivity.class);
			ii.putExtra("title", "用户协议");
			getActivity().startActivity(ii);
			getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取注册验证码接口 email为邮箱，mobile为手机号，两个参数必须传其一 请求方式 POST
	 */
	private void registerCodeJONByVolley(String account,final String type) {
		// Type "0" posts the "mobile" key to the SMS endpoint, and any other type posts the
		// "email" key to the mail endpoint. The response is also parsed differently for each type.
		Map<String, String> form = new HashMap<String, String>();
		String url = null;
		if (type.trim().equals("0")) {
			// 发送短信
			form.put("mobile", "" + account);
			url="https://www.reg-service.example/sendsms";
		} else {
			// 发送邮件
			form.put("email", "" + account);
			url="https://www.reg-service.example/sendemail";
		}
		System.out.println(form);
		System.out.println("url-->"+url);
		VolleyUtil jsonRequest = new VolleyUtil(url, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						if (response != null) {
							try {
								// A returned cookie is saved so that registerJONByVolley can send
								// it back with the registration request.
								if (response.has("Cookie")) {
									AppUtils.setLocalCookie(getActivity(), response.getString("Cookie"));
								}
								// The SMS branch needs code 200 and then an integer response. A
								// response of 1 sets isgetCode, 0 shows a failure toast, and any
								// other value changes nothing.
								if (type.trim().equals("0")) {
									if(response.has("code")){
										int code = response.getInt("code");
										if (code == 200) {
											if(response.has("response")){
												int result = response.getInt("response");
												if (result == 1) {
													// 成功
													isgetCode = true;
													MyToastInfo.ShowToast(getActivity(), "已向手机发送了验证码，请查收");
												} else if (result == 0) {
													// 失败
													MyToastInfo.ShowToast(getActivity(),"请稍后再试或是手机号已经被注册");
												}
											}
										}
									}
								} else {
									// Calls getInt("code") without a has() check, so a reply
									// without "code" throws a JSONException that is only printed
									// below. On "ok" the countdown is stopped and the button is
									// re-enabled at once.
									if (response.getInt("code") == 200) {
										if(response.has("response")){
											String isOk = response.getString("response");
											if (isOk != null && isOk.equals("ok")) {
												// 成功
												isSend = true;
												MyToastInfo.ShowToast(getActivity(), "已向邮箱发送了验证码，请查收");
												if (count != null) {
													count.cancel();
													count = null;
													codeBtn.setText("发送验证码");
													codeBtn.setEnabled(true);
												}
												isYuyin = false;
											} 
										}
									}else if(response.getInt("code") == 500){
										if (response.has("message")){
											isSend = false;
											MyToastInfo.ShowToast(getActivity(),response.getString("message"));
										}
										isYuyin = false;
									} 
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error only the toast appears; the countdown started by
						// getCodeTask keeps running until it expires.
						MyToastInfo.ShowToast(getActivity(), "网络或者服务器异常");
					}
				}, 
				form,1);
		// Volley runs the request off the main thread and delivers both callbacks on the main
		// thread, so the UI calls inside them are allowed.
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	private void getYuyinCodeJONByVolley(String account) {
		// Sends only the "mobile" key to the voice endpoint; the reply format matches the SMS
		// branch above.
		Map<String, String> form = new HashMap<String, String>();
		// 发送语音验证码
		form.put("mobile", "" + account);
		System.out.println(form);
		VolleyUtil jsonRequest = new VolleyUtil("https://www.reg-service.example/sendvoice", 
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						if (response != null) {
							try {
								if (response.has("Cookie")) {
									AppUtils.setLocalCookie(getActivity(), response.getString("Cookie"));
								}
								// On response 1 the countdown is cancelled, and both phone buttons
								// are re-enabled and relabelled at once. Any other value shows a
								// failure toast and leaves the countdown running.
								if(response.has("code") && response.getInt("code") == 200){
									if(response.has("response")){
										int	result = response.getInt("response");
										if (result == 1) {
											// 成功
											isgetCode = true;
											MyToastInfo.ShowToast(getActivity(), "已向手机发送了验证码，请查收");
											if (count != null) {
												count.cancel();
												count = null;
											}
											yuyinBtn.setText("发送语音验证码");
											yuyinBtn.setEnabled(true);
											getCodeBtn.setEnabled(true);
											isYuyin = false;
										}else{
											MyToastInfo.ShowToast(getActivity(),"发送失败，重复发送或者您已经注册过了");
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MyToastInfo.ShowToast(getActivity(), "网络或者服务器异常");
					}
				}, 
				form,1);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * 手机号注册时候的监听事件
	 */
	private void phoneAddListener() {
		// Any edit to the number clears isgetCode, so a code sent to the previous number cannot be
		// used for registration.
		mobileEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				isgetCode = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String account = mobileEditText.getText().toString();
				isgetCode = false;
				// The clear button is visible only while the field holds non-whitespace text; the
				// same rule applies to every field below.
				if (account != null && account.trim().length() > 0) {
					mobileDeleBtn.setVisibility(View.VISIBLE);
				} else {
					mobileDeleBtn.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		code1EditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				String pwd = code1EditText.getText().toString();
				if (pwd != null && pwd.trim().length() > 0) {
					codeDeleBtn.setVisibility(View.VISIBLE);
				} else {
					codeDeleBtn.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		pwdEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				String pwd = pwdEditText.getText().toString();
				if (pwd != null && pwd.trim().length() > 0) {
					pwdDeleBln.setVisibility(View.VISIBLE);
				} else {
					pwdDeleBln.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		// Keeps isPhoneAgree equal to the checkbox state; update reads the flag, not the checkbox.
		phoneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					isPhoneAgree = true;
				} else {
					isPhoneAgree = false;
				}
			}
		});
		repitPhonePwdEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				String pwd = repitPhonePwdEdit.getText().toString();
				if (pwd != null && pwd.trim().length() > 0) {
					repwdDeleBln.setVisibility(View.VISIBLE);
				} else {
					repwdDeleBln.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		
	}
	

	/**
	 * 邮箱注册时候的监听事件
	 */
	private void emailAddListener() {
		/**
		 * 用户输入时输入框显示控制事件
		 */
		mailEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
					// Any edit to the address clears isSend, so the user must request a new code
					// for the changed address.
					isSend = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				String account = mailEditText.getText().toString();
				if (account != null && account.trim().length() > 0) {
					mailDeleBtn.setVisibility(View.VISIBLE);
				} else {
					mailDeleBtn.setVisibility(View.INVISIBLE);
				}
				isSend = false;
			}
		});
		
		pwd2EditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				String pwd = pwd2EditText.getText().toString();
				if (pwd != null && pwd.trim().length() > 0) {
					pwd2DeleBln.setVisibility(View.VISIBLE);
				} else {
					pwd2DeleBln.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		
		code2EditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,	int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String pwd = code2EditText.getText().toString();
				if (pwd != null && pwd.trim().length() > 0) {
					code2DeleBtn.setVisibility(View.VISIBLE);
				} else {
					code2DeleBtn.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		// Keeps isMailAgree in step with the checkbox, for the same check in update.
		mailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					isMailAgree = true;
				} else {
					isMailAgree = false;
				}
			}
		});
		
		repitMailPwdEdit.addTextChangedListener(new TextWatcher() {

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
				String pwd = repitMailPwdEdit.getText().toString();
				if (pwd != null && pwd.trim().length() > 0) {
					repwd2DeleBln.setVisibility(View.VISIBLE);
				} else {
					repwd2DeleBln.setVisibility(View.INVISIBLE);
				}
			}
		});
		
	}

	/**
	 * 注册接口 email为邮箱，mobile为手机号，两个参数必须传其一 valicode 为邮箱或者手机验证码
	 */
	private void registerJONByVolley(String account,String valicode,String pwd,String type) {
		// Type "1" selects email registration, and every other value, including "0", selects
		// mobile registration. For positions 0 and 1 this matches the choice made in
		// registerCodeJONByVolley.
		Map<String, String> form = new HashMap<String, String>();
		String url = null;
		if (type.trim().equals("1")) {
			//邮箱注册
			form.put("email", "" + account);
			url="https://www.reg-service.example/emailreg";
		} else {
			//手机号注册
			form.put("mobile", "" + account);
			url="https://www.reg-service.example/mobilereg";
		}
		form.put("valicode", "" + valicode);
		// The password is put in the form only after passing through MD5Util.Md5.
		form.put("pwd", "" + MD5Util.Md5(pwd));
		System.out.println(url);
		VolleyUtil jsonRequest = new VolleyUtil(url, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The dialog is dismissed here because registerTask.onPostExecute runs
						// before this reply arrives and does not close it.
						if(pdialog != null && pdialog.isShowing())
							pdialog.dismiss();
						System.out.println("response=" + response);
						if (response != null) {
							try {
								if (response.has("Cookie")) {
									AppUtils.setLocalCookie(getActivity(), response.getString("Cookie"));
								}
									if(response.has("code")){
										if (response.getInt("code") == 200) {
											if(response.has("response")){
												// On "ok" the host must be a RegisterActivity,
												// because it is cast in order to call myfinish. A
												// "sms_verify_error" response shows a code error,
												// and other response strings show nothing.
												if (response.getString("response").equals("ok")) {
													// 成功
													Toast.makeText(getActivity(),"注册成功" , Toast.LENGTH_SHORT).show();
													((RegisterActivity)getActivity()).myfinish();
												}else if(response.getString("response").equals("sms_verify_error")){
													Toast.makeText(getActivity(), "验证码错误",Toast.LENGTH_SHORT).show();
												}
											}
										} else {
											Toast.makeText(getActivity(),"注册失败，请重试" , Toast.LENGTH_SHORT).show();
										}
									}else{
										Toast.makeText(getActivity(),"注册失败，请重试" , Toast.LENGTH_SHORT).show();
									}
								
							}catch (JSONException e) {
							  MyToastInfo.ShowToast(getActivity(), "数据解析异常");
							}
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The error path dismisses the dialog through the handler, which skips the
						// dismissal if the activity is finishing.
						handler.sendEmptyMessage(RigsterInstanceFragment.this.DISMISS_DIALOG);
						MyToastInfo.ShowToast(getActivity(), "网络或者服务器异常");
					}
				}, 
				form,1);
		// The cookie saved from an earlier code request is sent back; nothing is attached when the
		// stored string is empty.
		String localCookieStr = AppUtils.getLocalCookie(getActivity());
		if(!localCookieStr.equals("")){
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	public void update(int position) {
		// Any running countdown is stopped before submitting. This method is public, so the host
		// triggers registration through it.
		if (count != null) {
			count.cancel();
			count = null;
		}
		if(isAdded()){
			hideWidow();
		}
		this.position = position;
		if (this.position == 0) {
			String mobile = mobileEditText.getText().toString();
			String code = code1EditText.getText().toString();
			String pwd = pwdEditText.getText().toString();
			String rePwd = repitPhonePwdEdit.getText().toString();
			// Checks run in this order: agreement, then the field rules, then whether a code was
			// obtained. Each failure shows exactly one toast.
			if(isPhoneAgree){
				if(phoneRigsterCheckInfo(mobile, pwd, rePwd, code)){
					if(isgetCode){
						// The phone branch passes the trimmed code, while the email branch below
						// passes code2 exactly as typed.
						new registerTask().execute(mobile.trim(),code.trim(),pwd.trim(),""+position);
					}else {
						MyToastInfo.ShowToast(getActivity(), "请获取验证码");
					}
				}
			}else {
				MyToastInfo.ShowToast(getActivity(), "您还没同意爱米菲用户协议");
			}
		} else {
			String email = mailEditText.getText().toString();
			String pwd2 = pwd2EditText.getText().toString();
			String code2 = code2EditText.getText().toString();
			String rePwd = repitMailPwdEdit.getText().toString();
			if(isMailAgree){
				if(mailRigsterCheckInfo(email, pwd2, rePwd, code2)){
					if(isSend){
						new registerTask().execute(email.trim(),code2,pwd2.trim(),""+position);
					}else {
						MyToastInfo.ShowToast(getActivity(), "请获取验证码");
					}
				}
			}else {
				MyToastInfo.ShowToast(getActivity(), "您还没同意爱米菲用户协议");
			}
		}
	}

	/**
	 * Clears the code flag only for the given form, along with isYuyin and any countdown, so the
	 * next submission requires a fresh code request.
	 */
	public void resetData(int item) {
		position = item;
		if (position == 0) {
			isgetCode = false;
		} else {
			isSend = false;
		}
		isYuyin = false;
		
		if (count != null) {
			count.cancel();
			count = null;
		}
	}
	
	
	
	/**
	 * 定义一个倒计时的内部类
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
		    super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {//计时完毕时触发    
			// Restores the button that the countdown disabled. For the phone form, isYuyin decides
			// which label to reset, and both phone buttons become usable again.
			if (position == 0) {
				if(isYuyin){
					yuyinBtn.setText("发送语音验证码");
					yuyinBtn.setEnabled(true);
					getCodeBtn.setEnabled(true);
					isYuyin = false;
				}else {
					getCodeBtn.setText("发送短信验证码");
					getCodeBtn.setEnabled(true);
					yuyinBtn.setEnabled(true);
				}
			} else {
				codeBtn.setText("发送邮箱验证码");
				codeBtn.setEnabled(true);
			}
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
		    // Integer division drops the fraction, so 59999 ms shows "59秒". For the phone form,
		    // both buttons stay disabled on every tick, whichever request started the count.
		    if (position == 0) {
		    	if(isYuyin){
		    		yuyinBtn.setEnabled(false);
		    		getCodeBtn.setEnabled(false);
		        	yuyinBtn.setText(millisUntilFinished/1000 + "秒");
		    	}else {
		    		getCodeBtn.setEnabled(false);
		        	getCodeBtn.setText(millisUntilFinished/1000 + "秒");
		        	yuyinBtn.setEnabled(false);
				}
		    } else {
		    	codeBtn.setEnabled(false);
		        codeBtn.setText(millisUntilFinished/1000 + "秒");
		    }
		}
	}

	
	//Handler处理UI更新
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped once the cached activity is null or finishing, so no dialog is
			// shown on or dismissed from a closing screen.
			if(activity == null || activity.isFinishing()){
				return;
			}
			switch (msg.what) {
			case SHOW_DIALOG:
				if(activity == null || activity.isFinishing()){
					return;
				}
				// The dialog is built once and reused; the isShowing check prevents a second
				// show() call.
				if(pdialog == null){
					pdialog = new CustomProgressDialog(activity);
				}
				if(pdialog != null && !pdialog.isShowing()){
					pdialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if(activity == null || activity.isFinishing()){
					return;
				}
				if(pdialog != null && pdialog.isShowing())
					pdialog.dismiss();
				break;
			case INT_GET_INFO_FAILED:
				// Both failure codes show a toast and then queue a DISMISS_DIALOG message rather
				// than dismissing the dialog directly.
				Toast.makeText(getActivity(), "注册失败，请重试", Toast.LENGTH_SHORT).show();
				handler.sendEmptyMessage(RigsterInstanceFragment.this.DISMISS_DIALOG);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(activity, "连接超时！");
				handler.sendEmptyMessage(RigsterInstanceFragment.this.DISMISS_DIALOG);
				break;
			}
		};
	};
	
	/**
	 * doInBackground only queues the Volley request and returns at once, so onPostExecute runs
	 * before the server answers. The dialog is therefore closed in registerJONByVolley's
	 * callbacks.
	 */
	class registerTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(RigsterInstanceFragment.this.SHOW_DIALOG);
		}
		@Override
		protected String doInBackground(String... param) {
			registerJONByVolley(param[0],param[1],param[2],param[3]);
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			// 对话框在请求返回后关闭
	    }
	}
	
	class getCodeTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// Clearing isYuyin makes the new countdown relabel the SMS or email button. Cancelling
			// the old timer first keeps only one count running.
			isYuyin = false;
			if (count != null) {
				count.cancel();
				count = null;
			}
			count = new TimeCount(60000, 1000);
			if (position == 0) {
				// The click listener is removed only until onPostExecute, which follows as soon as
				// the request is queued. During the rest of the 60 seconds, the disabled buttons
				// are what stop repeated taps.
				getCodeBtn.setOnClickListener(null);
				count.start();
			} else {
				codeBtn.setOnClickListener(null);
				count.start();
			}
			handler.sendEmptyMessage(RigsterInstanceFragment.this.SHOW_DIALOG);
		}
		@Override
		protected String doInBackground(String... param) {
			registerCodeJONByVolley(param[0],param[1]);
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			if (position == 0) {
				getCodeBtn.setOnClickListener(RigsterInstanceFragment.this);
			} else {
				codeBtn.setOnClickListener(RigsterInstanceFragment.this);
			}
			 // The dialog closes as soon as the request is queued, not when the reply arrives.
			 handler.sendEmptyMessage(RigsterInstanceFragment.this.DISMISS_DIALOG);
		}
	}
	
	class getYuyinCodeTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// Setting isYuyin makes TimeCount label yuyinBtn and disable getCodeBtn for the 60
			// seconds.
			isYuyin = true;
			if (count != null) {
				count.cancel();
				count = null;
			}
			count = new TimeCount(60000, 1000);
			yuyinBtn.setOnClickListener(null);
			count.start();
			handler.sendEmptyMessage(RigsterInstanceFragment.this.SHOW_DIALOG);
		}
		@Override
		protected String doInBackground(String... param) {
			getYuyinCodeJONByVolley(param[0]);
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			// The listener is restored right after the request is queued, and the dialog closes
			// before the reply arrives.
			yuyinBtn.setOnClickListener(RigsterInstanceFragment.this);
			handler.sendEmptyMessage(RigsterInstanceFragment.this.DISMISS_DIALOG);
		}
	}
	
	private void hideWidow(){
		// Does nothing when the fragment is detached. Otherwise it hides the keyboard using the
		// window token of the activity's decor view.
		if(getActivity() != null){
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
