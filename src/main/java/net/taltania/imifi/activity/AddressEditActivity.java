/*
 * Edits one field of a stored address through a single text box. onResume reads a type code and an
 * item id from the intent, and the type chooses the title, the keyboard and the form key the text
 * is sent under. Pressing save starts CommitTask when the user is logged in and the text is not
 * blank. CommitTask detaches the save listener and shows a progress dialog before queuing a Volley
 * request. The response listener either closes the screen or posts DISMISS_DIALOG to the handler,
 * which hides the dialog and reattaches the listener, so the button stays inactive while a save is
 * pending.
 */
package net.taltania.imifi.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

public class AddressEditActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Created on the first SHOW_DIALOG and reused afterwards.
	 */
	private CustomProgressDialog pdialog = null;
	
	private EditText addressEdit = null;
	private ImageButton deleteBtn = null;
	
	private RelativeLayout actionbarLayout =null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private int type = 0;//type=1 name type=2 address
	
	/**
	 * Sent as itemid; read from the intent in onResume, and 0 when absent.
	 */
	private int id = 0;
	
	/**
	 * Message codes for the handler; the error codes each show a toast and then post
	 * DISMISS_DIALOG.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;
	private final int INT_DATA = 5; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_edit_layout);
		initview();
		initData();
		addListner();
	}

	
	private void addListner() {
		addressEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				String info = addressEdit.getText().toString();
				// The delete button is shown only while the box holds non-whitespace text;
				// whitespace alone hides it.
				if(info != null && info.trim().length()> 0){
					deleteBtn.setVisibility(View.VISIBLE);
				}else{
					deleteBtn.setVisibility(View.INVISIBLE);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
		});
		
		
	}


	private void initData() {
		saveBtn.setText("保存");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}

	private void initview() {
		addressEdit = (EditText)findViewById(R.id.imifi_address_edit);
		deleteBtn = (ImageButton) findViewById(R.id.imifi_address_edit_dete);
		
		actionbarLayout = (RelativeLayout)findViewById(R.id.imifi_address_edit_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void myfinish(){
		addressEdit = null;
		deleteBtn = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		this.finish();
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
			// A save starts only when the user is logged in and the text is not blank; otherwise
			// the click is ignored with no message.
			if(MyApplication.getInstance().isLogin){
				String content =  addressEdit.getText().toString();
				if(content != null && !content.trim().equals("")){
					// The untrimmed text is passed on, so surrounding spaces are sent as typed.
					new CommitTask().execute(content);
				}else
					return;
				
			}else{
				return;
			}
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	} 

	
	private void ModifyaddressInfoJSONByVolley(String content){
		Map<String,String> form = new HashMap<String, String>();
		String url = "https://www.device-shop.example/app/userupdatemalladdr";
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		form.put("itemid", id+"");
		// Only the field chosen by type is added, so the request changes one value. Any other
		// type, including the default 0, sends just authorize_id and itemid.
		if(type ==1){
			form.put("username", content);
		}else if(type == 5){
			form.put("phonenumber", content);
		}else if(type == 2){
			form.put("address1", content);
		}else if(type == 3){
			form.put("city", content);
		}else if(type == 4){
			form.put("state", content);
		}
		else if(type == 6){
			form.put("zipcode", content);
		}
		VolleyUtil jsonRequest = new VolleyUtil(url,
				 new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						 if(response != null && response.has("code")){
							try {
								if(response.has("Cookie")){
									// A Cookie value in the reply is stored locally, and the check
									// below attaches it to later requests.
									AppUtils.setLocalCookie(AddressEditActivity.this, response.getString("Cookie"));
								}
								// On code 200 the screen closes. Any other code, a missing code or
								// a parse error dismisses the progress dialog and re-enables save.
								if(response.getInt("code") == 200){
									// Dismisses directly instead of posting to the handler,
									// because myfinish follows at once and the handler drops
									// messages once the activity is finishing.
									if(pdialog != null && pdialog.isShowing()){
										pdialog.dismiss();
									}
									MyToastInfo.ShowToast(AddressEditActivity.this, "修改成功");
									myfinish();
								}else{
									handler.sendEmptyMessage(DISMISS_DIALOG);
								}
							} catch (JSONException e) {
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}
						 }else{
							 handler.sendEmptyMessage(DISMISS_DIALOG);
						 }
					}

		    	}, new Response.ErrorListener(){
		    		
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Volley failures show a toast through INT_GET_INFO_FAILED, which then
						// posts DISMISS_DIALOG to restore the button.
						handler.sendEmptyMessage(INT_GET_INFO_FAILED);
					}       		
		    	},form
		    	,1);
		 
		 	String localCookieStr = AppUtils.getLocalCookie(AddressEditActivity.this);
		 	// A non-empty stored cookie is sent with the request; otherwise no cookie is set.
		 	if(!localCookieStr.equals("")){
		 		jsonRequest.setSendCookie(localCookieStr);	
		 	}
		    MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	
	/**
	 * Wraps the request so that the button and dialog changes in onPreExecute happen on the UI
	 * thread before the request is queued.
	 */
	class CommitTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			saveBtn.setOnClickListener(null);
			handler.sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		protected String doInBackground(String... params) {
			// Only queues the request, so this background step ends almost at once; the Volley
			// listeners run later.
			ModifyaddressInfoJSONByVolley(params[0]);
			return "";
		}

		@Override
		protected void onPostExecute(String data) {
			// Runs once the request is queued, not when its response arrives. The save listener is
			// restored and the dialog dismissed when the response or error arrives.
		}
	}
	
	
	/**
	 * Bound to the thread that constructs the activity, so dialog and listener changes run there.
	 * Every message is dropped once the activity is finishing.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(AddressEditActivity.this != null && !AddressEditActivity.this.isFinishing()){
			switch(msg.what){
				case SHOW_DIALOG:
					if(AddressEditActivity.this != null && !AddressEditActivity.this.isFinishing()){
						if(pdialog == null){
							pdialog = new CustomProgressDialog(AddressEditActivity.this);
						}
						if(pdialog != null && !pdialog.isShowing()){
							pdialog.show();
						}
					}
					break;
				case DISMISS_DIALOG:
					if(AddressEditActivity.this != null && !AddressEditActivity.this.isFinishing()){
						if(pdialog != null && pdialog.isShowing()){
							pdialog.dismiss();
						}
						// Reattaching the listener re-enables save after any failed attempt.
						saveBtn.setOnClickListener(AddressEditActivity.this);
					}
					break;
				case INT_TIME_OUT:
					MyToastInfo.ShowToast(AddressEditActivity.this, "连接超时！");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(AddressEditActivity.this, "无法获取数据");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				default:
					break;
			}
			}else{
				return ;
			}
		}
	};
	
	protected void setData() {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, before the title and input type are set from it.
		type = getIntent().getIntExtra("type",0);
		id = getIntent().getIntExtra("id", 0);
		// Titles per type: 1 contact, 2 detailed address, 3 city, 4 province, 5 phone, 6 zip code;
		// any other value leaves the title unchanged.
		if(type==1)
			titleText.setText("编辑联系人");
		else if(type==2)
			titleText.setText("编辑详细地址");
		else if(type==3)
			titleText.setText("城市");
		else if(type==4)
			titleText.setText("编辑省份");
		else if(type==5)
			titleText.setText("编辑手机号");
		else if(type==6)
			titleText.setText("编辑邮编");
		
		// phone number and zip code take digits only
		if(type == 5 || type ==6){
			addressEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}else{
			addressEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		
	
	}
	
}
