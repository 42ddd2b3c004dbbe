/*
 * Runs the screen for an incoming phone call that goes through a gateway. It binds PhoneService to
 * stop the ringtone, sends AT commands over a TCP socket, and streams 8 kHz 16-bit mono PCM both
 * ways over UDP. SendATThread starts in onCreate and sends whatever is in its single
 * pending-command slot. It posts each chunk it reads back to the UI handler, which passes the text
 * to split. split starts the send and receive voice threads, which share clientSocket, or clears
 * the shared run flags that end all three thread loops, and it starts or stops the call timer. The
 * handler's timer messages update the elapsed-time text and save a CallRecord when the user hangs
 * up.
 */
package net.taltania.imifi.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.CallRecord;
import net.taltania.imifi.service.PhoneService;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.DataPacket;
import net.taltania.imifi.util.SystemUtils;
import net.taltania.imifi.util.TimerUtils;
import net.taltania.imifi.util.database.DBManager;

public class AnswerPhoneActivity_1 extends BaseActivity implements
		OnClickListener {

	/**
	 * Stays null until onServiceConnected runs, because binding is asynchronous; the hang-up and
	 * answer buttons call it to stop the ringtone.
	 */
	private PhoneService service = null;
	private RelativeLayout actionbarLayout = null;
	private NotificationManager nm = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private PopupWindow popupWindow;
	private View newView = null;
	/**
	 * isReceive keeps ReceiveVoiceThread looping, and isConnect records that a pair of voice
	 * threads has started so the ^CONN branch of split does not start a second pair. sb holds the
	 * digits typed on the keypad popup and is created lazily by setChar.
	 */
	private boolean isReceive = true;
	private boolean isConnect = false;
	private StringBuilder sb = null;
	/** 电话号码 **/
	private String phone = "";
	/** 当前通话状态 **/
	private LinearLayout imifi_call_state = null;
	/** 电话号码 **/
	private TextView imifi_call_phone_num = null;
	/** 显示正在通话的状态以及通话计时 **/
	private TextView imifi_call_phone_state = null;

	/** 底部布局，数字小键盘在其下方弹出 **/
	private LinearLayout call_online_bottom = null;
	/** 数字小键盘 **/
	private Button btn_Hit = null;
	/** 挂断 **/
	private Button btn_holdon = null;
	/** 接听 **/
	private Button btn_answer = null;
	/** 外放 **/
	private CheckBox sound_btn = null;

	/** 用于统计通话时间 **/
	private long startTime = 0;
	/**
	 * Created inside VoiceThread.run. Until then ReceiveVoiceThread keeps looping without
	 * receiving. Each of the two threads closes it when its loop ends.
	 */
	private DatagramSocket clientSocket = null;
	private VoiceThread voiceThread = null;
	private ReceiveVoiceThread receiveThread = null;
	private SendATThread atThread = null;
	/**
	 * isRun ends the SendATThread loop and isSend ends the VoiceThread loop; split clears both on
	 * ^CEND: 1.
	 */
	private boolean isRun = true;
	private boolean isSend = true;
	/**
	 * What-codes for handler; only INT_SPLIT_DATA, TIMER_START and TIMER_STOP do any work, and the
	 * other listed codes fall through without effect.
	 */
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;
	private final int INT_DATA = 5;
	private final int INT_SPLIT_DATA = 6;
	private final int INT_FINISH_DATA = 7;
	private final int TIMER_START = 10;
	private final int TIMER_STOP = 11;
	/**
	 * Built in a field initializer while the activity is being constructed on the main thread, so
	 * handleMessage runs there; background threads update views only by posting to it.
	 */
	private Handler handler = new Handler() {
		// Keeps the last second count from TIMER_START so TIMER_STOP can store it as the duration;
		// after 65 ticks the record gets duration 65.
		int timer = 0;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case INT_GET_INFO_FAILED:
				break;
			case INT_DATA:
				break;
			case INT_TIME_OUT:
				break;
			case INT_SPLIT_DATA:
				String data = (String) msg.obj;
				// Reads that are empty or only whitespace are dropped before parsing.
				if (data != null && !data.trim().equals("")) {
					split(data);
				}
				break;
			case TIMER_START:
				// obj is the Integer tick count boxed by timerTask.
				timer = (Integer) msg.obj;
				imifi_call_phone_state.setText("正在通话:"
						+ TimerUtils.secToTime(timer));
				break;
			case TIMER_STOP:
				imifi_call_phone_state.setText("通话结束");
				// Reached through holdOnPhone, which posts this before finishing, so the record is
				// written on the main thread after the hang-up click returns.
				DBManager dManager = new DBManager(AnswerPhoneActivity_1.this);
				CallRecord callRecord = new CallRecord();
				// With a null or empty number the record's number is left unset.
				if (phone != null && phone.length() > 0) {
					callRecord.setNumber(phone);
				}
				callRecord.setType("1");
				callRecord.setDuration(timer);
				callRecord.setName("");
				// Uses startTime, which onCreate sets and a ^CONF: 1 report resets.
				callRecord
						.setTime(new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss")
								.format(new Date(startTime)));
				dManager.insertOnePhone(callRecord);
				break;
			default:
				break;
			}
		}
	};

	private ServiceConnection sc = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			PhoneService pService = ((PhoneService.ServiceBinder) binder)
					.getService();
			service = pService;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on for as long as this window is shown.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_answer_phone_layout);
		// May be null; split uses null to choose which status text and which ^CONN branch applies.
		phone = getIntent().getStringExtra("phone");
		Intent intent = new Intent(this, PhoneService.class);
		// BIND_AUTO_CREATE creates the service if needed; the binder arrives later in sc.
		bindService(intent, sc, Service.BIND_AUTO_CREATE);
		startTime = System.currentTimeMillis();
		initView();
		initData();
		setClickListener();
		// Started here so commands written by the answer and hang-up buttons are picked up on the
		// thread's next poll.
		atThread = new SendATThread();
		atThread.start();
		
	}

	@Override
	protected void onDestroy() {
		// Cancelling the Timer ends its background thread; a cancelled Timer cannot schedule tasks
		// again.
		unbindService(sc);
		super.onDestroy();
		timer.cancel();
	}

	private void initView() {
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_call_online_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		// Inflated once and reused by every showPopupWindow call, so keypad state lives in this
		// single view.
		newView = LayoutInflater.from(this).inflate(R.layout.keybord_layout,
				null, false);

		imifi_call_state = (LinearLayout) findViewById(R.id.imifi_call_state);
		imifi_call_phone_num = (TextView) findViewById(R.id.imifi_call_phone_num);
		imifi_call_phone_state = (TextView) findViewById(R.id.imifi_call_phone_state);
		call_online_bottom = (LinearLayout) findViewById(R.id.call_online_bottom);
		btn_Hit = (Button) findViewById(R.id.btn_Hit);
		btn_holdon = (Button) findViewById(R.id.btn_holdon);
		btn_answer = (Button) findViewById(R.id.btn_answer);
		sound_btn = (CheckBox) findViewById(R.id.sound_btn);
		// Half of element 1 of SystemUtils.getSystemDisplay; a value of 1920 gives a minimum
		// height of 960.
		int height = SystemUtils.getSystemDisplay(this)[1] * 1 / 2;
		imifi_call_state.setMinimumHeight(height);
		if (phone != null) {
			imifi_call_phone_num.setText(phone);
		}
	}

	private void initData() {
		titleText.setText("爱米菲电话");
		saveBtn.setText("");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		// Shows a placeholder when the number is missing, replacing the text initView may have
		// set.
		if (phone == null || phone.length() == 0) {
			imifi_call_phone_num.setText("号码未知");
		} else {
			imifi_call_phone_num.setText(phone);
		}
	}

	/** 监听事件 **/
	private void setClickListener() {
		backBtn.setOnClickListener(this);
		btn_Hit.setOnClickListener(this);
		btn_holdon.setOnClickListener(this);
		btn_answer.setOnClickListener(this);
		sound_btn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AudioManager audioManager = ((AudioManager) AnswerPhoneActivity_1.this
						.getSystemService(Context.AUDIO_SERVICE));
				// Turning the speaker off also switches the audio mode to MODE_IN_CALL; turning it
				// on leaves the mode unchanged.
				if (isChecked) {
					audioManager.setSpeakerphoneOn(true);
				} else {
					audioManager.setSpeakerphoneOn(false);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
				}
			}
		});
	}

	private void myfinish() {
		// Id 2 matches the notification posted by resultActivityBackApp, so leaving the call
		// removes it.
		nm.cancel(2);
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
		// Returning false without calling super skips the activity's default back handling, so the
		// hardware back key does not close the call screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * True while the keypad is hidden. The first press rotates the button to -180 degrees and
	 * shows the popup; the next press plays call_hit and sets it true again.
	 */
	private boolean isHide = true;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_Hit:
			if (isHide) {
				RotateAnimation animation = new RotateAnimation(0,-180,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
						0.5f);
				animation.setDuration(300);
				animation.setFillAfter(true);
				btn_Hit.startAnimation(animation);
				showPopupWindow();
				isHide = false;
			}else {
				Animation anim = AnimationUtils.loadAnimation(this,R.anim.call_hit);
				btn_Hit.startAnimation(anim);
				isHide = true;
			}
			break;
		case R.id.btn_holdon:
			// The answer button is still visible only before answerPhone hides it, so the ringtone
			// is stopped only for an unanswered call.
			if (btn_answer.getVisibility() == View.VISIBLE) {
				service.stopRingVoice();
			}
			holdOnPhone();
			break;
		case R.id.btn_answer:
			/** 接听 **/
			service.stopRingVoice();
			// Stops ringing first, then answers.
			answerPhone();
			break;
		default:
			break;
		}
	}

	private TextView tv = null;
	private ImageView phone_delete = null;

	private void showPopupWindow() {
		tv = (TextView) newView.findViewById(R.id.phone_num);
		tv.setText("");
		// Each opening clears the digits typed last time.
		if (sb != null && sb.length() > 0) {
			sb.delete(0, sb.length());
		}
		tv.setHint("");
		phone_delete = (ImageView) newView.findViewById(R.id.phone_delete);
		Button num_0 = (Button) newView.findViewById(R.id.num_0);
		Button num_1 = (Button) newView.findViewById(R.id.num_1);
		Button num_2 = (Button) newView.findViewById(R.id.num_2);
		Button num_3 = (Button) newView.findViewById(R.id.num_3);
		Button num_4 = (Button) newView.findViewById(R.id.num_4);
		Button num_5 = (Button) newView.findViewById(R.id.num_5);
		Button num_6 = (Button) newView.findViewById(R.id.num_6);
		Button num_7 = (Button) newView.findViewById(R.id.num_7);
		Button num_8 = (Button) newView.findViewById(R.id.num_8);
		Button num_9 = (Button) newView.findViewById(R.id.num_9);
		Button num_10 = (Button) newView.findViewById(R.id.num_10);
		Button num_11 = (Button) newView.findViewById(R.id.num_11);
		// Every key gets its own MyClistener, and each instance dispatches by view id.
		phone_delete.setOnClickListener(new MyClistener());
		num_0.setOnClickListener(new MyClistener());
		num_1.setOnClickListener(new MyClistener());
		num_2.setOnClickListener(new MyClistener());
		num_3.setOnClickListener(new MyClistener());
		num_4.setOnClickListener(new MyClistener());
		num_5.setOnClickListener(new MyClistener());
		num_6.setOnClickListener(new MyClistener());
		num_7.setOnClickListener(new MyClistener());
		num_8.setOnClickListener(new MyClistener());
		num_9.setOnClickListener(new MyClistener());
		num_10.setOnClickListener(new MyClistener());
		num_11.setOnClickListener(new MyClistener());
		popupWindow = new PopupWindow(this);
		// Two fifths of display element 1; 1920 gives 768 pixels.
		int height = SystemUtils.getSystemDisplay(this)[1] * 2 / 5;
		popupWindow.setHeight(height);
		popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(true);
		// Not focusable, so the activity keeps key input; touches outside the popup may dismiss
		// it.
		popupWindow.setFocusable(false);
		popupWindow.setContentView(newView);
		popupWindow.setAnimationStyle(R.style.popwin_anim_style);
		popupWindow.showAsDropDown(call_online_bottom, 0, 0);
	}

	/** 挂断电话 **/
	public void holdOnPhone() {
		// The TIMER_STOP message is queued before ATH goes into the command slot and the activity
		// finishes. The call record is still saved because the message is handled on the main
		// looper. ATH is the standard AT hang-up command.
		Message message = new Message();
		message.what = TIMER_STOP;
		handler.sendMessage(message);
		atThread.WriteCommend("ATH");
		myfinish();
	}

	/** 接听电话 **/
	public void answerPhone() {
		// Hiding this button is what the hang-up handler checks. SendATThread sends AT+SSAM=5,
		// then replaces it with ATA and starts both voice threads.
		btn_answer.setVisibility(View.GONE);
		atThread.WriteCommend("AT+SSAM=5");
		startTimer();
	}

	/**
	 * Shared by startTimer, stopTimer and onDestroy.
	 */
	Timer timer = new Timer();
	private TimerTask timerTask = new TimerTask() {
		// Counts its own ticks from 0; the first run is immediate, so the first TIMER_START
		// carries 1.
		private int timer = 0;

		@Override
		public void run() {
			Message message = new Message();
			message.what = TIMER_START;
			timer++;
			message.obj = timer;
			handler.sendMessage(message);
		}
	};

	public void startTimer() {
		System.out.println("开始计时");
		if (timer != null) {
			// Runs timerTask now and then every 1000 ms.
			timer.schedule(timerTask, 0, 1000);
		}
	}

	public void stopTimer() {
		System.out.println("停止计时");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Needs tv, which showPopupWindow assigns.
	 */
	private void setChar(char ch) {
		if (sb == null) {
			sb = new StringBuilder();
		}
		sb.append(ch);
		tv.setText(sb.toString());
	}

	/**
	 * Maps keypad ids to characters: num_10 gives '*' and num_11 gives '#'. phone_delete removes
	 * the last character, so "12" becomes "1". Removing the only character also hides the delete
	 * icon.
	 */
	class MyClistener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.phone_delete:
				if (sb != null && sb.toString().length() > 0) {
					if (sb.length() == 1) {
						phone_delete.setVisibility(View.INVISIBLE);
					}
					sb.delete((sb.length() - 1), sb.length());
					tv.setText(sb.toString());
				} else {
					tv.setText("");
				}
				break;
			case R.id.num_1:
				setChar('1');
				break;
			case R.id.num_2:
				setChar('2');
				break;
			case R.id.num_3:
				setChar('3');
				break;
			case R.id.num_4:
				setChar('4');
				break;
			case R.id.num_5:
				setChar('5');
				break;
			case R.id.num_6:
				setChar('6');
				break;
			case R.id.num_7:
				setChar('7');
				break;
			case R.id.num_8:
				setChar('8');
				break;
			case R.id.num_9:
				setChar('9');
				break;
			case R.id.num_10:
				setChar('*');
				break;
			case R.id.num_0:
				setChar('0');
				break;
			case R.id.num_11:
				setChar('#');
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		resultActivityBackApp();
		super.onUserLeaveHint();
	}

	public void resultActivityBackApp() {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				AnswerPhoneActivity_1.this);
		mBuilder.setTicker("爱米菲电话");
		mBuilder.setSmallIcon(R.drawable.call);
		mBuilder.setContentTitle("爱米菲电话(" + phone + ")");
		mBuilder.setContentText("当前通话");
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
				R.drawable.call));
		// Not auto-cancelled; onResume and myfinish remove it with id 2.
		mBuilder.setAutoCancel(false);
		Intent resultIntent = new Intent("net.taltania.imifi.calling.phone");

		Intent appIntent = new Intent(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Explicit component built from the package name and getLocalClassName, so tapping the
		// notification brings this activity back. FLAG_ACTIVITY_NEW_TASK lets it start from
		// outside an activity context.
		appIntent.setComponent(new ComponentName(getPackageName(),
				getPackageName() + "." + getLocalClassName()));
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(
				AnswerPhoneActivity_1.this, 0, appIntent, 0);
		mBuilder.setContentIntent(contentIntent);
		nm.notify(2, mBuilder.build());
	}

	/**
	 * Runs on the main thread through the handler. It tests the markers in order and only the
	 * first one found in a chunk is acted on. ^ORIG sets a status text; ^CONF starts both voice
	 * threads, resets startTime, starts the timer and enables the speaker switch. ^CEND clears all
	 * run flags and stops the timer.
	 */
	public synchronized void split(String atData) {
		System.out.println("split-------atData" + atData);
		String s = atData.trim();
		if (s.contains("^ORIG: 1,0")) {
			if (phone != null) {
				imifi_call_phone_state.setText("您正在呼叫");
			} else {
				imifi_call_phone_state.setText("对方正在呼叫您");
			}
		} else if (s.contains("^CONF: 1")) {
			isSend = true;
			isReceive = true;
			voiceThread = new VoiceThread();
			voiceThread.start();
			receiveThread = new ReceiveVoiceThread();
			receiveThread.start();
			isConnect = true;
			startTime = System.currentTimeMillis();
			startTimer();
			sound_btn.setEnabled(true);
		} else if (s.contains("^CEND: 1")) {
			isRun = false;
			isConnect = false;
			isSend = false;
			isReceive = false;
			stopTimer();
		} else if (s.contains("^CEND: 1")) {
			System.out.println("自己挂掉电话");
			isConnect = false;
			isSend = false;
			isReceive = false;
			isRun = false;
			stopTimer();
		} else if (s.contains("^CONN: 1,0") && phone == null) {
			// 接听时已开启语音线程，不再重复开启
			if (!isConnect) {
				isSend = true;
				isReceive = true;
				voiceThread = new VoiceThread();
				voiceThread.start();
				receiveThread = new ReceiveVoiceThread();
				receiveThread.start();
			}
			// This branch runs only when phone is null, so it handles the case where no number was
			// passed in; voice threads start only if no earlier step has set isConnect.
			isConnect = true;
			sound_btn.setEnabled(true);
			if (phone != null) {
				imifi_call_phone_state.setText("通话中:");
			} else {
				imifi_call_phone_state.setText("通话中");
			}
		}
	}

	/** 发送AT命令 **/
	class SendATThread extends Thread {
		/**
		 * Socket and streams are used only by this thread. commend is the single pending-command
		 * slot guarded by commendLock.
		 */
		private Socket mmSocket = null;
		private InputStream mmInStream = null;
		private OutputStream mmOutStream = null;
		private String commend;
		private final Object commendLock = new Object();

		@Override
		public void run() {
			super.run();
			// With no gateway address at start the thread ends without connecting, and commands
			// written later are not sent.
			if(MyApplication.getInstance().gatewayIp!=null)
			 {
			try {
				mmSocket = new Socket(MyApplication.getInstance().gatewayIp,
						MyApplication.getInstance().atPort);
				mmInStream = mmSocket.getInputStream();
				mmOutStream = mmSocket.getOutputStream();
				while (isRun) {
					if(MyApplication.getInstance().gatewayIp!=null)
					{
					String sent;
					// Copies the slot under the lock and writes outside it, so WriteCommend on the
					// main thread is not blocked by socket I/O.
					synchronized (commendLock) {
						sent = commend;
					}
					if (sent != null && !sent.trim().equals("")) {
						if (mmOutStream != null) {
							System.out.println("commend-->" + sent);
							// Passes the text through ByteUtils and appends 0D0A, the hex for CR
							// LF, before turning it back into bytes.
							String atCommend = ByteUtils.toHexString(sent)
									+ "0D0A";
							try {
								mmOutStream.write(ByteUtils
										.hexStringToBytes(atCommend));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						synchronized (commendLock) {
							// Clears or replaces the slot only if no newer command arrived during
							// the write; the reference check keeps such a command for the next
							// pass. AT+SSAM=5 is followed by ATA on the next iteration.
							if (commend == sent) {
								if (sent.contains("AT+SSAM=5")) {
									System.out.println("ATA");
									commend = "ATA";
									isSend = true;
									isReceive = true;
									voiceThread = new VoiceThread();
									voiceThread.start();
									receiveThread = new ReceiveVoiceThread();
									receiveThread.start();
									isConnect = true;
									sound_btn.setEnabled(true);
								} else {
									commend = null;
								}
							}
						}
					}
					if (mmInStream != null) {
						// The 100 ms sleep sets the polling rate. Each pass reads whatever is
						// available, so a chunk may hold part of a line or several lines.
						Thread.sleep(100);
						byte[] buffer = null;
						int bytes = 0;
						if (mmInStream.available() > 0) {
							bytes = mmInStream.available();
							buffer = new byte[bytes];
							mmInStream.read(buffer);
							// The bytes go through ByteUtils to text, which is trimmed and posted
							// as INT_SPLIT_DATA.
							String atData = ByteUtils.Bytes2HexString(buffer);
							atData = ByteUtils.decode(atData).trim();
							System.out.println("commend-->" + atData);
							Message message = new Message();
							message.what = INT_SPLIT_DATA;
							message.obj = atData;
							handler.sendMessage(message);
						}
					}
					}
				}
				if (mmSocket != null) {
					mmInStream.close();
				}
			} catch (Exception e) {
			}
		}
		}
		public void closeRunning() {
			// Clears the same isRun flag that split clears on ^CEND.
			isRun = false;
		}

		/**
		 * Overwrites the slot, so only the latest unsent command survives; two quick writes send
		 * only the second.
		 */
		public void WriteCommend(String commend) {
			synchronized (commendLock) {
				this.commend = commend;
			}
		}
	}

	// 发送PCM数据
	class VoiceThread extends Thread {
		/**
		 * recordBytes holds one minimum-size read, while the recorder's internal buffer is ten
		 * times that.
		 */
		private AudioRecord recorder = null;
		private byte[] recordBytes = null;

		public VoiceThread() {
			int recordBufferSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, recordBufferSize * 10);

			recordBytes = new byte[recordBufferSize];
		}

		@Override
		public void run() {
			super.run();
			try {
				recorder.startRecording();
				clientSocket = new DatagramSocket();
				while (isSend) {
					// Looks up the gateway address again on each outer pass.
					InetAddress IP = InetAddress.getByName(MyApplication.getInstance().gatewayIp);
					recorder.read(recordBytes, 0, recordBytes.length);
					// A frame is 320 bytes, which is 160 16-bit samples or 20 ms at 8000 Hz; this
					// matches the 20 ms sleep. Bytes beyond a whole number of frames are not sent,
					// so a 700-byte read sends two frames.
					int i = recordBytes.length / 320;
					for (int j = 0; isSend && j < i; j++) {
						byte[] body = new byte[320];
						for (int m = j * 320; m < (j + 1) * 320; m++) {
							body[m % 320] = recordBytes[m];
						}
						DataPacket dataPacket = new DataPacket(body);
						DatagramPacket sendPacket = new DatagramPacket(
								dataPacket.getAllData(),
								dataPacket.getAllData().length, IP, 9105);
						clientSocket.send(sendPacket);
						Thread.sleep(20);
					}
				}
				clientSocket.close();
			} catch (SocketException e) {
				Log.i("info", 1 + "");
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.i("info", 2 + "");
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("info", 3 + "");
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.i("info", 4 + "");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Stops the recorder only if it initialized, then always releases it and closes
				// the shared socket.
				if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
					recorder.stop();
				}
				recorder.release();
				if (clientSocket != null) {
					clientSocket.close();
				}
			}
		}
	}

	class ReceiveVoiceThread extends Thread {
		/**
		 * Playback uses STREAM_MUSIC with a 1024-byte track buffer. Receives go into a 512-byte
		 * array, so any longer datagram is truncated to 512 bytes.
		 */
		private AudioTrack player = null;
		private byte[] reciveBytes = null;

		public ReceiveVoiceThread() {
			AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			int playerBufferSize = 512;

			player = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, playerBufferSize * 2,
					AudioTrack.MODE_STREAM);
			reciveBytes = new byte[playerBufferSize];
		}

		@Override
		public void run() {
			super.run();
			try {
				while (isReceive) {
					if (clientSocket != null) {
						DatagramPacket receivePacket = new DatagramPacket(
								reciveBytes, reciveBytes.length);
						// Blocks until a datagram arrives. getData returns the whole 512-byte
						// array, so getLength gives the real size.
						clientSocket.receive(receivePacket);
						byte[] buffer = receivePacket.getData();
						System.out
								.println("-------------------------------------------");
						System.out.println("语音数据:"
								+ ByteUtils.Bytes2HexString(buffer));
						System.out
								.println("----------------------------------------------");
						int length = receivePacket.getLength();
						int offset = 0;
						while (offset < length) {
							// play is called after each positive write; calling it on a track that
							// is already playing has no further effect.
							int writelen = player.write(buffer, offset,
									length);
							if (writelen > 0) {
								player.play();
							}
							offset += writelen;
							if (writelen < length) {
								break;
							}
						}
					}
				}
				// Closes the socket shared with VoiceThread once isReceive is cleared.
				if (clientSocket != null) {
					clientSocket.close();
				}
			} catch (SocketException e) {
				Log.i("info", 1 + "");
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.i("info", 2 + "");
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("info", 3 + "");
			} finally {
				if (player.getState() == AudioTrack.STATE_INITIALIZED) {
					player.stop();
				}
				player.release();
			}
		}

		/**
		 * Handles the same markers as the activity's split, but sets end-of-call status texts and
		 * posts INT_FINISH_DATA after 1000 ms.
		 */
		public synchronized void split(String atData) {
			System.out.println("split-------atData" + atData);
			String s = atData.trim();
			if (s.contains("^ORIG: 1,0")) {
				if (phone != null) {
					imifi_call_phone_state.setText("您正在呼叫");
				} else {
					imifi_call_phone_state.setText("对方正在呼叫您");
				}
			} else if (s.contains("^CONF: 1")) {
				isSend = true;
				isReceive = true;
				voiceThread = new VoiceThread();
				voiceThread.start();
				receiveThread = new ReceiveVoiceThread();
				receiveThread.start();
				isConnect = true;
				if (phone != null) {
					imifi_call_phone_state.setText("通话中:");
				} else {
					imifi_call_phone_state.setText("通话中");
				}
				sound_btn.setEnabled(true);
			} else if (s.contains("^CEND: 1")) {
				isRun = false;
				isConnect = false;
				isSend = false;
				isReceive = false;
				imifi_call_phone_state.setText("对方挂断电话，通话已结束");
				handler.sendEmptyMessageDelayed(INT_FINISH_DATA, 1000);
			} else if (s.contains("^CEND: 1")) {
				System.out.println("自己挂掉电话");
				isConnect = false;
				isSend = false;
				isReceive = false;
				isRun = false;
				imifi_call_phone_state.setText("自己挂掉电话，通话已结束");
				handler.sendEmptyMessageDelayed(INT_FINISH_DATA, 1000);
			} else if (s.contains("^CONN: 1,0") && phone == null) {
				// 接听时已开启语音线程，不再重复开启
				if (!isConnect) {
					isSend = true;
					isReceive = true;
					voiceThread = new VoiceThread();
					voiceThread.start();
					receiveThread = new ReceiveVoiceThread();
					receiveThread.start();
				}
				isConnect = true;
				sound_btn.setEnabled(true);
				if (phone != null) {
					imifi_call_phone_state.setText("通话中:" + phone);
				} else {
					imifi_call_phone_state.setText("通话中");
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removes the notification posted by resultActivityBackApp when the screen returns to the
		// foreground.
		nm.cancel(2);
	}
}
