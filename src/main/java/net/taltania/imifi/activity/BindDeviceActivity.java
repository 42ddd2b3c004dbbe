/*
 * Lets the user bind a 12-character device serial to their account, or unbind the serial already
 * stored in MyApplication. initData chooses the mode from that global seq: a null or blank seq
 * leaves the input editable and makes the button bind, while a stored seq is shown locked and the
 * button opens an unbind confirmation. Both requests carry authorize_id and the user id, attach
 * the stored cookie, and go on the app-wide Volley queue. The handler shows and hides the progress
 * dialog. An inner result code of 200 toasts the server's "str" text and closes the screen through
 * myfinish.
 */
package net.taltania.imifi.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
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
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定/解绑设备页面
 */
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created lazily by the handler on SHOW_DIALOG and reused afterwards; onDestroy dismisses it
	 * if it is still showing.
	 */
	private CustomProgressDialog pdialog = null;

	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private EditText snEditText = null;//SN号码
	private Button cancelBtn = null;//绑定/取消 按钮
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device_layout);
		initview();
		initData();
	}

	/**
	 * Must run after initview because it dereferences every view field.
	 */
	private void initData() {
		titleText.setText("绑定设备");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		// Blank counts as unbound after trimming, e.g. a seq of "  " trims to "" and takes this
		// branch.
		if(MyApplication.getInstance().getSeq()==null||MyApplication.getInstance().getSeq().trim().isEmpty()){
			//未绑定
			cancelBtn.setText("绑定设备");
			snEditText.setFocusable(true);
			snEditText.setEnabled(true);
		}else {
			//已绑定,锁定textView
			snEditText.setText(MyApplication.getInstance().getSeq().trim());
			snEditText.setFocusable(false);
			snEditText.setEnabled(false);
			cancelBtn.setText("取消设备绑定");
		}
	}

	/**
	 * Back, right and title views are looked up inside the action bar layout, not the whole
	 * window.
	 */
	private void initview() {
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_bind_device_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		snEditText = (EditText) findViewById(R.id.imifi_bind_device_sn_edit);
		cancelBtn = (Button) findViewById(R.id.imifi_cancel_bind_device_btn);
	}

	@Override
	protected void onDestroy() {
		if (null != pdialog && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Clears the view fields before finishing, so no view field may be dereferenced once this has
	 * run. Back navigation and successful responses both exit through here to get the same
	 * slide-to-right animation.
	 */
	private void myfinish() {
		snEditText = null;
		cancelBtn = null;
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
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_cancel_bind_device_btn:
			// Re-reads the global seq rather than the button label, using the same null-or-blank
			// rule as initData.
			if(MyApplication.getInstance().getSeq()==null||MyApplication.getInstance().getSeq().trim().isEmpty()){
				//未绑定
				String sn = snEditText.getText().toString().trim();
				// The serial must be exactly 12 characters after trimming, e.g. "ABC" (3) or a
				// 13-character value only shows the toast and sends nothing.
				if(sn == null || sn.isEmpty() || sn.length()!=12){
					MyToastInfo.ShowToast(BindDeviceActivity.this, "请输入正确的SN号");
				}else {
					BindJSONByVolley(sn);
				}
			}else {
				//已绑定
				showAlertDialog();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back goes through myfinish for the same exit animation; returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	//用volley请求绑定网络JSON
	private void BindJSONByVolley(String seq){
		// The dialog is shown through the handler, so it is skipped if the activity is already
		// finishing.
		handler.sendEmptyMessage(SHOW_DIALOG);
		
		Map<String,String> map = new HashMap<String,String>();
		map.put("authorize_id",MyApplication.getInstance().getAuthorize_id());
		map.put("seq", seq);
		// The numeric user id is turned into text by concatenation, e.g. 42 becomes "42".
		map.put("id", ""+MyApplication.getInstance().getUserId());
		
		VolleyUtil volleyUtil = new VolleyUtil("https://api.device-portal.example/app/updateuserbindseq", new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				
				// Dismisses before inspecting the body, so any delivered response hides the
				// dialog.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				if(null==response || !response.has("code")){
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}else {
					try {
						// A "Cookie" field in the body replaces the stored cookie, which later
						// requests attach through setSendCookie.
						if(response.has("Cookie")){
							AppUtils.setLocalCookie(BindDeviceActivity.this, response.getString("Cookie"));
						}
						
						int code = response.getInt("code");
						// The outer code describes the envelope and the real result is nested
						// under "response" with its own code. Inner 200 toasts and closes the
						// screen; 304 and 404 toast the server text and keep the screen open.
						if(code == 200){
							JSONObject res = response.getJSONObject("response");
							if(res==null||!res.has("code")){return;}
							if(res.getInt("code")==200){
								MyToastInfo.ShowToast(BindDeviceActivity.this, res.getString("str"));
								myfinish();
							}else if (res.getInt("code")==304) {
								MyToastInfo.ShowToast(BindDeviceActivity.this, res.getString("str"));
							}else if (res.getInt("code")==404) {
								MyToastInfo.ShowToast(BindDeviceActivity.this, res.getString("str"));
							}
						}else {
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
						
					} catch (JSONException e) {
						// Raised when a key is missing or has the wrong type, e.g. "response" is
						// not an object.
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}
			}
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError arg0) {
				// Goes through INT_GET_INFO_FAILED, which toasts and then posts DISMISS_DIALOG as
				// a separate message.
				handler.sendEmptyMessage(INT_GET_INFO_FAILED);
			}
		}, map, 1);
		
		// getLocalCookie must not return null here, since equals is called on its result; an empty
		// cookie is simply not sent.
		String localCookieStr = AppUtils.getLocalCookie(this);
		if (!localCookieStr.equals("")){
			volleyUtil.setSendCookie(localCookieStr);
		}
	    MyApplication.getInstance().getRequestQueue().add(volleyUtil);
		
	}
	
	//用volley请求解除绑定网络JSON
	private void RemoveJSONByVolley(){
		Map<String,String> map = new HashMap<String,String>();
		map.put("authorize_id",MyApplication.getInstance().getAuthorize_id());
		map.put("id", ""+MyApplication.getInstance().getUserId());
		
		VolleyUtil volleyUtil = new VolleyUtil("https://api.device-portal.example/app/updateuserunbindseq", new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				
				if(null==response || !response.has("code")){
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}else {
					try {
						if(response.has("Cookie")){
							AppUtils.setLocalCookie(BindDeviceActivity.this, response.getString("Cookie"));
						}
						
						int code = response.getInt("code");
						if(code == 200){
							JSONObject res = response.getJSONObject("response");
							if(res==null||!res.has("code")){return;}
							if(res.getInt("code")==200){
								MyToastInfo.ShowToast(BindDeviceActivity.this, res.getString("str"));
								myfinish();
							}else {
								MyToastInfo.ShowToast(BindDeviceActivity.this, "接触绑定失败，请重新尝试");
							}
						}else {
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
						
					} catch (JSONException e) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}
			}
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError arg0) {
				MyToastInfo.ShowToast(BindDeviceActivity.this, "接触绑定失败，请重新尝试");
			}
		}, map, 1);
		
		String localCookieStr = AppUtils.getLocalCookie(this);
		if (!localCookieStr.equals("")){
			volleyUtil.setSendCookie(localCookieStr);
		}
	    MyApplication.getInstance().getRequestQueue().add(volleyUtil);
	}
	
	
	/**
	 * 解绑弹出提示
	 */
	private void showAlertDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();
		TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
		titleText.setText("取消绑定设备提示");
		messageText.setText("您确认要取消绑定设备吗？");
		messageText.setGravity(Gravity.CENTER);
		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("取消");
		positiveBtn.setText("确定");

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		positiveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				RemoveJSONByVolley();
			}
		});
	}
	
	
	/**
	 * Codes for handler messages. handleMessage acts on 0, 1, 2 and 4 only; any other code is
	 * ignored.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;//无法获取数据
	private final int INT_CONNECT_INFO = 3;//联网数据加载中
	private final int INT_TIME_OUT = 4;//连接超时
	private final int INT_DATA = 5;

	private String correctSeq = null;
	/**
	 * Runs each message on the looper of the thread that created the activity. Every message is
	 * dropped once the activity isFinishing, so a reply that arrives after myfinish neither shows
	 * nor hides the dialog. SHOW only calls show when the dialog is not already showing, so
	 * repeated SHOW messages open one dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// 如果activity不存在,不执行操作
			if (null != BindDeviceActivity.this && !BindDeviceActivity.this.isFinishing()) {

				switch (msg.what) {
				case SHOW_DIALOG:
					// 弹出加载对话框
					if (null != BindDeviceActivity.this && !BindDeviceActivity.this.isFinishing()) {
						// 如果pdialog不存在则直接创建
						if (null == pdialog) {
							pdialog = new CustomProgressDialog(BindDeviceActivity.this);
						}
						// 如果pdialog存在并且没有显示
						if (null != pdialog && !pdialog.isShowing()) {
							pdialog.show();
						}
					}
					break;
				case DISMISS_DIALOG:
					// 取消加载对话框
					if (null != BindDeviceActivity.this && !BindDeviceActivity.this.isFinishing()) {
						// 如果pdialog存在并且正在显示
						if (null != pdialog && pdialog.isShowing()) {
							pdialog.dismiss();
						}
					}
					break;
				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(BindDeviceActivity.this, "无法获取数据");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case INT_TIME_OUT:
					MyToastInfo.ShowToast(BindDeviceActivity.this, "连接超时！");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				
				}
			}
		};
	};
}
