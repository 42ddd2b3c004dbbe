/*
 * Shows the signed-in user's account screen and keeps it current: each time the activity resumes,
 * statusJSONByVolley queues a Volley request for the account status. A successful response is
 * parsed into UserData, and setData fills in the balance, phone, available flow, device seq and
 * package list. The Handler only dismisses the progress dialog or shows failure toasts. Taps on
 * the name, device, balance and flow rows open other screens. The back button and the back key
 * both go through myfinish, which clears the view fields before finishing.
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
import android.widget.LinearLayout;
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
import net.taltania.imifi.adapter.AdapterPackage;
import net.taltania.imifi.model.PackageIn;
import net.taltania.imifi.model.UserData;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.NetWorkUtil;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.MyHorizontalScrollView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的账户-界面
 * 
 */

public class MyAccountActvity extends BaseActivity implements View.OnClickListener {
	/**广播的action*/
	private final String BRODCASE_ACTION = "NET.TALTANIA.IMIFI.MAINACTIVITY.SENDBROADCAST";

	/**进度对话框*/
	private CustomProgressDialog pdialog = null;

	/**账户名称*/
	private TextView accountName = null;
	/** 设备名称 */
	private TextView deviceText = null;

	/** 充值界面 */
	private LinearLayout chargeLayout = null;
	/** 列表对应的标签 */
	private LinearLayout linearLayout = null;
	/** 捐赠界面 */
	private LinearLayout donateLayout = null;
	/** 账户余额 */
	private TextView moneyText = null;
	/** 可用流量 */
	private TextView flowText = null;
	/** 标题栏 */
	private RelativeLayout actionbarLayout = null;
	/** 返回按钮 */
	private ImageButton backBtn = null;

	/** 套餐列表布局 */
	private ListView packageListview = null;
	/** 标题栏右侧按钮 */
	private Button saveBtn = null;

	private boolean isPhone = true;

	/**套餐列表适配器*/
	private AdapterPackage packageAdapter = null;

	/** 个人资料界面布局*/
	private LinearLayout personLayout = null;
	/**绑定设备布局*/
	private LinearLayout bindDeviceLayout = null;

	private MyHorizontalScrollView horizontalScrollView;
	
	/** 标题栏标题 */
	private TextView titleText = null;
	/** 显示进度对话框 */
	private final int SHOW_DIALOG = 0;
	/** 取消进度对话框 */
	private final int DISMISS_DIALOG = 1;
	/** 获取账户信息非成功 */
	private final int INT_GET_INFO_FAILED = 2;
	/** 切换界面 */
	private final int INT_SWITCH_ACTICITY = 3;
	/**连接超时*/
	private final int INT_TIME_OUT = 4;
	/**广播得到的数据*/
	private final int INT_DATA = 5;
	


