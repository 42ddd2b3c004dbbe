/*
 * Shows the signed-in user's shopping addresses in a list and lets them add, edit, delete or mark
 * one as the default. Each time the screen resumes it reloads the whole list from the server
 * through the shared Volley queue, then hands the parsed Address list to the adapter. Delete and
 * set-default each post a form request and, when the server's code is 200 with a response field,
 * reload the list. Network callbacks control the progress dialog only by posting message codes to
 * the handler, which owns the dialog and the adapter refresh.
 */
package net.taltania.imifi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterAddress;
import net.taltania.imifi.model.Address;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for its own back and add buttons.
 */
public class ManagerShoppingAddress extends BaseActivity implements OnClickListener{
	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private ListView address_listView = null;
	private Button add_new_address = null;
	/**
	 * Replaced as a whole on every successful load. Delete, edit and set-default all read from it,
	 * so they assume a load has already finished.
	 */
	private List<Address> addressList = null;
	private AdapterAddress adapterAddress = null;
	
	/**
	 * Message codes read by the handler; their values only need to be distinct from one another.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int DELETE_ADDRESS_SUCCESS = 2;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_list_layout);
		initView();
		initData();
	}

	private void initData() {
		titleText.setText(getString(R.string.app_manager_shopping_address_title));
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		
		backBtn.setOnClickListener(this);
		
		add_new_address.setOnClickListener(this);
	}

	private void initView() {
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_manager_shoping_address_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		address_listView = (ListView) findViewById(R.id.address_listView);
		add_new_address = (Button) findViewById(R.id.add_new_address);
	}

	/**
	 * Both the title-bar back button and the hardware back key close the screen here, so both play
	 * the same slide-out animation, which mirrors the one used when opening the add/edit screen.
	 */
	private void myfinish(){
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
		case R.id.add_new_address:
			//跳转到新建地址页面
			Intent intent = new Intent(this,AddNewAddressActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			myfinish();
			// Returning true consumes the back key, so the default finish (and its default
			// animation) does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume also refreshes the list after returning from the add or edit
		// screen.
		getAddressByVally();
	}
	
	// 获取地址
	public void getAddressByVally(){
		//显示进度对话框
		Message message = new Message();
		message.what = SHOW_DIALOG;
		handler.sendMessage(message);
		
		// The authorize id is taken from the application at call time and sent in the query
		// string.
		String url = "https://www.app-host.example/app/usergetallmalladdr?&authorize_id="+MyApplication.getInstance().getAuthorize_id();
		// Passes no form and 0 as the last two arguments, where the delete and set-default
		// requests pass a form and 1.
		VolleyUtil Request = new VolleyUtil(url,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						if (jsonObject != null) {
							try {
								// Any cookie the server returns is stored before the code is
								// checked, so it is kept even when the load fails.
								if (jsonObject.has("Cookie")) {
									AppUtils.setLocalCookie(ManagerShoppingAddress.this, jsonObject.getString("Cookie"));
								}
								if (jsonObject.getInt("code") == 200) {
									JSONArray array = jsonObject.getJSONArray("response");
									if(array!=null){
										addressList = JsonUtil.createJsonToListBean(array.toString(), Address.class);
										// setDate dismisses the progress dialog on this path;
										// every other outcome below posts DISMISS_DIALOG itself,
										// so the dialog does not stay open.
										setDate();
									}
								} else {
									Message message = new Message();
									message.what = DISMISS_DIALOG;
									handler.sendMessage(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Message message = new Message();
								message.what = DISMISS_DIALOG;
								handler.sendMessage(message);
							}
						}else{
							Message message = new Message();
							message.what = DISMISS_DIALOG;
							handler.sendMessage(message);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Message message = new Message();
						message.what = DISMISS_DIALOG;
						handler.sendMessage(message);
					}
				},null,0);
		
		MyApplication.getInstance().getRequestQueue().add(Request);
	}

	// 删除地址
	public void deleteAddress(int itemid){
		// Loops through the whole list rather than stopping at the first match, so each address
		// carrying the id opens its own dialog. An id that matches nothing does nothing.
		for (Address address : addressList) {
			if(address.getId()==itemid){
				//如果是默认地址
				if(address.getIs_default()==1){
					 deleteCancle(itemid);
				}else{
					deleteConform(itemid);
				}
			}
		}
	}
	  
	/**
	 * Differs from deleteConform only in the message text. The dialog is dismissed before the
	 * request is sent, and cancelling sends nothing.
	 */
	private void deleteCancle(final int id) {
		final Dialog dialog = new Dialog(ManagerShoppingAddress.this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();

		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog
				.findViewById(R.id.dialog_all_message);
		titleText.setText("删除地址提示");
		messageText.setText("默认的收货地址,确定要删除吗?");

		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog
				.findViewById(R.id.dialog_all_positive);

		cancelBtn.setText("取消");
		positiveBtn.setText("确定");

		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		positiveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				deleteAddress_1(id);
			}
		});
	}

