/*
 * Shows the call history for one number, read from DBManager when the screen is created, with
 * buttons to call, send a message or delete the history. Name, number and imsi arrive as intent
 * extras; a missing name or number falls back to string resources. Whether imsi is present decides
 * which calling and messaging screens open. Deleting goes through a confirmation dialog that
 * removes the number's records and then closes the screen.
 */
package net.taltania.imifi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.adapter.bill.CallRecordListAdapter;
import net.taltania.imifi.model.CallRecord;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.database.DBManager;

public class CallRecordInfoActivity extends BaseActivity implements View.OnClickListener{

	private TextView tv_name;
	private TextView tv_number;
	private ListView lv_call_info;
	private ImageButton btn_call;
	private ImageButton btn_sms;
	
	// title
	private RelativeLayout imifi_bind_device_action_bar;
	private TextView titleText;
	private ImageButton backBtn;
	private Button deleteBtn;
	private CallRecordListAdapter adapter;
	private String name;
	private String number;
	private String imsi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callinfo_layout);
		
		Intent in = getIntent();
		 name = in.getStringExtra("name");
		 number = in.getStringExtra("number");
		 imsi = in.getStringExtra("imsi");
		 // The fallbacks apply only when an extra is missing; an empty string is kept as it is.
		 name = (name != null) ? name : getString(R.string.app_title_1)+getString(R.string.app_title_2);
		 number = (number != null) ? number : getString(R.string.service_phone);
		 
		// initWidget must run first, because initListener sets text and listeners on the views it
		// looks up.
		initWidget();
		initListener();
	}

	private void initListener() {
		titleText.setText("通话详情");
		backBtn.setVisibility(View.VISIBLE);
		// The action bar's refresh button is reused as the delete button, which is why onClick
		// treats imifi_refresh_btn as delete.
		deleteBtn.setVisibility(Button.VISIBLE);
		deleteBtn.setText(getString(R.string.delete));
		tv_name.setText(name);
		tv_number.setText(number);
		backBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		btn_call.setOnClickListener(this);
		btn_sms.setOnClickListener(this);
		// Records are loaded only once here; the list is never refreshed while the screen is open,
		// because a delete closes it.
		adapter = new CallRecordListAdapter(this, getAllCallRecord(number), true);
		lv_call_info.setAdapter(adapter);
	}

	private void initWidget() {
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_number = (TextView) findViewById(R.id.tv_number);
		lv_call_info = (ListView) findViewById(R.id.lv_call_info);
		btn_call = (ImageButton) findViewById(R.id.btn_call);
		btn_sms = (ImageButton) findViewById(R.id.btn_sms);
		
		imifi_bind_device_action_bar = (RelativeLayout) findViewById(R.id.imifi_bind_device_action_bar);
		titleText = (TextView) imifi_bind_device_action_bar.findViewById(R.id.imifi_title_str);
		backBtn = (ImageButton) imifi_bind_device_action_bar.findViewById(R.id.imifi_back_btn);
		deleteBtn = (Button) imifi_bind_device_action_bar.findViewById(R.id.imifi_refresh_btn);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case R.id.imifi_refresh_btn:
			deleteCallRecord(number);
			break;
		case R.id.btn_call:
			// A non-null imsi, even an empty one, opens CallingActivity_1 and passes the imsi on;
			// otherwise CallingActivity receives only the name and phone.
			if(imsi != null){
				Intent in = new Intent(this,CallingActivity_1.class);
				in.putExtra("name", name);
				in.putExtra("phone", number);
				in.putExtra("imsi", imsi);
				startActivity(in);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}else{
				Intent in = new Intent(this,CallingActivity.class);
				in.putExtra("name", name);
				in.putExtra("phone", number);
				startActivity(in);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
		case R.id.btn_sms:
			// Uses the same split as calling, but only the number is passed to either messaging
			// screen.
			if(imsi != null){
				Intent in = new Intent(this,MessageActivity_1.class);
				in.putExtra("phone", number);
				startActivity(in);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}else{
				Intent in = new Intent(this,MessageActivity.class);
				in.putExtra("phone", number);
				startActivity(in);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Opens a DBManager just for this query and closes it before returning the list for the
	 * adapter.
	 */
	private List<CallRecord> getAllCallRecord(String phoneNumber){
		DBManager db = new DBManager(this);
		List<CallRecord> list = db.queryAllByPhone(phoneNumber);
		db.closeDB();
		return list;
	}
	
	private void deleteCallRecord(final String phone){
		// The dialog is shown before its views are filled in; they can still be found because
		// setContentView has already inflated the layout.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.show();
		TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
		titleText.setText("删除通话记录提示");
		messageText.setText("您确认要当前号码的通话记录吗吗？");
		
		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("取消");
		positiveBtn.setText("确定");
		
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		positiveBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				DBManager db = new DBManager(CallRecordInfoActivity.this);
				// The number is passed as a one-element argument array; any result above zero
				// counts as success.
				int result = db.deleteCallRecordAsAddress(new String[]{phone});
				if(result > 0){
					MyToastInfo.ShowToast(CallRecordInfoActivity.this, "删除通话记录完成");
				}
				else{
					MyToastInfo.ShowToast(CallRecordInfoActivity.this, "删除通话记录失败");
				}
				db.closeDB();
				// The screen closes after either outcome, so a failed delete is reported only by
				// the toast.
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				dialog.dismiss();
			}
		});
	}
}
