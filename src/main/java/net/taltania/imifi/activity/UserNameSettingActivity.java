/*
 * Lets the user edit a first and last name on a UserInfo passed in the intent under "userinfo" and
 * posts the change to the server. onCreate reads the UserInfo, binds the views, fills the two
 * fields and wires the listeners; each field's watcher shows its clear button only while that
 * field holds non-blank text. Saving writes both names into the UserInfo and starts CommitTask,
 * which detaches the save listener, asks the handler to show a progress dialog and queues a Volley
 * POST. A reply with code 200 finishes the screen, while a failure or timeout goes through the
 * handler, which shows a toast, dismisses the dialog and reattaches the save listener.
 */
package net.taltania.imifi.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.UserInfo;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @翻译： 我的个人信息中修改名字
 */
public class UserNameSettingActivity extends BaseActivity implements View.OnClickListener{
	
	private RelativeLayout actionbarLayout = null;
	/**
	 * Created lazily by the handler on SHOW_DIALOG, then dismissed on DISMISS_DIALOG or in
	 * onDestroy.
	 */
	private CustomProgressDialog pdialog = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	
	private EditText fistNameText = null;
	private EditText lastNameText = null;
	
	private ImageButton fistDeleBtn = null;
	private ImageButton lastDeleBtn = null;
	
	/**显示dialog**/
	private final int SHOW_DIALOG = 0;
	/**关闭dialog**/
	private final int DISMISS_DIALOG = 1;
	/**获取数据失败**/
	private final int INT_GET_INFO_FAILED = 2;
	/**切换activity**/
	private final int INT_SWITCH_ACTICITY = 3;
	/**连接超时**/
	private final int INT_TIME_OUT = 4;
	private final int INT_DATA = 5;
	
