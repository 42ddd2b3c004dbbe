/*
 * Shows the signed-in user's profile screen. Each time the screen resumes it posts the stored
 * authorize_id to the server, parses the returned JSON into a UserInfo and fills the text rows
 * from it. Tapping a row opens an edit screen and passes the current user along. The sex row opens
 * a bottom dialog whose choice is posted at once and then fetched back. The logout button opens a
 * confirm dialog that clears local login state. Network callbacks report failures through the
 * shared handler, which shows toasts and hides the progress dialog, and both dialogs send their
 * button taps back to onClick.
 */
package net.taltania.imifi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.UserInfo;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.ReadFile;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so taps on the back button, every profile row and the sex
 * dialog's three buttons all go through the single switch in onClick.
 */
public class PersonActivity extends BaseActivity implements OnClickListener {

	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;

	private Button imifi_loginout_btn;
	
	private TextView nameText = null;
	private TextView emailText = null;
	private TextView sexText = null;
	private TextView phoneText = null;
	private TextView cardText = null;
	private TextView addressText = null;

	private LinearLayout nameLayout = null;
	private LinearLayout sexLayolut = null;
	private LinearLayout phoneLayolut = null;
	private LinearLayout cardLayolut = null;
	private LinearLayout addressLayolut = null;
	private LinearLayout passwordLayout = null;
	
	/**
	 * Sex-choice dialog, created on first use and reused afterwards; onClick dismisses it before
	 * handling a choice. The logout dialog uses its own local instance instead.
	 */
	private AlertDialog dialog = null;
	/**
	 * Cached lazily by both dialog builders, which use the display width to stretch the dialog
	 * across the screen.
	 */
	private WindowManager windowManager = null;

	/**
	 * Null until the first successful fetch and replaced by each later one; every edit row and sex
	 * button checks it, so taps made before data arrives do nothing.
	 */
	private UserInfo user = null;
	private Display display = null;