	private void deleteConform(final int itemid) {
		final Dialog dialog = new Dialog(ManagerShoppingAddress.this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();

		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog
				.findViewById(R.id.dialog_all_message);
		titleText.setText("删除地址提示");
		messageText.setText("确认要删除该收货地址吗?");

		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog
				.findViewById(R.id.dialog_all_positive);

		cancelBtn.setText("取消");
		positiveBtn.setText("确定");

		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		positiveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				deleteAddress_1(itemid);
			}
		});
	}

	/**
	 * position indexes addressList directly, so it must be a valid index into the currently loaded
	 * list.
	 */
	public void setDefaultAddress(int position){
		Address address = addressList.get(position);
		Map<String,String> form = new HashMap<String,String>();
		String url = "https://www.app-host.example/app/userupdatemalladdr"; 
		// Every field of the stored address is sent back unchanged, with only defaultaddress
		// forced to "1".
		form.put("itemid", address.getId()+"");
		form.put("username", address.getName());
		form.put("phonenumber", address.getPhone());
		form.put("address1", address.getStreet());
		form.put("city", address.getCity());
		form.put("state", address.getState());
		form.put("zipcode", address.getZipcode());
		form.put("defaultaddress", "1");
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		
		VolleyUtil jsonRequest = new VolleyUtil(url, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObject) {
				try {
					if(jsonObject!=null && jsonObject.has("code")){
						int code = jsonObject.getInt("code");
						if(code==200 && jsonObject.has("response")){
							int res = jsonObject.getInt("response");
							if(res == 200){
								MyToastInfo.ShowToast(ManagerShoppingAddress.this, "设置默认地址成功");
							}else{
								MyToastInfo.ShowToast(ManagerShoppingAddress.this, "设置默认地址失败");
							}
							// The list is reloaded whether the server accepted or rejected the
							// change, so the default marker shown always comes from the server. A
							// network error only shows a toast and does not reload.
							getAddressByVally();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				MyToastInfo.ShowToast(ManagerShoppingAddress.this, "设置默认地址失败");
			}
		}, form, 1);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	
	/**
	 * Performs the actual server delete once the user has confirmed in either dialog.
	 */
	private void deleteAddress_1(final int itemid) {
		String url = "https://www.app-host.example/app/userdeletemalladdr";
		Map<String, String> form = new HashMap<String, String>();
		form.put("itemid", itemid + "");
		form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		
		VolleyUtil requestJson = new VolleyUtil(url, new Listener<JSONObject>() {
		
			@Override
			public void onResponse(JSONObject jsonObject) {
				try {
					if (jsonObject != null && jsonObject.has("code")) {
						if(jsonObject.has("Cookie")){
							AppUtils.setLocalCookie(ManagerShoppingAddress.this, jsonObject.getString("Cookie"));
						}
						int code = jsonObject.getInt("code");
						if (code == 200 && jsonObject.has("response")) {
							int res = jsonObject.getInt("response");
							// A successful delete refreshes the adapter at once and then reloads;
							// a rejected delete shows a toast and still reloads. A JSONException
							// is only printed.
							if (res == 200) {
								Message message = new Message();
								message.what = DELETE_ADDRESS_SUCCESS;
								handler.sendMessage(message);
							} else {
								MyToastInfo.ShowToast(ManagerShoppingAddress.this, "删除地址失败");
							}
							getAddressByVally();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				MyToastInfo.ShowToast(ManagerShoppingAddress.this, "删除地址失败");
			}
		}, form, 1);
		MyApplication.getInstance().getRequestQueue().add(requestJson);
	}
	
	//编辑地址
	public void editAddress(int position){
		// Opens the same screen as adding, with the selected Address as the "address" extra.
		Address address = addressList.get(position);
		if(address!=null){
			Intent intent  = new Intent(this,AddNewAddressActivity.class);
			intent.putExtra("address", address);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	/**
	 * Created when the activity is constructed, so messages are handled on the main thread and the
	 * Volley callbacks reach the dialog and adapter only through here.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				// Skips showing the dialog once the activity is finishing. The dialog is created
				// on first use and reused for every later load.
				if(ManagerShoppingAddress.this!=null && !ManagerShoppingAddress.this.isFinishing()){
					if(pdialog == null){
						pdialog = new CustomProgressDialog(ManagerShoppingAddress.this);
					}
					if(pdialog!=null && !pdialog.isShowing()){
						pdialog.show();
					}
				}
				break;
			case DISMISS_DIALOG: 
				if(ManagerShoppingAddress.this!=null && !ManagerShoppingAddress.this.isFinishing()){
					if(pdialog!=null && pdialog.isShowing()){
						pdialog.dismiss();
					}
				}
				break;
			case DELETE_ADDRESS_SUCCESS:
				// Assumes the adapter already exists, which holds once at least one load has
				// reached setDate.
				adapterAddress.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * The first load creates the adapter, passing this activity for both constructor arguments,
	 * and attaches it to the list. Later loads hand the new list to the existing adapter through
	 * changeData instead of replacing it.
	 */
	private void setDate() {
		//消除进度条
		Message message = new Message();
		message.what = DISMISS_DIALOG;
		handler.sendMessage(message);
		if(addressList!=null){
			if(adapterAddress==null){
				adapterAddress = new AdapterAddress(this,this,addressList);
				address_listView.setAdapter(adapterAddress);
			}else{
				adapterAddress.changeData(addressList);
			}
		}
		
	}
	
}
