/*
 * Lets the user give data to another device: the user enters a number of 100M units and a target
 * serial number, confirms in a dialog, and the app then sends a donation request. A click on the
 * donate button first checks connectivity, then validates both fields, then shows the confirmation
 * dialog, whose positive button issues the request. The server's message is shown as a toast for
 * code 200 or 500. Back, from the action bar or the hardware key, returns to the account screen.
 */
package net.taltania.imifi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.NetWorkUtil;
import net.taltania.imifi.util.VolleyUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DonateActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleText = null;
	private Button saveBtn = null;
	private ImageButton backBtn = null;
	private RelativeLayout actionbalayout = null;
	private Button donateButton = null;
	private EditText num = null;
	private EditText seq = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donate_layout);
		initView();
		initDate();
	}

	private void initDate() {

	}

	private void initView() {
		actionbalayout = (RelativeLayout) findViewById(R.id.imifi_my_donate_action_bar);

		backBtn = (ImageButton) actionbalayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbalayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbalayout
				.findViewById(R.id.imifi_title_str);

		titleText.setText("流量转增");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);

		num = (EditText) findViewById(R.id.num);
		seq = (EditText) findViewById(R.id.seq);
		donateButton = (Button) findViewById(R.id.donateButton);

		donateButton.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			bank();
			break;
		case R.id.donateButton:
			// Both fields are trimmed before validation, and the trimmed values are the ones the
			// dialog and the request use.
			String nu = num.getText().toString().trim();
			String se = seq.getText().toString().trim();
			// Connectivity is checked before validation, so with no network no field errors are
			// shown.
			if(NetWorkUtil.isNetWorkConnected(getApplicationContext())){
				if(ckeckEdit(nu, se)){
					showTipsDialog(nu, se);
				}
			}else{
				MyToastInfo.ShowToast(getApplicationContext(), "网络异常，请设置网络后重试");
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		boolean flag;
		// Key code 4 is the back key, and it is handled the same way as the action bar back
		// button.
		if (key == 4) {
			bank();
			flag = true;
		} else {
			flag = super.onKeyDown(key, event);
		}
		return flag;
	}

	private void bank() {
		Intent intent = new Intent(this, MyAccountActvity.class);
		// CLEAR_TOP with SINGLE_TOP returns to an existing account screen in the task, dropping
		// the activities above it, instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * 转账提示
	 */
	private void showTipsDialog(String num, String seq) {

		final String nu = num;
		final String se = seq;

		final Dialog dialog = new Dialog(DonateActivity.this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();
		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog
				.findViewById(R.id.dialog_all_message);
		titleText.setText("流量转赠");
		// The count is multiplied by 100 for display, so an entry of 5 reads as 500M. ckeckEdit
		// has already limited it to one to seven digits, so valueOf cannot fail here.
		messageText.setText("你将向" + se + "设备转赠流量" + Integer.valueOf(num).intValue()
				* 100 + "M");

		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog
				.findViewById(R.id.dialog_all_positive);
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
				// The request is sent only from the positive button, after the dialog is
				// dismissed, and cancel just closes the dialog.
				dialog.dismiss();
				DonateJSONByVolley(nu, se);
			}
		});

	}
	
	protected void DonateJSONByVolley(String nu,String se) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		// user input is encoded so it cannot add query parameters
		String url="https://api.vendor.example/app/donation/data?&authorize_id="
				+ MyApplication.getInstance().getAuthorize_id() + "&num=" + Uri.encode(nu)
				+ "&seq=" + Uri.encode(se);
		VolleyUtil jsonRequest = new VolleyUtil(
				url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						System.out.println("donate=" + response);
						// A reply without a code is ignored silently, as are JSON errors and
						// network errors below.
						if (response == null || !response.has("code")) {
							return;
						}
						try {
							if (response.has("Cookie")) {
								AppUtils.setLocalCookie(
										DonateActivity.this,
									response.getString("Cookie"));
							}
							// Code 200 shows the response field and code 500 shows the message
							// field, while any other code shows nothing.
							int code = response.getInt("code");
							if (code == 200) {
								String message = response
										.getString("response");
								MyToastInfo.ShowToast(getApplicationContext(),
										message);
							}
							if (code == 500) {
								String message = response.getString("message");
								MyToastInfo.ShowToast(getApplicationContext(),
										message);
							}
						} catch (JSONException e) {

						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}, null, 0);
		String localCookieStr = AppUtils.getLocalCookie(this);
		if(!localCookieStr.equals("")){
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * 检查用户输入的格式是否正确
	 */
	private boolean ckeckEdit(String num, String seq) {
		// Both fields are checked independently, so two toasts can appear when both are invalid.
		boolean result = true;
		// An empty count fails first. Otherwise it must be one to seven digits, so the largest
		// value, 9999999, becomes 999999900 after multiplying by 100, which still fits in an int.
		if (num == null || TextUtils.isEmpty(num)) {
			MyToastInfo.ShowToast(getApplicationContext(), "流量值小于100M不能转赠");
			result = false;
		} else if (!num.matches("[0-9]{1,7}")) {
			// 份数乘以100后仍须在int范围内
			MyToastInfo.ShowToast(getApplicationContext(), "请输入正确的份数");
			result = false;
		}
		// The serial number needs at least ten characters, and its content is not otherwise
		// checked here.
		if (seq == null || TextUtils.isEmpty(seq) || seq.length() < 10) {
			MyToastInfo.ShowToast(getApplicationContext(), "序列号错误，无法转赠");
			result = false;
		}
		return result;
	}
}