	/**
	 * Message codes for the handler below; each needs a distinct value because handleMessage
	 * switches on them.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_SWITCH_ACTICITY = 3;
	private final int INT_TIME_OUT = 4;
	private final int INT_DATA = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_layout);
		// Registers this screen with MyApplication, the same object whose finishAllActivity is
		// called on logout.
		MyApplication.addActivity(this);
		// initview must run first, because initData attaches listeners to the views it finds.
		initview();
		initData();

	}

	private void initData() {
		titleText.setText("个人信息");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);

		imifi_loginout_btn.setOnClickListener(this);

		backBtn.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		sexLayolut.setOnClickListener(this);
		phoneLayolut.setOnClickListener(this);
		cardLayolut.setOnClickListener(this);
		addressLayolut.setOnClickListener(this);
		passwordLayout.setOnClickListener(this);
	}

	private void initview() {
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_person_action_bar);
		// These three are looked up inside the action bar view rather than the whole content view.
		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout
				.findViewById(R.id.imifi_title_str);
		
		imifi_loginout_btn = (Button) findViewById(R.id.imifi_loginout_btn);
		
		nameText = (TextView) findViewById(R.id.imifi_person_name_text);
		emailText = (TextView) findViewById(R.id.imifi_person_email_text);
		sexText = (TextView) findViewById(R.id.imifi_person_sex_text);
		phoneText = (TextView) findViewById(R.id.imifi_person_phone_text);
		cardText = (TextView) findViewById(R.id.imifi_person_identify_text);
		addressText = (TextView) findViewById(R.id.imifi_person_address_text);

		nameLayout = (LinearLayout) findViewById(R.id.imifi_person_name_layout);
		sexLayolut = (LinearLayout) findViewById(R.id.imifi_person_sex_layout);
		phoneLayolut = (LinearLayout) findViewById(R.id.imifi_person_phone_layout);
		cardLayolut = (LinearLayout) findViewById(R.id.imifi_person_identify_layout);
		addressLayolut = (LinearLayout) findViewById(R.id.imifi_person_address_layout);
		passwordLayout = (LinearLayout) findViewById(R.id.imifi_person_password_layout);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shared exit path for the on-screen back button and the hardware back key, so both use the
	 * same slide-to-right animation.
	 */
	private void myfinish() {
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_person_name_layout:
			if (user != null) {
				// The whole UserInfo goes as the "userinfo" extra, so it must be Parcelable or
				// Serializable. Changes made there appear here because onResume fetches again on
				// return.
				Intent intent = new Intent(this, UserNameSettingActivity.class);
				intent.putExtra("userinfo", user);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
			break;
		case R.id.imifi_person_sex_layout:
			showUserIconDialogView();
			break;
		case R.id.imifi_person_phone_layout:
			if (user != null) {
				Intent intent = new Intent(this, InfoSaveActivity.class);
				// The "title" extra tells InfoSaveActivity which row was tapped: 1 phone, 2
				// identity card, 3 address, 4 password.
				intent.putExtra("title", 1);
				intent.putExtra("userinfo", user);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
			break;
		case R.id.imifi_person_identify_layout:
			if (user != null) {
				Intent intent = new Intent(this, InfoSaveActivity.class);
				intent.putExtra("title", 2);
				intent.putExtra("userinfo", user);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
			break;
		case R.id.imifi_person_address_layout:
			if (user != null) {
				Intent intent = new Intent(this, InfoSaveActivity.class);
				intent.putExtra("title", 3);
				intent.putExtra("userinfo", user);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
			break;
		case R.id.imifi_person_password_layout:
			if (user != null) {
				Intent intent = new Intent(this, InfoSaveActivity.class);
				intent.putExtra("title", 4);
				intent.putExtra("userinfo", user);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
			break;
		case R.id.imifi_loginout_btn:
			showHidenDialogView();
			break;
		// The local user is changed before the server confirms; the fetch that follows the
		// request, on success or error, replaces it with the server's copy.
		case R.id.dialog_boy_btn:
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (user != null) {
				user.setSex(1);
				commitUserInfoJSONByVolley(user);
			}
			break;
		case R.id.dialog_girl_btn:
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (user != null) {
				user.setSex(0);
				commitUserInfoJSONByVolley(user);
			}
			break;
		case R.id.dialog_cancel_btn:
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// Consumes the back key and returns true, so the default finish without the custom
		// animation never runs.
		case KeyEvent.KEYCODE_BACK:
			myfinish();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	/**
	 * 选择性别对话框
	 */
	private void showUserIconDialogView() {
		if (dialog == null) {
			dialog = new AlertDialog.Builder(this,
					R.style.Dialog_Translucent_NoTitle).create();
		}
		// The dialog must be shown before its window content is replaced, and its buttons can only
		// be found after setContentView.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_get_picture);

		Button boyBtn = (Button) window.findViewById(R.id.dialog_boy_btn);
		Button girlBtn = (Button) window.findViewById(R.id.dialog_girl_btn);
		Button cancelBtn = (Button) window.findViewById(R.id.dialog_cancel_btn);

		boyBtn.setOnClickListener(this);
		girlBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);

		if (windowManager == null) {
			windowManager = getWindowManager();
		}
		if (display == null) {
			display = windowManager.getDefaultDisplay();
		}
		// Sets the dialog width to the full display width in pixels, so the bottom-anchored sheet
		// spans the screen.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = display.getWidth();
		window.setAttributes(params);
	}

	/**
	 * 向服务器获取个人信息JSON
	 */
	private void userInfoJSONByVolley() {
		Map<String, String> form = new HashMap<String, String>();
		form.put("authorize_id",
				MyApplication.getInstance().getAuthorize_id());
		VolleyUtil jsonRequest = new VolleyUtil("https://www.portal.example/app/appuserinfo",
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						// A reply without "code" is treated like a failure, and only the progress
						// dialog is hidden.
						if (response == null || !response.has("code")) {
							handler.sendEmptyMessage(DISMISS_DIALOG);
							return;
						}
						try {
							// A cookie returned by the server is saved and sent with later
							// requests.
							if (response.has("Cookie")) {
								AppUtils.setLocalCookie(PersonActivity.this,
										response.getString("Cookie"));
							}
							// On code 200 the "response" object is parsed into a fresh UserInfo,
							// which replaces the field before setData redraws.
							if (response.getInt("code") == 200) {
								JSONObject json = response
										.getJSONObject("response");
								if (json != null) {
									user = (UserInfo) JsonUtil.createJsonBean(
											json.toString(), UserInfo.class);
									if (user != null) {
										setData();
									}
								}
							} else {
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}
						} catch (JSONException e) {
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				}, new Response.ErrorListener() {
					// Any Volley error, not only a timeout, shows the timeout toast.
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(INT_TIME_OUT);
					}
				}, form, 1);
		// A stored cookie is attached only if it is non-empty; after logout stores "" here,
		// requests go out without one.
		String localCookieStr = AppUtils.getLocalCookie(this);
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Fills each text view only when its field is non-null, so null fields keep whatever text was
	 * shown before.
	 */
	protected void setData() {
		if (user != null) {
			String name = null;
			if (user.getName_before() != null) {
				name = user.getName_before();
			}
			if (user.getName_after() != null) {
				// Joins the two name parts with a space, e.g. "Li" and "Wei" give "Li Wei"; if
				// only one part is non-null it is used alone.
				name = (name == null) ? user.getName_after() : name + " " + user.getName_after();
			}
			if (name != null) {
				nameText.setText(name);
			}
			if (user.getAccount() != null) {
				emailText.setText(user.getAccount());
			}
			// Sex 1 shows 男; any other value, including 0, shows 女.
			if (user.getSex() == 1) {
				sexText.setText("男");
			} else {
				sexText.setText("女");
			}
			if (user.getContact() != null) {
				phoneText.setText(user.getContact());
			}
			if (user.getAddr() != null) {
				addressText.setText(user.getAddr());
			}
			if (user.getSelfCode() != null) {
				cardText.setText(user.getSelfCode());
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume refreshes the rows after an edit screen closes.
		userInfoJSONByVolley();
	}

	/**
	 * 向服务器提交修改后的性别
	 */
	private void commitUserInfoJSONByVolley(UserInfo userinfo) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("authorize_id",
				MyApplication.getInstance().getAuthorize_id());
		// Both values go as strings: the id, and the sex as "1" or "0".
		form.put("userId", "" + userinfo.getId());
		form.put("xb", "" + userinfo.getSex());
		VolleyUtil jsonRequest = new VolleyUtil("https://www.portal.example/app/appuserupd",
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						if (response == null || !response.has("code")) {
							handler.sendEmptyMessage(DISMISS_DIALOG);
							return;
						}
						try {
							if (response.has("Cookie")) {
								AppUtils.setLocalCookie(PersonActivity.this,
										response.getString("Cookie"));
							}
							if (response.getInt("code") == 200) {
								MyToastInfo.ShowToast(PersonActivity.this,
										"修改成功");
								// Fetches again after a successful update, so the screen shows
								// what the server stored.
								userInfoJSONByVolley();
							} else {
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}
						} catch (JSONException e) {
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(INT_TIME_OUT);
						// Also fetches after an error, which replaces the locally changed sex with
						// the server's value.
						userInfoJSONByVolley();
					}
				}, form, 1);
		String localCookieStr = AppUtils.getLocalCookie(this);
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	/**
	 * Created without a Looper, so it runs on the thread that builds the activity and handles
	 * messages on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Drops every message once the activity is finishing, so no dialog or toast touches a
			// closing window.
			if (PersonActivity.this == null || PersonActivity.this.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case SHOW_DIALOG:
				if (PersonActivity.this == null
						|| PersonActivity.this.isFinishing()) {
					return;
				}
				// The progress dialog is created once and reused for every later show.
				if (pdialog == null) {
					pdialog = new CustomProgressDialog(PersonActivity.this);
				}
				if (pdialog != null && !pdialog.isShowing()) {
					pdialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (PersonActivity.this == null
						|| PersonActivity.this.isFinishing()) {
					return;
				}
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(PersonActivity.this, "无法获取数据");
				// Queues the dismiss as a separate message instead of hiding the dialog directly.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(PersonActivity.this, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 确认注销对话框
	 */
	private void showHidenDialogView() {
		// Built fresh on each call as a final local, so the anonymous listeners below can dismiss
		// it. It reuses the sex dialog's layout with new labels.
		final Dialog dialog = new AlertDialog.Builder(this,
				R.style.Dialog_Translucent_NoTitle).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_get_picture);

		Button boyBtn = (Button) window.findViewById(R.id.dialog_boy_btn);
		Button girlBtn = (Button) window.findViewById(R.id.dialog_girl_btn);
		Button cancelBtn = (Button) window.findViewById(R.id.dialog_cancel_btn);
		boyBtn.setText(getString(R.string.conform_logout_info));
		// The top button only shows the confirm text, and disabling it keeps taps from reaching
		// the sex-setting case in onClick.
		boyBtn.setEnabled(false);
		girlBtn.setText(getString(R.string.logout));
		boyBtn.setOnClickListener(this);
		girlBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		// Replaces the listener set just above, so this button logs out instead of setting sex to
		// 0.
		girlBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Toast.makeText(PersonActivity.this, "已注销", Toast.LENGTH_SHORT).show();
				// Logout deletes the "userdate" file and clears the cookie and the login flag,
				// both in memory and in stored status, before closing the activities registered
				// with MyApplication.
				ReadFile.deleteFile("userdate");
				AppUtils.setLocalCookie(PersonActivity.this, "");
				MyApplication.getInstance().isLogin = false;
				AppUtils.setLoginStatus(PersonActivity.this, false);
				MyApplication.finishAllActivity();
			}
		});
		// Also replaces the shared listener, since onClick's cancel case only dismisses the sex
		// dialog field, not this local dialog.
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);

		if (windowManager == null) {
			windowManager = getWindowManager();
		}
		if (display == null) {
			display = windowManager.getDefaultDisplay();
		}
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = display.getWidth();
		window.setAttributes(params);
	}
}
