/*
 * Lets the user pick a currency from a list loaded from the server and returns the choice to the
 * caller as the "currency" extra. onCreate reads the "money" extra, wires the action bar and
 * starts a Volley request, and onResume sends the request again each time the page comes to the
 * foreground. A reply with code 200 and a non-empty "response" array is parsed into Rate objects
 * and passed to setData. setData builds the list adapter once and afterwards only swaps its data.
 * Request errors become handler messages that show a toast and dismiss the progress dialog, and
 * both confirm and back leave through myfinish.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterSelectedRate;
import net.taltania.imifi.model.Rate;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateMoneyActivity extends BaseActivity implements View.OnClickListener {

	private ListView countryListView = null;
	private CustomProgressDialog pdialog = null;

	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	
	private Button saveBtn = null;
	private TextView titleText = null;
	private List<Rate> rates = null;
	/**
	 * Given to the adapter when it is created; onCreate overwrites it with the "money" extra,
	 * which is null if the caller did not supply one.
	 */
	private String money = "0";
	private AdapterSelectedRate adapterSelectedRate = null;

	/**
	 * Message codes for the handler below; each one matches a case in handleMessage.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED= 2;
	private final int INT_SWITCH_ACTICITY = 3;
	private final int INT_TIME_OUT= 4;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_country_layout);
		money = getIntent().getStringExtra("money");
		initview();
		initData();
		productsJONByVolley();
	}

	/**
	 * 初始化界面数据
	 * @return void
	 */		
	private void initData() {

		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);
		
		titleText.setText("选择货币");		
		saveBtn.setText("确定");
		
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}

	/**
	 * 初始化界面
	 * @return void
	 */		
	private void initview() {

		countryListView = (ListView) findViewById(R.id.imifi_secect_country_list_view);
		
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_secect_country_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		
	}
	
	/**
	 * 用于更新界面信息，必须在主线程中执行
	 * @return void
	 */		
	protected synchronized void setData() {

		// Skips the update once the activity is finishing or before any rates have arrived, so a
		// response that lands after myfinish does not touch the list.
		if (RateMoneyActivity.this == null || isFinishing() || rates==null) {
			return;
		}
		
		// The first successful load builds the adapter from the rates and money value. Later
		// loads, such as the one onResume triggers, reuse it through changeData so the ListView
		// keeps the same adapter.
		if (adapterSelectedRate==null) {
			
			// 初始化ListView适配器
			adapterSelectedRate = new AdapterSelectedRate(RateMoneyActivity.this, rates,money);
			// 把适配器绑定到ListVIew 实例
			if (countryListView!=null && adapterSelectedRate!=null)
				countryListView.setAdapter(adapterSelectedRate);
		}else{
			adapterSelectedRate.changeData(rates);
		}

	}

	/**
	 * 接入服务器获取数据
	 * @return void
	 */		
	private void productsJONByVolley() {
		VolleyUtil jsonRequest = new VolleyUtil("https://www.vendor.example/getallcurrency", new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				JSONArray reteResponse = null;
				System.out.println("response="+response);
				if (response!=null) {
					try {
						// A reply without code 200, or with an empty array, leaves rates and the
						// list unchanged and shows no message; a JSONException is caught and
						// likewise has no visible effect.
						if (response.has("code") && response.getInt("code")==200) {
							reteResponse = response.getJSONArray("response");
							if (reteResponse!=null && reteResponse.length()>0) {
								rates = JsonUtil.createJsonToListBean(reteResponse.toString(),Rate.class);
								// 更新界面
								setData();								
							}
						}
	
					} catch (JSONException e) {
	
					}
				}
			}
		}, new com.android.volley.Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Timeouts get their own message code so the user sees the timeout toast instead
				// of the generic failure toast.
				if (error instanceof com.android.volley.TimeoutError) {
					handler.sendEmptyMessage(INT_TIME_OUT);
				} else {
					handler.sendEmptyMessage(INT_GET_INFO_FAILED);
				}
			}
		},null,0);
		
		// The cookie is attached only when a stored cookie exists, and the log line prints ***
		// instead of the cookie's value.
		String localCookieStr = AppUtils.getLocalCookie(this);
		if (!localCookieStr.equals(""))
			jsonRequest.setSendCookie(localCookieStr);
		System.out.println("localCookieStr-->"+(localCookieStr.equals("") ? "" : "***"));
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);

	} 

	/**
	 * 页面从暂停或者销毁状态恢复时的回调
	 * @return void
	 */		
	@Override
	protected void onResume() {
		super.onResume();
		
		productsJONByVolley();
	}
	
	/**
	 * 带resource id的控件的点击事件的监听回调
	 * @param v 控件
	 * @return void
	 */		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn: // 返回按钮
			myfinish();
			break;
		case R.id.title_right_btn: // 确定按钮
			// 判断ListView中的选中项
			if (adapterSelectedRate!=null) {
				// With no row selected the result is still RESULT_OK, but the intent carries no
				// "currency" extra, so the caller has to cope with its absence.
				Rate selectedRate = adapterSelectedRate.getSelectedId();
				Intent intent = new Intent();
				if (selectedRate!=null) {
					intent.putExtra("currency", selectedRate.getCurrency());
					Log.i("RateMoneyActivity", "currency+++"+selectedRate.getCurrency());
				} 	
				
				setResult(RESULT_OK, intent);
				myfinish();				
			}else{
				MyToastInfo.ShowToast(RateMoneyActivity.this, "请选择一种货币再保存");
			}

			break;
		default:
			break;
		}
	}	

	/**
	 * 控制用户点击返回按钮事件
	 * @param keyCode
	 * @param event 
	 * @return boolean
	 */		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Consumes the back key so only myfinish closes the page, using the custom transition and
		// returning no result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
		
	/**
	 * 释放成员变量并关闭页面
	 * @return void
	 */
	private void myfinish() {
		// Every view and data reference is nulled before finishing; setData's null checks on rates
		// and countryListView keep a late response from using them.
		countryListView = null;
		pdialog = null;
		actionbarLayout = null;
		backBtn = null;
		
		saveBtn = null;
		titleText = null;
		rates = null;
		adapterSelectedRate = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	/**
	 * Created on the thread that builds the activity, so messages sent from the Volley error
	 * listener are handled on that thread; every message is dropped once the activity is
	 * finishing.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			if (RateMoneyActivity.this == null || isFinishing()) {
				return;
			}

			switch (msg.what) {

			case SHOW_DIALOG:

				if (RateMoneyActivity.this != null && !isFinishing()) {
					
					// The dialog is created on first show and reused for later shows.
					if (pdialog==null) {
						pdialog = new CustomProgressDialog(RateMoneyActivity.this);
					}
					
					if (pdialog!=null && !pdialog.isShowing()) {
						pdialog.show();
					}			
				}
				break;

			case DISMISS_DIALOG:

				if (RateMoneyActivity.this != null && !isFinishing() && pdialog!=null
						&& pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;	

			case INT_GET_INFO_FAILED:
				
				MyToastInfo.ShowToast(RateMoneyActivity.this, "无法获取数据");
				// Dismissal is sent as a second message rather than done directly, so it passes
				// through the same finishing check.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;	
				
			case INT_TIME_OUT:
				
				MyToastInfo.ShowToast(RateMoneyActivity.this, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;						

			case INT_SWITCH_ACTICITY:

				// Dismisses the dialog and then opens MainActivity, without finishing this page.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				Intent intent = new Intent();
				intent.setClass(RateMoneyActivity.this,MainActivity.class);
				startActivity(intent);
				
				break;	
				
			default:
				break;
			}
		}
	};

}
