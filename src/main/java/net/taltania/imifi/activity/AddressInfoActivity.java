/*
 * Shows the logged-in user's saved shipping address in six rows and opens an edit screen when a
 * row is tapped. onCreate binds the views and wires the listeners. Only when the application
 * reports a login does it post a Volley request carrying the authorize_id. The response listener
 * stores the result in the shared address field and fills the rows through setData, or opens
 * ManagerShoppingAddress when the server says no address exists. Failures are posted to a Handler,
 * which shows a toast and dismisses the progress dialog on the main thread.
 */
package net.taltania.imifi.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.Address;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressInfoActivity extends BaseActivity implements View.OnClickListener{
	private CustomProgressDialog pdialog = null;
	private LinearLayout nameLayout = null;
	private LinearLayout detailLayout = null;
	private LinearLayout cityLayout = null;
	private LinearLayout provinceLayout = null;
	private LinearLayout phoneLayout = null;
	private LinearLayout zipLayout = null;
	
	private TextView nameText = null;
	private TextView detailText = null;
	private TextView cityText = null;
	private TextView provinceText = null;
	private TextView phoneText = null;
	private TextView zipText = null;
	
	/**
	 * Stays null until a fetch succeeds and parses, so onClick ignores row taps until data has
	 * arrived.
	 */
	private Address address = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	
	/**
	 * Message codes read by handler; each code must stay distinct for the switch to pick the right
	 * branch.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	@SuppressWarnings("unused")
	private final int INT_SWITCH_ACTICITY = 3;
	private final int INT_TIME_OUT = 4;
	@SuppressWarnings("unused")
	private final int INT_DATA = 5;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_layout);
		// initview must run before initData, because initData dereferences the view fields that
		// initview assigns.
		initview();
		initData();
		// Without a login no request is sent, so the rows keep their layout text and taps do
		// nothing because address stays null.
		if (MyApplication.getInstance().isLogin) {
			addressInfoJSONByVolley();
		}
	}
	
	private void initData() {
		titleText.setText("收货地址管理");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		detailLayout.setOnClickListener(this);
		cityLayout.setOnClickListener(this);
		provinceLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);
		zipLayout.setOnClickListener(this);
	}

	private void initview() {
		nameLayout = (LinearLayout) findViewById(R.id.imifi_address_name_layout);
		detailLayout = (LinearLayout) findViewById(R.id.imifi_address_detail_layout);
		cityLayout = (LinearLayout) findViewById(R.id.imifi_address_city_layout);
		provinceLayout = (LinearLayout) findViewById(R.id.imifi_address_province_layout);
		phoneLayout = (LinearLayout) findViewById(R.id.imifi_address_phone_layout);
		zipLayout = (LinearLayout) findViewById(R.id.imifi_address_zip_layout);
		nameText = (TextView) findViewById(R.id.imifi_address_name_text);
		detailText = (TextView) findViewById(R.id.imifi_address_detail_text);
		cityText = (TextView) findViewById(R.id.imifi_address_city_text);
		provinceText = (TextView) findViewById(R.id.imifi_address_province_text);
		phoneText = (TextView) findViewById(R.id.imifi_address_phone_text);
		zipText = (TextView) findViewById(R.id.imifi_address_zip_text);
		
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_address_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
	  
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}  



	/**
	 * Both the back button and the back key end up here. The view fields are nulled before
	 * finish(), so a late callback is kept off them only by the isFinishing checks in handler and
	 * setData.
	 */
	private void myfinish() {
		nameLayout = null;
		detailLayout = null;
		cityLayout = null;
		provinceLayout = null;
		phoneLayout = null;
		zipLayout = null;
		nameText = null;
		detailText = null;
		cityText = null;
		provinceText = null;
		phoneText = null;
		zipText = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
	@Override
	public void onClick(View v) {
		//进入填写地址
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		// Each row sends a different "type" extra (name 1, detail 2, city 3, province 4, phone 5,
		// zip 6) plus the loaded address id. For example, tapping the phone row sends type 5.
		case R.id.imifi_address_name_layout:
			if (address != null) {
				Intent ii1 = new Intent(this, AddressEditActivity.class);
				ii1.putExtra("type", 1);
				ii1.putExtra("id", address.getId());
				startActivity(ii1);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
		case R.id.imifi_address_detail_layout:
			if (address != null) {
				Intent ii2 = new Intent(this, AddressEditActivity.class);
				ii2.putExtra("type", 2);
				ii2.putExtra("id", address.getId());
				startActivity(ii2);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
		case R.id.imifi_address_city_layout:
			if (address != null) {
				Intent ii3 = new Intent(this, AddressEditActivity.class);
				ii3.putExtra("type", 3);
				ii3.putExtra("id", address.getId());
				startActivity(ii3);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
		case R.id.imifi_address_province_layout:
			if (address != null) {
				Intent ii4 = new Intent(this, AddressEditActivity.class);
				ii4.putExtra("type", 4);
				ii4.putExtra("id", address.getId());
				startActivity(ii4);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
		case R.id.imifi_address_phone_layout:
			if (address != null) {
				Intent ii5 = new Intent(this, AddressEditActivity.class);
				ii5.putExtra("type", 5);
				ii5.putExtra("id", address.getId());
				startActivity(ii5);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
		case R.id.imifi_address_zip_layout:
			if (address != null) {
				Intent ii6 = new Intent(this, AddressEditActivity.class);
				ii6.putExtra("type", 6);
				ii6.putExtra("id", address.getId());
				startActivity(ii6);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
		default:
			break;
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish is skipped and myfinish
		// applies its own slide-out animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
       }
	}


	/**
	 * The form has a single field, authorize_id, taken from the application singleton.
	 */
	private void addressInfoJSONByVolley() {
		Map<String, String> form = new HashMap<String, String>();
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		VolleyUtil jsonRequest = new VolleyUtil("https://www.shop.example/app/usermalladdr", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response!=null&&response.has("code")) {
					try {
						// A cookie returned by the server is stored locally, so the check below
						// attaches it to later requests.
						if (response.has("Cookie")) {
							AppUtils.setLocalCookie(AddressInfoActivity.this, response.getString("Cookie"));
						}
						// An outer code of 200 only means the request was handled. The nested
						// "response" object then holds either another "response" with the address
						// or its own code and message.
						if (response.getInt("code") == 200) {
							JSONObject userResponse = response.getJSONObject("response");
							if (userResponse != null) {
								if (userResponse.has("response")) {
									JSONObject addressResponse = userResponse.getJSONObject("response");
									// The address is the object three levels down, at
									// response.response.response. It is converted to JSON text and
									// mapped onto Address.
									address = JsonUtil.createJsonBean(addressResponse.toString(), Address.class);
									if (address != null) {
										setData();
									}
								}else {
									// "message" is read as an int. If it is missing or not
									// numeric, getInt throws and the catch below shows the failure
									// toast.
									if (userResponse.getInt("code") == 500) {
										if (userResponse.getInt("message") == 404) {
											Intent intent_my_account = new Intent(AddressInfoActivity.this, ManagerShoppingAddress.class);
											startActivity(intent_my_account);
											overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
											// Finishing after the launch takes this screen off the
											// back stack, so going back from the address manager
											// skips it.
											finish();
										}
									}
								}
							}
						}else{ 
							// A non-200 outer code only dismisses the dialog; no toast is shown.
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					} catch (JSONException e) {
						// Any missing key or wrong type anywhere in the parsing above lands here.
						handler.sendEmptyMessage(INT_GET_INFO_FAILED);
					}
				}else {
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				// A timeout gets its own toast text, and every other Volley error shares the
				// generic failure message.
				handler.sendEmptyMessage(arg0 instanceof TimeoutError ? INT_TIME_OUT : INT_GET_INFO_FAILED);
			}
		}, form, 1);
		// 设置是否发送cookie
		String localCookieStr = AppUtils.getLocalCookie(this);
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Drops every message once the activity is finishing, so no toast or dialog call runs
			// against a closing screen.
			if (AddressInfoActivity.this != null && !AddressInfoActivity.this.isFinishing()) {
				switch (msg.what) {
				case SHOW_DIALOG:
					if (AddressInfoActivity.this != null&& !AddressInfoActivity.this.isFinishing()) {
						if (pdialog == null) {
							pdialog = new CustomProgressDialog(AddressInfoActivity.this);
						}
						if (pdialog != null && !pdialog.isShowing()) {
							pdialog.show();
						}
					}
					break;
				case DISMISS_DIALOG:
					if (AddressInfoActivity.this != null&& !AddressInfoActivity.this.isFinishing()) {
						if (pdialog != null && pdialog.isShowing()) {
							pdialog.dismiss();
						}
					}
					break;
				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(AddressInfoActivity.this, "无法获取数据");
					// Failure cases dismiss the dialog by queuing a second message rather than
					// inline, so the dismiss logic lives in one branch.
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case INT_TIME_OUT:
					MyToastInfo.ShowToast(AddressInfoActivity.this, "连接超时！");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				default:
					break;
				}
			}
		}
	};
	protected void setData() {
		// The isFinishing check keeps this from touching view fields that myfinish has already
		// nulled. A null field in the address leaves that row's existing text unchanged.
		if (AddressInfoActivity.this != null&& !AddressInfoActivity.this.isFinishing() && address != null) {
			if (address.getName() != null) {
				nameText.setText(address.getName()+"");
			}
			if (address.getState() != null) {
				provinceText.setText(address.getState());
			}
			if (address.getStreet() != null) {
				detailText.setText(address.getStreet());
			}
			if (address.getCity() != null) {
				cityText.setText(address.getCity());
			}
			if (address.getPhone() != null) {
				phoneText.setText(address.getPhone());
			}
			if (address.getZipcode() != null) {
				zipText.setText(address.getZipcode());
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
