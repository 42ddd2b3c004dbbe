/*
 * Shows one SMS conversation, read from DBManager by address into an AdapterMessage list, and
 * sends new texts through the bound IMIFIPhoneService. After each send it saves the outgoing text
 * locally and reloads the list. The list view, adapter and current number are static so that the
 * static smsRefresh can push a fresh message list into whichever conversation is open. Sending
 * needs onServiceConnected to have run first, because the service field stays null until then. The
 * Handler shows the loading dialog and the toasts, and messageSuccess and messageFail post to it.
 */
package net.taltania.imifi.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterMessage;
import net.taltania.imifi.model.SMSMessage;
import net.taltania.imifi.service.IMIFIPhoneService;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.database.DBManager;
import net.taltania.imifi.view.CustomProgressDialog;

public class MessageActivity_1 extends BaseActivity implements View.OnClickListener {
	/**
	 * Static so smsRefresh can reach the list without an activity reference; it holds the views of
	 * the most recently created instance.
	 */
	private static ListView messageListView = null;
	private static List<SMSMessage> allMessage = new ArrayList<SMSMessage>();
	public static AdapterMessage messageAdapter = null;
	/**
	 * Number of the open conversation, with spaces stripped; null when the intent has no "phone"
	 * extra, in which case smsRefresh never matches.
	 */
	private static String phone = null;
	private EditText et_Phone;

	private CustomProgressDialog pdialog = null;// loading

	/**
	 * Cleared by myfinish, which unbinds and unregisters itself, so that onDestroy does not do it
	 * a second time.
	 */
	private boolean isRun = true;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private EditText editText = null;
	private Button sendBtn = null;
	private final int INT_ME_DATA = 8;
	private final int INT_OTHER_DATA = 9;
	private String imsi = null;
	private final int SHOW_DIALOG = 1003;
	private final int DISMISS_DIALOG = 1004;
	private final int INT_SEND_ERROR = 1005;
	private final int INT_SEND_SUCCESS = 1006;
	private final int INT_SEND = 1007;

