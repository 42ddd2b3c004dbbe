/*
 * Lets the user create or edit a shipping address and submit it to the server. onCreate reads an
 * optional Address parcel from the intent. If one is present, the screen switches to edit mode,
 * prefills every field and later uses the parcel for the item id in the request. Saving runs
 * validation, then a connectivity check, then builds a form and queues a Volley request on the
 * application's shared queue; its listener closes the screen only on full success.
 */
package net.taltania.imifi.activity;

import android.os.Bundle;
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
import net.taltania.imifi.model.Address;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.NetWorkUtil;
import net.taltania.imifi.util.VolleyUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewAddressActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout actionbarLayout =null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	
	private EditText name = null;
	private EditText phone = null;
	private EditText state = null;
	private EditText city = null;
	private EditText street = null;
	private EditText zipcode = null;

	/**
	 * Null means a new address; set once in onCreate and read again when the form is built.
	 */
	private Address address = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_new_address);
		address = getIntent().getParcelableExtra("address");
		initView();
		initData();
	}

	private void initData() {
		if(address == null){
			titleText.setText(getString(R.string.app_add_new_address));
		}else{
			titleText.setText(getString(R.string.app_edit_address));	
			name.setText(address.getName());
			// Each setSelection places the cursor after the prefilled text. Because this reads the
			// getter's length, every field of an edited Address must be non-null here.
			name.setSelection(address.getName().length());
			phone.setText(address.getPhone());
			phone.setSelection(address.getPhone().length());
			state.setText(address.getState());
			state.setSelection(address.getState().length());
			city.setText(address.getCity());
			city.setSelection(address.getCity().length());
			street.setText(address.getStreet());
			street.setSelection(address.getStreet().length());
			zipcode.setText(address.getZipcode());
			zipcode.setSelection(address.getZipcode().length());
		}
		saveBtn.setText(getString(R.string.save_new_address));
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}

	private void initView() {
		
		actionbarLayout = (RelativeLayout)findViewById(R.id.imifi_add_new_address_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		name = (EditText) findViewById(R.id.name);
		phone =(EditText) findViewById(R.id.phone);
		state = (EditText) findViewById(R.id.state);
		city = (EditText) findViewById(R.id.city);
		street = (EditText) findViewById(R.id.street);
		zipcode = (EditText) findViewById(R.id.zipcode);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.title_right_btn:
			saveAddress();
			break;
		default:
			break;
		}

	}

	/**
	 * Validation comes first, so a missing field is reported even when offline; only a connected
	 * device reaches the network request.
	 */
	private void saveAddress() {
		if(isOk()){
			if(NetWorkUtil.isNetWorkConnected(this)){
				commitNewAddress();	
			}else{
				MyToastInfo.ShowToast(this, "网络异常，请连接好网络之后重试");
			}
		}
	}

	private void commitNewAddress() {
		 Map<String,String> form = new HashMap<String, String>();
		 String url = "https://www.device-shop.example/app/userupdatemalladdr";
		 // itemid is "0" when no address was passed in, otherwise the edited address's id, so the
		 // same URL and form serve both creating and editing.
		 if(address == null){
			 form.put("itemid", "0");
		 }else{
			 form.put("itemid", address.getId()+"");
		 }
		 // Values are trimmed before sending, so " Bob " goes out as "Bob".
		 form.put("username", name.getText().toString().trim());
		 form.put("phonenumber", phone.getText().toString().trim());
		 form.put("state", state.getText().toString().trim());
		 form.put("city", city.getText().toString().trim());
		 form.put("address1", street.getText().toString().trim());
		 form.put("zipcode", zipcode.getText().toString().trim());
		 // Every save sends defaultaddress as "1", in both modes.
		 form.put("defaultaddress", "1");
		 form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
 
		 VolleyUtil jsonRequest = new VolleyUtil(url,
				 new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						System.out.println("jsonObject:"+jsonObject.toString());
						if(jsonObject != null){
							try {
								if(jsonObject.has("code")){
									int code = jsonObject.getInt("code");
									// Success needs both code and response equal to 200. A
									// response other than 200 shows the failure toast, while a
									// non-200 code or a missing key shows nothing and leaves the
									// screen open.
									if( code == 200){
										if(jsonObject.has("response")){
											int res = jsonObject.getInt("response");
											if ( res == 200 ){
												MyToastInfo.ShowToast(AddNewAddressActivity.this, "添加新地址成功");
												myfinish();
											}else{
												MyToastInfo.ShowToast(AddNewAddressActivity.this, "添加新地址失败");
											}
										}
										
									}
								}
							} catch (JSONException e) {
								// A malformed body is only logged; the user sees no message and
								// can press save again.
								e.printStackTrace();
							}
						}
					}

		    	}, new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Errors reported by Volley show the same failure toast as a rejected
						// save.
						MyToastInfo.ShowToast(AddNewAddressActivity.this, "添加新地址失败");
					}
		    	},form
		    	,1);
		  MyApplication.getInstance().getRequestQueue().add(jsonRequest); 
	}

	/**
	 * Checks name, phone, state, city and street in that order and stops at the first blank one,
	 * showing only its message. Whitespace-only input counts as blank: with name "Ann" and phone "
	 * ", the phone message shows, false is returned and state is never examined.
	 */
	private boolean isOk() {
		boolean isOk = true;
		if(name == null || name.getText().toString() == null || name.getText().toString().trim().isEmpty() || name.getText().toString().equals("")){
			MyToastInfo.ShowToast(this, getString(R.string.name_not_null));
			isOk = false;
		}else if(phone == null || phone.getText().toString() == null || phone.getText().toString().trim().isEmpty() || phone.getText().toString().equals("")){
			MyToastInfo.ShowToast(this, getString(R.string.phone_not_null));
			isOk = false;
		}
		else if(state == null || state.getText().toString() == null || state.getText().toString().trim().isEmpty() || state.getText().toString().equals("")){
			MyToastInfo.ShowToast(this, getString(R.string.state_not_null));
			isOk = false;
		}
		else if(city == null || city.getText().toString() == null || city.getText().toString().trim().isEmpty() || city.getText().toString().equals("")){
			MyToastInfo.ShowToast(this, getString(R.string.city_not_null));
			isOk = false;
		}
		else if(street == null || street.getText().toString() == null || street.getText().toString().trim().isEmpty() || street.getText().toString().equals("")){
			MyToastInfo.ShowToast(this, getString(R.string.street_not_null));
			isOk = false;
		}
		return isOk;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and routed through myfinish, the same exit that runs after a
		// successful save.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	} 
	
	private void myfinish(){
		// Clears the toast through MyToastInfo, then drops view references, finishes and plays the
		// slide-to-right exit animation.
		MyToastInfo.CancelToast();
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		this.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
	

}
