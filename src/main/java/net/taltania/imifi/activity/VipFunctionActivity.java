/*
 * Shows a menu of VIP features: a phone-call screen, a service order list and Wi-Fi settings. The
 * call entry opens CallPhoneActivity only when the application has a non-empty seq and a VIP flag
 * of 1, and on API 23 and later only once RECORD_AUDIO and READ_CONTACTS are granted; otherwise it
 * requests permissions with code 3, and onRequestPermissionsResult opens the screen if the first
 * two are granted. The other entries open their screens directly, and both back paths leave
 * through myfinish.
 */
package net.taltania.imifi.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.util.MyToastInfo;

public class VipFunctionActivity extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout phoneLayout = null;
	private LinearLayout serviceLayout = null;
	private LinearLayout wifiSettingLayout = null;
	
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_layout);
		initview();
		initdata();
	}

	private void initdata() {
		titleText.setText("VIP用戶功能");
		backBtn.setVisibility(View.VISIBLE);
		// The title bar's right button has no use here, so it is removed from the layout.
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		
		phoneLayout.setOnClickListener(this);
		serviceLayout.setOnClickListener(this);
		wifiSettingLayout.setOnClickListener(this);
	}

	private void initview() {
		phoneLayout = (LinearLayout) findViewById(R.id.imifi_my_vip_phone_layout);
		serviceLayout = (LinearLayout) findViewById(R.id.imifi_my_vip_service_layout);
		wifiSettingLayout = (LinearLayout) findViewById(R.id.imifi_my_vip_wifisetting_layout);
		
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_my_vip_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_my_vip_phone_layout:
			// Trace of the branches: seq "abc" with flag 0 fails the first test and the empty
			// test, then shows the non-VIP toast; a null seq with a flag other than 0, or a
			// non-empty seq with a flag such as 2, matches no branch and shows nothing.
			if(MyApplication.getInstance().getSeq() != null && (!MyApplication.getInstance().getSeq().isEmpty()) && MyApplication.getInstance().getVipFlag() == 1){
				if (Build.VERSION.SDK_INT >= 23) {
					int permissionRecordAudio = ContextCompat.checkSelfPermission(this,
							Manifest.permission.RECORD_AUDIO);
					int permissionReadContacts = ContextCompat.checkSelfPermission(this,
							Manifest.permission.READ_CONTACTS);
					if (permissionRecordAudio == PackageManager.PERMISSION_GRANTED
							&& permissionReadContacts == PackageManager.PERMISSION_GRANTED) {
						Intent ii1 = new Intent(this, CallPhoneActivity.class);
						startActivity(ii1);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					} else {
						// Missing either permission requests all three; WRITE_CONTACTS is asked
						// for too, though the result handler checks only the first two entries.
						String[] str = new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
						ActivityCompat.requestPermissions(this, str,3);
					}
				}else {
						// Below API 23 permissions are granted at install time, so the call screen
						// opens with no runtime check.
						Intent ii1 = new Intent(this, CallPhoneActivity.class);
						startActivity(ii1);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}else if(MyApplication.getInstance().getSeq() != null && MyApplication.getInstance().getSeq().isEmpty()){
				MyToastInfo.ShowToast(this, "未绑定爱米菲设备");
			}else if(MyApplication.getInstance().getVipFlag() == 0){
				MyToastInfo.ShowToast(this, "非VIP用户，不能使用该功能");
			}
			
			break;
		case R.id.imifi_my_vip_service_layout:
			Intent ii2 = new Intent(this, ServiceOrderListActivity.class);
			startActivity(ii2);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imifi_my_vip_wifisetting_layout:
			Intent ii4 = new Intent(this,WiFiActivity.class);
			startActivity(ii4);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		}
	}
	/**
	 * Clears the view references, finishes with a left-to-right slide and requests a collection;
	 * shared by the back button and the back key.
	 */
	private void myfinish() {
		phoneLayout = null;
		serviceLayout= null;
		wifiSettingLayout= null;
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
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults){
		switch(request){
		case 3:
			// Requires at least two results so the indexed checks cannot overrun; an empty array,
			// as delivered when the request is interrupted, falls to the denied toast.
			if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED){
				Intent ii1 = new Intent(this, CallPhoneActivity.class);
				startActivity(ii1);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}else{
				MyToastInfo.ShowToast(this, "Permission Denied");
			}
			break;
		default:
			// Request codes other than 3 are left to the superclass.
			super.onRequestPermissionsResult(request, permissions, grantResults);
		}
	}
}
