/*
 * Lets the user replace the phone number bound to a SIM entry and sends the change to the server.
 * onCreate reads the entry's id and current number from the launching intent, initView looks up
 * the widgets, and initData wires the clicks and shows the current number as a hint. A bind tap
 * checks the input and connectivity, then addSimBox queues a progress dialog on the handler and
 * issues the request, and the response listeners queue its dismissal. A success closes the screen
 * through myfinish.
 */
package net.taltania.imifi.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.NetWorkUtil;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class EditSimActivity extends BaseActivity implements
		OnClickListener{
	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private ImageButton imsi_delete = null;
	private EditText simBox_imsi = null;
	private Button bind_simBox = null;
	/**
	 * Id of the SIM entry being edited; 0 when the launching intent has no sim_id extra. It is
	 * sent unchanged as the id query parameter.
	 */
	private int simid;
	/**
	 * Current number, used only as the input hint; may be null.
	 */
	private String simnum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editsim);
		simid = getIntent().getIntExtra("sim_id", 0);
		simnum = getIntent().getStringExtra("sim_num");
		System.out.println("simid:"+simid);
		System.out.println("simnum:"+simnum);
		initView();
		initData();
	}

	private void initData() {
		titleText.setText("编辑SIM卡");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.INVISIBLE);
		backBtn.setOnClickListener(this);
		imsi_delete.setOnClickListener(this);
		bind_simBox.setOnClickListener(this);
		// The number goes in as a hint, not as text, so the field starts empty and a bind tap with
		// nothing typed is rejected instead of resending the old number.
		if(simnum != null && ! simnum.isEmpty()){
			simBox_imsi.setHint(simnum);
		}else{
			simBox_imsi.setHint("输入电话号码");
		}
		
		simBox_imsi.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button shows only while the trimmed input is non-empty, so input made
				// only of spaces keeps it hidden.
				if (simBox_imsi != null
						&& !simBox_imsi.getText().toString().trim().isEmpty()
						&& simBox_imsi.getText().toString().trim().length() > 0) {
					imsi_delete.setVisibility(View.VISIBLE);
				} else {
					imsi_delete.setVisibility(View.INVISIBLE);
				}
			}

		});
	}

	private void initView() {
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_bindsimbox_action_bar);
		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		imsi_delete = (ImageButton) findViewById(R.id.imsi_delete);
		simBox_imsi = (EditText) findViewById(R.id.simBox_imsi);
		bind_simBox = (Button) findViewById(R.id.bind_simBox);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imsi_delete://清除IMSI号码
			simBox_imsi.setText("");
			break;
		case R.id.bind_simBox://绑定
			// Trimmed before the check, so whitespace-only input counts as empty and gets the
			// enter-number toast.
			String imsi = simBox_imsi.getText().toString().trim();
			if(imsi != null && !imsi.isEmpty()){
				if(NetWorkUtil.isNetWorkConnected(this)){
					addSimBox(imsi);
				}else{
					MyToastInfo.ShowToast(this, "网络异常,请检查后重试");
				}
			}else{
				MyToastInfo.ShowToast(this, "请输入电话号码");
			}
			
			break;
		default:
			break;
		}
	}

	public void addSimBox(String imsi) {
		// 修改sim卡绑定的电话号码
		// 将对话框最好放在消息循环队列中去执行
		Message message = new Message();
		// The dialog is shown through the handler rather than inline; DISMISS messages use the
		// same queue, so show and dismiss run in the order they were sent.
		message.what = SHOW_DIALOG;
		handler.sendMessage(message);
		// Uri.encode percent-escapes the number so characters such as + or spaces survive in the
		// query; for example "+1 2" becomes "%2B1%202".
		final String url = "https://www.service.example/app/changebindsimboxphone?"
				+ "&authorize_id=" + MyApplication.getInstance().getAuthorize_id()
				+ "&id="+simid+"&phone="+Uri.encode(imsi);
		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Only a body with a code field is acted on. The dismiss message goes out
						// before the code is read, so the dialog closes for success and failure
						// alike.
						if (response != null && response.has("code")) {
							Message message = new Message();
							message.what = DISMISS_DIALOG;
							handler.sendMessage(message);
							try {
								int code = response.getInt("code");
								// On 200 the server's response text is toasted and the screen
								// closes. On 404 a retry toast shows and the screen stays open.
								// Any other code only dismisses the dialog.
								switch (code) {
								case 200:// 修改成功
									MyToastInfo.ShowToast(getApplicationContext(),
											response.getString("response"));
									if (pdialog != null && pdialog.isShowing()) {
										pdialog.dismiss(); // 关闭提示框
									}
									myfinish();
									break;
								case 404:// 修改失败
									MyToastInfo.ShowToast(getApplicationContext(),
											"修改失败,请重新重试");
									break;
								default:
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						// A network or HTTP failure only closes the dialog; no toast is shown and
						// the screen stays open for another try.
						Message message = new Message();
						message.what = DISMISS_DIALOG;
						handler.sendMessage(message);
					}
				}, null, Request.Method.GET);
		String localCookieStr = AppUtils.getLocalCookie(this);
		// The stored session cookie is attached only when a non-empty one exists.
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	private final int SHOW_DIALOG = 0x00;
	private final int DISMISS_DIALOG = 0x01;

	/**
	 * Created as a field, so it binds to the looper of the thread that builds the activity, the
	 * main thread, where the dialog calls must run.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_DIALOG:
				if (EditSimActivity.this != null
						&& !EditSimActivity.this.isFinishing()) {
					// The dialog is created on first use and reused by later requests. Both
					// branches do nothing once the activity is finishing.
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(EditSimActivity.this);
					}
					if (pdialog != null && !pdialog.isShowing()) {
						pdialog.show(); // 显示提示框
					}
				}
				break;
			case DISMISS_DIALOG:
				if (EditSimActivity.this != null
						&& !EditSimActivity.this.isFinishing()) {
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss(); // 关闭提示框
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and sent through myfinish, so it plays the same slide-out animation as
		// the action-bar back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void myfinish() {
		// Clears the action-bar view references, finishes, sets the reverse slide and requests a
		// collection. The transition call must come right after finish to affect the closing
		// animation.
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
	
}
