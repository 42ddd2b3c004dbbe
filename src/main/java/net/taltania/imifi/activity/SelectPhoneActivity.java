/*
 * Lets the user pick one phone number from a list supplied by the server, and hands the chosen
 * number and its IMSI back to the calling screen. On every resume, the launching intent's opscode,
 * begin, end and type extras drive a form request. A successful reply is parsed into
 * specialNumber, and setData picks the box or normal list from it according to type and binds that
 * list to the adapter. The handler dismisses the progress dialog after each reply or error. The
 * confirm button reads the adapter's selection, looks it up in numbers for the IMSI, and finishes
 * with RESULT_OK.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterPhoneState;
import net.taltania.imifi.model.PhoneNumber;
import net.taltania.imifi.model.SpecialNumber;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择号码
 * 
 */
public class SelectPhoneActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Uses the same layout and list id as the country picker; here it shows phone numbers.
	 */
	private ListView countryListView = null;
	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	/**
	 * The list currently on screen, taken from specialNumber by setData; onClick searches it to
	 * map the selected phone to its IMSI.
	 */
	private List<PhoneNumber> numbers = null;
	private SpecialNumber specialNumber = null; // 普通号+专用号数据
	/**
	 * Read from the intent in onResume: 2 selects the box list and any other value the normal
	 * list; 1 and 2 also set the title, and other values leave it blank.
	 */
	private int type = 0;
	private AdapterPhoneState adapterSelectedPhone = null;
	/**
	 * Message what codes dispatched by the handler below.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_SWITCH_ACTICITY = 3;
	private final int INT_TIME_OUT = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_country_layout);
		initview();
		initData();
	}

	private void initData() {
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);
		titleText.setText("");
		saveBtn.setText("确定");
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}

	private void initview() {
		countryListView = (ListView) findViewById(R.id.imifi_secect_country_list_view);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_secect_country_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
	}
	
	/**
	 * Sends authorize_id, opsCode, begin, end and a fixed tag of 1 as string form fields. Each
	 * value becomes text by concatenation with an empty string, so a null opsCode is sent as the
	 * text "null" and a begin of 0 as "0". The reply is handled later by the listeners; nothing is
	 * returned here.
	 */
	private void getPhoneJONByVolley(String opsCode,long begin,long end) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id()+"");
		form.put("opsCode", opsCode+"");
		form.put("begin", begin+"");
		form.put("end", end+"");
		form.put("tag", 1+"");
		System.out.println(form);
		System.out.println("https://portal.example/app/findphones");
		VolleyUtil jsonRequest = new VolleyUtil("https://portal.example/app/findphones", new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						try {
							if (response != null) {
								// A Cookie field in the reply body is saved locally so that later
								// requests can attach it.
								if(response.has("Cookie")){
									AppUtils.setLocalCookie(SelectPhoneActivity.this, response.getString("Cookie"));
								}
								// Only code 200 whose response object carries tag 1 is parsed; any
								// other reply leaves specialNumber and the list unchanged. A
								// missing response or result key throws JSONException, which is
								// caught below.
								if (response.has("code")) {
									int code = response.getInt("code");
									if (code == 200) {
										JSONObject countrysResponse = response.getJSONObject("response");
										if(countrysResponse.has("tag")){
											int tag = countrysResponse.getInt("tag");
											if(tag==1){
												JSONObject stateResponse = countrysResponse.getJSONObject("result");
												// createJsonBean may yield null, in which case
												// setData is skipped and the previous list stays on
												// screen.
												specialNumber = JsonUtil.createJsonBean(stateResponse.toString(),SpecialNumber.class);
												if (specialNumber != null) {
													setData();
												}
											}
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}finally{
							// Runs after success, after an ignored reply and after a caught
							// JSONException, so the dialog is dismissed on every reply path.
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
	
					}
				}, new Response.ErrorListener() {
	
					@Override
					public void onErrorResponse(VolleyError arg0) {
						MyToastInfo.ShowToast(SelectPhoneActivity.this, "网络或者服务器异常");
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, form, 1);
		// The stored cookie is attached only when non-empty; getLocalCookie must not return null
		// here, since equals is called on its result.
		String localCookieStr = AppUtils.getLocalCookie(SelectPhoneActivity.this);
		if(!localCookieStr.equals("")){
			jsonRequest.setSendCookie(localCookieStr);
		}
		// Queuing starts the request; the listeners run later, once the reply or failure arrives.
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	
	}
	
	/**
	 * 网络请求成功后调用此方法
	 */
	protected void setData() {
		// Skips binding once the activity is finishing, since the reply can arrive after the user
		// has left.
		if (SelectPhoneActivity.this == null || SelectPhoneActivity.this.isFinishing()) {
			return;
		}
		if(specialNumber!=null){
			// For example, type 2 shows getBox, while type 1 or a missing type (0) shows
			// getNormal.
			if(type==2){
				numbers = specialNumber.getBox();
			}else{
				numbers = specialNumber.getNormal();
			}
		}
		if (numbers != null) {
			// The adapter is created and attached on the first successful reply; later replies,
			// such as those from a repeat onResume, only swap its data through changeData.
			if(adapterSelectedPhone==null){
				adapterSelectedPhone = new AdapterPhoneState(this,numbers);
				if(countryListView!=null){
					countryListView.setAdapter(adapterSelectedPhone);
				}
			}else{
				adapterSelectedPhone.changeData(numbers);
			}
		}
	}

	/**
	 * Rereads the extras and refetches on every resume, so returning to this screen reloads the
	 * list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String code = getIntent().getStringExtra("opscode");
		// Missing begin and end default to 0, and a missing type to 0.
		long begin = getIntent().getLongExtra("begin", 0);
		long end = getIntent().getLongExtra("end",0);
		type = getIntent().getIntExtra("type", 0);
		if(type==1){
			titleText.setText("普通号选择");
		}else if(type==2){
			titleText.setText("专用号选择");
		}
		getPhoneJONByVolley(code, begin, end);
	}

	/**
	 * Created as a field, so it is bound to the looper of the thread that constructs the activity;
	 * every message is ignored once the activity is finishing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (SelectPhoneActivity.this == null || SelectPhoneActivity.this.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case SHOW_DIALOG: {
				if (SelectPhoneActivity.this == null || SelectPhoneActivity.this.isFinishing()) {
					return;
				}
				// The dialog is created on first use and shown only if not already visible, so
				// repeated SHOW_DIALOG messages do not stack dialogs.
				if (pdialog == null) {
					pdialog = new CustomProgressDialog(SelectPhoneActivity.this);
				}
				if (pdialog != null && !pdialog.isShowing()) {
					pdialog.show();
				}
			}
				break;
			case DISMISS_DIALOG: {
				if (SelectPhoneActivity.this == null || SelectPhoneActivity.this.isFinishing()) {
					return;
				}
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;
			}
			// These branches post DISMISS_DIALOG instead of dismissing directly, so the dismissal
			// runs as a separate, later message.
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(SelectPhoneActivity.this, "无法获取数据");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_SWITCH_ACTICITY:
				handler.sendEmptyMessage(DISMISS_DIALOG);
				Intent intent = new Intent();
				intent.setClass(SelectPhoneActivity.this, MainActivity.class);
				startActivity(intent);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(SelectPhoneActivity.this, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		// The adapter reports the selected phone, and a linear scan of numbers finds the first
		// entry with that phone to supply the IMSI. With nothing selected, both extras become
		// empty strings and the result is still RESULT_OK.
		case R.id.title_right_btn:
			String misi = null;
			String phone = null;
			if(adapterSelectedPhone!=null){
				phone = adapterSelectedPhone.getSelectedId();
			}
			if(numbers!=null&&phone!=null){
				for(PhoneNumber state:numbers){
					if(phone.equals(state.getPhone())){
						misi=state.getImsi();
						break;
					}
				}
			}
			System.out.println("misi-->"+misi);
			System.out.println("phone-->"+phone);
			Intent intent = new Intent();
			// Null values are replaced by empty strings, so the caller always reads a string from
			// misi and phone.
			if(misi!=null){
				intent.putExtra("misi",misi);
			}else{
				intent.putExtra("misi", "");
			}
			if(phone!=null){
				intent.putExtra("phone",phone);
			}else{
				intent.putExtra("phone", "");
			}
			setResult(RESULT_OK,intent);
			myfinish();
			
			
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through myfinish for the same exit animation, and returning true
		// consumes it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Nulls view references, then finishes; overridePendingTransition must follow finish directly
	 * for the slide-out animation to apply. Late callbacks are held off by the isFinishing checks
	 * in setData and the handler, not by these nulls.
	 */
	private void myfinish() {
		countryListView = null;
		pdialog = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
}