	/**
	 * Created on the main thread with the no-argument constructor, so handleMessage runs on the UI
	 * thread even when messageSuccess or messageFail is called from another thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (MessageActivity_1.this == null
					|| MessageActivity_1.this.isFinishing()) {
				return;
			}
			switch (msg.what) {

			case SHOW_DIALOG:
				if (MessageActivity_1.this == null
						|| MessageActivity_1.this.isFinishing()) {
					break;
				}
				// The dialog is created once and reused, and it is shown only when not already
				// visible, so repeated SHOW_DIALOG messages do not stack dialogs.
				if (pdialog == null) {
					pdialog = new CustomProgressDialog(MessageActivity_1.this);
				}
				if (pdialog != null && !pdialog.isShowing()) {
					pdialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (MessageActivity_1.this == null
						|| MessageActivity_1.this.isFinishing()) {
					break;
				}
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;
			case INT_SEND_ERROR:
				MyToastInfo.ShowToast(MessageActivity_1.this, "发送失败");
				break;
			case INT_SEND_SUCCESS:
				MyToastInfo.ShowToast(MessageActivity_1.this, "发送成功");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_layout);

		// initview must run first because initData dereferences the views it finds.
		initview();
		initData();
		// The bind completes asynchronously, so the service field remains null until
		// onServiceConnected fires.
		Intent intent = new Intent(this, IMIFIPhoneService.class);
		bindService(intent, sc,
				BIND_AUTO_CREATE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_NAME);
		AppUtils.registerAppReceiver(this, myReceiver, intentFilter);
		phone = getIntent().getStringExtra("phone");
		if (phone != null) {
			phone = phone.replaceAll(" ", "");
			DBManager db = new DBManager(this);
			List<SMSMessage> msgList = db.queryMessageAsAddress(phone);
			messageAdapter = new AdapterMessage(this, msgList);
			messageListView.setAdapter(messageAdapter);
			messageListView.setSelection(msgList.size() - 1);
			// Spaces are removed before the query, so the database lookup above, the field and
			// smsRefresh all use the stripped form.
			phone = phone.replaceAll(" ", "");
			et_Phone.setText(phone);
		}
		imsi = getIntent().getStringExtra("imsi");
		String num = getIntent().getStringExtra("num");
		String msg = getIntent().getStringExtra("msg");
		// A preset draft needs both extras and a non-empty number; the text is then posted to the
		// handler as INT_OTHER_DATA.
		if (num != null && msg != null && num.length() > 0) {
			et_Phone.setText(num);
			DBManager db = new DBManager(this);
			List<SMSMessage> msgList = db.queryMessageAsAddress(num);
			messageAdapter = new AdapterMessage(this, msgList);
			messageListView.setAdapter(messageAdapter);
			messageListView.setSelection(msgList.size() - 1);
			Message message=new Message();
			message.what=INT_OTHER_DATA;
			message.obj=msg;
			handler.sendMessage(message);
		}
	}

	private void initData() {
		titleText.setText("爱米菲卡盒短信");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Each time the text input gains focus, the conversation is re-queried and a new
				// adapter replaces the old one.
				if (hasFocus) {
					if (phone != null) {
						DBManager db = new DBManager(MessageActivity_1.this);
						List<SMSMessage> msgList = db
								.queryMessageAsAddress(phone);
						messageAdapter = new AdapterMessage(
								MessageActivity_1.this, msgList);
						messageListView.setAdapter(messageAdapter);
						messageListView.setSelection(msgList.size() - 1);
					}
				}
			}
		});
	}

	private void initview() {
		actionbarLayout = (RelativeLayout) findViewById(R.id.sms_Top);
		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		messageListView = (ListView) findViewById(R.id.msg_list);
		editText = (EditText) findViewById(R.id.input_et);
		et_Phone = (EditText) findViewById(R.id.et_Phone);
		sendBtn = (Button) findViewById(R.id.send);
	}

	@Override
	protected void onDestroy() {
		if (isRun) {
			unbindService(sc);
			unregisterReceiver(myReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Clears isRun before unbinding and unregistering so that the later onDestroy skips both; the
	 * slide-out animation has to follow finish().
	 */
	private void myfinish() {
		MyApplication.isMessage = false;
		isRun = false;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		MyApplication.isMessage = true;
		this.finish();
		unbindService(sc);
		unregisterReceiver(myReceiver);
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.send:
			// An empty or all-space message only shows a prompt; if the service has not connected
			// yet, pressing send does nothing.
			String msg = editText.getText().toString().trim();
			// This local shadows the static field: the recipient is whatever is typed in et_Phone,
			// not the number the activity was opened with.
			String phone = et_Phone.getText().toString().trim();
			if (msg == null || msg.length() <= 0) {
				MyToastInfo.ShowToast(MessageActivity_1.this, "请输入短信内容");
				break;
			}
			System.out.println("service is null"+(service==null));
			if (service != null) {
				if (phone != null && phone.length() > 0) {
					// The text is written to the database and the list rebuilt right after the
					// send request, before any success or failure callback.
					service.sendMsg(phone, msg);
					DBManager db=new DBManager(this);
					SMSMessage sms=new SMSMessage();
					sms.setPerson("");
					sms.setContactPhoto(null);
					sms.setAddress(phone);
					sms.setBody(msg);
					sms.setType(2);
					sms.setDate(new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date()));
					editText.setText("");
					// Re-querying after the insert lets the new row appear in database order; the
					// static allMessage is replaced by the fresh list.
					db.insertOneMessage(sms);
					allMessage=db.queryMessageAsAddress(phone);
					messageAdapter=new AdapterMessage(this, allMessage);
					messageListView.setAdapter(messageAdapter);
					messageListView.setSelection(allMessage
							.size() - 1);
				}else{
					et_Phone.requestFocus();
					MyToastInfo.ShowToast(MessageActivity_1.this, "请输入收件人号码");
					
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public final String ACTION_NAME = "com.imifi.cham.demon_1";
	/**
	 * Only logs the int "msg" extra, which reads as 0 when it is absent.
	 */
	public BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_NAME)) {
				int code = intent.getIntExtra("msg", 0);
				System.out.println("code:" + code);
			}
		}
	};

	/**
	 * Posting to the handler moves the toast onto the UI thread.
	 */
	public void messageSuccess(String message) {
		System.out.println("message success");
		Message msg = new Message();
		handler.sendEmptyMessage(INT_SEND_SUCCESS);
	}

	public void messageFail(String message) {
		System.out.println("message success");
		Message msg = new Message();
		handler.sendEmptyMessage(INT_SEND_ERROR);
	}

	private IMIFIPhoneService service=null;
	public ServiceConnection sc=new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Nulls the reference so that send stays a no-op until the service reconnects.
			service=null;
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only for a local binder of type IMIFIBinder, meaning the service runs
			// in this process.
			IMIFIPhoneService myservice=((IMIFIPhoneService.IMIFIBinder)service).getService();
			setService(myservice);
		}
	};
	
	private void setService(IMIFIPhoneService s){
		this.service=s;
	}
	/**
	 * Refreshes the open list in place through changeData, but only when number equals the stored,
	 * space-stripped phone; for example, with phone "123", a call with "1 23" is ignored because
	 * number is not stripped here.
	 */
	public static void smsRefresh(String number,List<SMSMessage> allMessage){
		if (phone != null && phone.equals(number)) {
			messageAdapter.changeData(allMessage);
			messageListView.setSelection(allMessage
					.size() - 1);
		}
	}

}