	/**
	 * The record being edited; stays null when the intent has no "userinfo" extra, in which case
	 * the fields start empty and saving sends nothing.
	 */
	private UserInfo user = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_name_layout);
		
		user =(UserInfo) this.getIntent().getParcelableExtra("userinfo");
		
		// initview must run first, because initData and addListener dereference the views it looks
		// up.
		initview();
		initData();
		addListener();
	}

	private void addListener() {
		
		fistNameText.addTextChangedListener(new TextWatcher() {
			
		@Override		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override		
		public void afterTextChanged(Editable e) {
			// Whitespace-only text such as "  " trims to length 0, so the clear button stays
			// hidden until a visible character is typed.
			String info = fistNameText.getText().toString();
			if(info != null && info.trim().length() > 0) {
				fistDeleBtn.setVisibility(View.VISIBLE);
			}else {
				fistDeleBtn.setVisibility(View.INVISIBLE);
			}
		}
	});
		
	lastNameText.addTextChangedListener(new TextWatcher() {
		
		@Override		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override		
		public void afterTextChanged(Editable e) {
			// Same rule as the first-name watcher, applied to the last-name clear button.
			String info = lastNameText.getText().toString();
			if(info != null && info.trim().length() > 0) {
				lastDeleBtn.setVisibility(View.VISIBLE);
			}else {
				lastDeleBtn.setVisibility(View.INVISIBLE);
			}
		}
	});
	}

	private void initData() {
		titleText.setText("个人信息");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);
		
		backBtn.setOnClickListener(this);
		saveBtn.setText("保存");
		
		fistDeleBtn.setOnClickListener(this);
		lastDeleBtn.setOnClickListener(this);		
		
		saveBtn.setOnClickListener(this);
		
		if(user != null){
			fistNameText.setText(user.getName_before());
			lastNameText.setText(user.getName_after());
			// Moves each cursor to the end of the loaded text, e.g. index 5 for "abcde", so typing
			// continues the existing name.
			fistNameText.setSelection(fistNameText.getText().length());
			lastNameText.setSelection(lastNameText.getText().length());
		}
	}

	private void initview() {
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_user_name_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		
		fistNameText = (EditText) findViewById(R.id.imifi_user_name_first_edit);
		lastNameText = (EditText) findViewById(R.id.imifi_user_name_last_edit);
		
		fistDeleBtn = (ImageButton) findViewById(R.id.imifi_user_name_first_dete);
		lastDeleBtn = (ImageButton) findViewById(R.id.imifi_user_name_last_dete);
	}

	@Override
	protected void onDestroy() {
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Clears the view references, finishes with a left-to-right slide and requests a collection;
	 * used by the back button, the back key and a successful save.
	 */
	private void myfinish() {
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		fistNameText = null;
		lastNameText = null;
		fistDeleBtn = null;
		lastDeleBtn = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.title_right_btn:
			String fistName = fistNameText.getText().toString();
			String lastName = lastNameText.getText().toString();
			// Both names must be non-blank after trimming, but the untrimmed text is what gets
			// stored, so " ab " is sent with its spaces.
			if(fistName != null && !fistName.trim().equals("") && lastName != null && !lastName.trim().equals("")) {
				// With no UserInfo from the intent, a complete name triggers neither the request
				// nor a toast.
				if(user != null){
					user.setName_before(fistName);
					user.setName_after(lastName);
					
					new CommitTask().execute();	
				}
			}else{
				MyToastInfo.ShowToast(this, "请输入完整姓名");
			}
			break;
		case R.id.imifi_user_name_first_dete:
			fistNameText.setText("");
			break;
		case R.id.imifi_user_name_last_dete:
			lastNameText.setText("");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the form fields authorize_id, userId, nameBefore and nameAfter, with a null name sent
	 * as an empty string, and queues the request on the application's queue; the listeners report
	 * back through handler.
	 */
	private void commitUserInfoJSONByVolley(UserInfo userinfo) {

		//post format
		Map<String, String> map = new HashMap<String, String>();
		map.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		if (userinfo.getName_before() != null) {
			map.put("nameBefore", userinfo.getName_before());
		} else {
			map.put("nameBefore", "");
		}
		
		// Concatenating with "" turns the id into its string form for the form map.
		map.put("userId", userinfo.getId() + "");
		
		if (userinfo.getName_after() != null) {
			map.put("nameAfter", userinfo.getName_after());
		} else {
			map.put("nameAfter", "");
		}
		
		String url = "https://www.vendor.example/app/appuserupd";
		System.out.println("url-->"+url);
		
		VolleyUtil jsonRequest = new VolleyUtil(
				url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						// A reply without "code" counts as a failure; a "Cookie" field, when
						// present, is stored before the code is read, so it is kept even when the
						// update is rejected.
						if (response != null && response.has("code")) {
							try {
								if(response.has("Cookie")){
									AppUtils.setLocalCookie(UserNameSettingActivity.this, response.getString("Cookie"));
								}
								
								int code = response.getInt("code");
								if (code == 200) {
									MyToastInfo.ShowToast(UserNameSettingActivity.this, "修改成功");
									// No DISMISS_DIALOG is sent on success; the dialog is closed
									// in onDestroy once the finished activity is destroyed.
									myfinish();
								} else {
									handler.sendEmptyMessage(INT_GET_INFO_FAILED);
								}
							} catch (JSONException e) {
								handler.sendEmptyMessage(INT_GET_INFO_FAILED);
							}
						} else {
							handler.sendEmptyMessage(INT_GET_INFO_FAILED);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						// Timeouts get their own message so the user sees a timeout toast instead
						// of the generic failure.
						if (arg0 instanceof TimeoutError) {
							handler.sendEmptyMessage(INT_TIME_OUT);
						} else {
							handler.sendEmptyMessage(INT_GET_INFO_FAILED);
						}
					}
				}, map, 1);
		String localCookieStr = AppUtils.getLocalCookie(UserNameSettingActivity.this);
		// The stored cookie is attached only when the stored string is non-empty.
		if(!localCookieStr.equals("")){
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// The back key goes through myfinish for the same exit animation and cleanup as the back
		// button, and returning true marks it handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}	
	
	/**
	 * Runs the UI side of the request: SHOW_DIALOG and DISMISS_DIALOG manage the progress dialog,
	 * while INT_TIME_OUT and INT_GET_INFO_FAILED show a toast and then post DISMISS_DIALOG.
	 * Messages arriving once the activity is finishing are dropped.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (UserNameSettingActivity.this == null
					|| UserNameSettingActivity.this.isFinishing()) {
				return;
			}

			switch (msg.what) {
			case SHOW_DIALOG:
				if (UserNameSettingActivity.this != null && !UserNameSettingActivity.this.isFinishing()) {
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(
								UserNameSettingActivity.this);
					}
					if (pdialog != null && !pdialog.isShowing()) {
						pdialog.show();
					}
				}
				break;
			case DISMISS_DIALOG:
				if (saveBtn != null) {
					// Undoes the detach made in onPreExecute, so the user can save again after a
					// failure.
					saveBtn.setOnClickListener(UserNameSettingActivity.this);
				}
				if (UserNameSettingActivity.this != null
						&& !UserNameSettingActivity.this.isFinishing()
						&& pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(UserNameSettingActivity.this, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(UserNameSettingActivity.this, "无法获取数据");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			}
		}
	};

	/**
	 * onPreExecute blocks a second tap by removing the save listener and shows the dialog;
	 * doInBackground only queues the Volley request and returns at once, so completion is
	 * signalled by the response listeners rather than onPostExecute.
	 */
	class CommitTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			saveBtn.setOnClickListener(null);
			handler.sendEmptyMessage(SHOW_DIALOG);
		}
		@Override
		protected String doInBackground(String... params) {
			commitUserInfoJSONByVolley(user);
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			// 请求返回后由handler关闭dialog并恢复保存按钮
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate on first start too, reloading user from the same intent extra.
		user =(UserInfo) this.getIntent().getParcelableExtra("userinfo");
	}
}