	/**
	 * initView must run before initData because initData uses the views it finds. The account data
	 * is not loaded here: onResume also runs on first show, and it loads it there.
	 */
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.activity_my_account);
		MyApplication.addActivity(this);

		// 初始化界面
		initView();
		// 初始化数据
		initData();
		
		if (MyApplication.getInstance().getIsLogin()) {
			if (NetWorkUtil.isNetWorkConnected(getApplicationContext())) {
			}
		}

	}

	/** 初始化控件的数据 */
	private void initData() {
		// 标题栏信息的设置
		titleText.setText("我的账户");

		// The shared title bar is reused, so the back button is shown and the right-hand button is
		// hidden on this screen.
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);

		// 按钮的监听事件
		backBtn.setOnClickListener(this);
		// All four rows and the back button use this activity as their listener, and onClick tells
		// them apart by view id.
		chargeLayout.setOnClickListener(this);
		personLayout.setOnClickListener(this);
		bindDeviceLayout.setOnClickListener(this);
		donateLayout.setOnClickListener(this);

	}

	/** 初始化控件 */
	private void initView() {

		// textview
		accountName = (TextView) findViewById(R.id.imifi_my_account_name);
		deviceText = (TextView) findViewById(R.id.imifi_my_account_devicename);
		moneyText = (TextView) findViewById(R.id.imifi_my_account_money_text);
		flowText = (TextView) findViewById(R.id.imifi_my_account_flow_text);
		
		// listview
		packageListview = (ListView) findViewById(R.id.imifi_my_account_package_list_view);
		// The list has no adapter until initPackage receives a non-empty package list from the
		// server.
		packageListview.setAdapter(null);

		// layout
		chargeLayout = (LinearLayout) findViewById(R.id.imifi_my_account_money_layout);
		donateLayout = (LinearLayout) findViewById(R.id.imifi_my_account_flow_layout);
		linearLayout = (LinearLayout) findViewById(R.id.imifi_my_account_package_headerview_view);

		
		// 个人资料布局和绑定设备布局
		personLayout = (LinearLayout) findViewById(R.id.imifi_my_account_name_layout);
		bindDeviceLayout = (LinearLayout) findViewById(R.id.imifi_my_account_binddevice_layout);

		// actionbar:标题栏,返回按钮
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_my_account_action_bar);
		// These views are looked up inside the action bar layout, so the search is limited to that
		// bar rather than the whole content view.
		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);

		// 标题
		titleText = (TextView) actionbarLayout
				.findViewById(R.id.imifi_title_str);

	}

	@Override
	public void onClick(View view) {
		// Ids not listed below are ignored.
		switch (view.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;

		// 个人资料布局,点击的时候跳转到个人资料界面
		case R.id.imifi_my_account_name_layout:
			Intent personIntent = new Intent(MyAccountActvity.this,
					PersonActivity.class);
			startActivity(personIntent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;

		// 绑定设备布局
		case R.id.imifi_my_account_binddevice_layout:
			Intent bindDeviceIntent = new Intent(MyAccountActvity.this,
					BindDeviceActivity.class);
			startActivity(bindDeviceIntent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;

		// 充值支付
		case R.id.imifi_my_account_money_layout:
			// The recharge screen is opened by an action string, not a class, so it is resolved
			// through intent filters. startActivity throws ActivityNotFoundException if nothing
			// matches.
			Intent intent = new Intent("net.taltania.imifi.activity.RechargeFrameActivity");
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;

		// 流量捐赠
		case R.id.imifi_my_account_flow_layout:
			Intent donateIntent = new Intent(MyAccountActvity.this,
					DonateActivity.class);
			startActivity(donateIntent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		}
	}

	/** 结束程序 */
	private void myfinish() {
		// setData checks isFinishing, which is true once finish() has run, so a response arriving
		// after this point does not touch these nulled fields.
		accountName = null;
		deviceText = null;
		chargeLayout = null;
		donateLayout = null;
		moneyText = null;
		flowText = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key (returning true) stops the default finish, so the reverse slide
		// animation in myfinish is used instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**用Volley获取账户详情*/
	private void statusJSONByVolley() {

		Map<String, String> map = new HashMap<String, String>();
		map.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
		
		// The authorize id goes in the query string. The map built above is not passed to the
		// request, which receives null for that argument.
		String  url = "https://www.service.example/app/getuserstatus?&authorize_id=" + MyApplication.getInstance().getAuthorize_id();
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObject) {
				// A response without a "code" field, or a null one, is treated as a failure and
				// only closes the dialog.
				if ((jsonObject != null) && jsonObject.has("code")) {
					try {
						// The cookie is saved before the code is checked, so it is stored even
						// when the code is not 200. Later requests send it back through
						// setSendCookie.
						if (jsonObject.has("Cookie")) {
							AppUtils.setLocalCookie(MyAccountActvity.this, jsonObject.getString("Cookie"));
						}
						// Only code 200 leads to parsing. A missing "response" object makes
						// getJSONObject throw JSONException, which is caught below and closes the
						// dialog.
						if (jsonObject.getInt("code")==200) {
							//解析response，放到UserData,然后放到setData中
							JSONObject responseObject = jsonObject.getJSONObject("response");
							if (responseObject != null) {
								// If the bean cannot be built and comes back null, the screen
								// keeps its previous values.
								UserData user = JsonUtil.createJsonBean(responseObject.toString(), UserData.class);
								if (user != null)
								setData(user);
							}
						}else {
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					} catch (JSONException e) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}else {
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				// Network failures and timeouts reported by Volley only close the dialog; no toast
				// is shown.
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
			
		}, null, 0);
		//把本地保存的cookie一起传过去
		String localCookieStr = AppUtils.getLocalCookie(MyAccountActvity.this);
			// An empty string means no cookie has been saved yet, so nothing is attached.
			if (!localCookieStr.equals("")) {
				jsonRequest.setSendCookie(localCookieStr);
			}
		// The request goes on the application-wide queue. Volley delivers the listener callbacks
		// on the main thread, so setData can update views directly.
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		
	}
	
	/**设置view界面的数据*/
	protected void setData(UserData user) {
		// Nothing is drawn once the activity is finishing, which also covers the view fields that
		// myfinish has set to null.
		if (MyAccountActvity.this != null && MyAccountActvity.this.isFinishing() == false && user != null) {
		if (user.getMoney()!=null) {
			System.out.println("user.getMoney()--->" +user.getMoney());
			// With a money value of 12.5, the label reads 账户余额：￥12.5元RMB. A missing value leaves
			// the label as it was.
			moneyText.setText("账户余额："+"￥"+user.getMoney()+"元RMB");
		}
		if (user.getPhone() != null)
			accountName.setText(user.getPhone());
		// Unlike money and phone, a missing flow value is not left as it was but replaced with
		// 0MB.
		if (user.getFlow() != null) {
			flowText.setText("可用流量："+ user.getFlow());
		}
		else
			flowText.setText("可用流量：0MB");

		// The seq is also stored in MyApplication, so it is available outside this activity.
		if (user.getSeq() != null) {
			deviceText.setText(user.getSeq());
			MyApplication.getInstance().setSeq(user.getSeq());
		}

		// 套餐
		if (user.getPackages_info() != null
				&& user.getPackages_info().size() > 0) {
			// An empty or missing package list skips this call, so a list shown on an earlier
			// resume stays visible.
			initPackage(user.getPackages_info());
		}
	}
	}

	/** 处理进度对话框和提示消息 */
	private Handler handler = new Handler() {
		// Every case acts only while the activity is not finishing. The two failure cases show a
		// toast and then post DISMISS_DIALOG back to this same handler.
		public void handleMessage(Message msg) {
			// 进度对话框
			if (MyAccountActvity.this != null && MyAccountActvity.this.isFinishing() == false) {
			switch (msg.what) {
			case SHOW_DIALOG:
				// 显示进度对话框
				if (MyAccountActvity.this != null && MyAccountActvity.this.isFinishing() == false) {
					// The dialog is created lazily, once, and reused for later shows.
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(MyAccountActvity.this);
					}
					if (pdialog != null && pdialog.isShowing() == false) {
						pdialog.show();
					}
				}
				break;
			case DISMISS_DIALOG:
				if (MyAccountActvity.this != null && MyAccountActvity.this.isFinishing() == false) {
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
				}
				break;
			case INT_SWITCH_ACTICITY:
				break;
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(MyAccountActvity.this, "无法获取数据");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(MyAccountActvity.this, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			default:
				break;
			}
			}
		}
	};

	/**
	 * 生命周期的onResume（）界面刷新，静默
	 */
	@Override
	protected void onResume() {
		// Reloading on every resume refreshes the balance and flow when the user returns from the
		// recharge, donate or other screens opened here.
		super.onResume();
		statusJSONByVolley();
		
	}

	/**
	 * 显示所有套餐列表
	 * @param packages
	 */
	private void initPackage(List<PackageIn> packages) {
		// The header and list are made visible only once packages exist. The first call creates
		// the adapter; later calls pass the new list to changeData.
		linearLayout.setVisibility(View.VISIBLE);
		packageListview.setVisibility(View.VISIBLE);
		if (packageAdapter == null) {
			packageAdapter = new AdapterPackage(MyAccountActvity.this,packages);
			packageListview.setAdapter(packageAdapter);
		} else
			packageAdapter.changeData(packages);
	}
	

}
