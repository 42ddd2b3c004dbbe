/*
 * Runs the in-call screen for a call carried through a gateway whose address comes from
 * MyApplication: a TCP socket carries AT command text and replies, and a UDP socket carries voice.
 * SendATThread sends queued commands and passes each reply to handler, which runs split on the UI
 * thread. split reads the call-state codes and starts or stops the audio threads and the seconds
 * timer. VoiceThread sends 320-byte microphone frames over UDP, while ReceiveVoiceThread plays
 * incoming datagrams from the same socket. Shared boolean flags end the thread loops, and the
 * HOLD_ON message saves a call record before myfinish closes the screen.
 */
package net.taltania.imifi.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Toast;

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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.bill.MultiNumberFragment;
import net.taltania.imifi.model.CallRecord;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.DataPacket;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.SystemUtils;
import net.taltania.imifi.util.TimerUtils;
import net.taltania.imifi.util.database.DBManager;
import net.taltania.imifi.view.CustomProgressDialog;

/**
 * 功能:简单的写了研究UDP，声音的采集和播放，以及拨打和接收电话
 * 用到的知识:Thread,Socket,DatagramSocket,DatagramPacket,AudioRecord,AudioTrack
 * 以及Voip，AT指令
 */
public class CallingActivity extends BaseActivity implements OnClickListener {
	// 拨号键盘弹出窗口
	private PopupWindow popupWindow;
	/**
	 * Posts and cancels the ongoing-call notification with id 2; onResume, onDestroy, myfinish,
	 * the hang-up button and HOLD_ON all cancel it.
	 */
	private NotificationManager nm = null;

	private RelativeLayout actionbarLayout = null;
	private CustomProgressDialog pdialog = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;

	private Button btn_Hit = null;
	private Button btn_holdon = null;
	private CheckBox soundBtn = null;
	private View newView = null;

	private LinearLayout call_online_bottom = null;
	private LinearLayout imifi_call_state = null;
	/**
	 * A null phone marks the incoming-call case, which split and the hang-up button handle
	 * differently from a call dialled from here.
	 */
	private String phone = null;
	private String name = null;

	private TextView imifi_call_phone_num = null;
	private TextView imifi_call_phone_name = null;
	private TextView imifi_call_phone_state = null;

	/**
	 * Message codes for handler: INT_SPLIT_DATA carries a reply string from SendATThread, TIMER
	 * carries elapsed seconds, and HOLD_ON saves the record and closes the screen.
	 */
	private final int SHOW_DIALOG = 0x0;
	private final int DISMISS_DIALOG = 0x1;
	private final int INT_GET_INFO_FAILED = 0x2; // 无法获取数据
	private final int INT_TIME_OUT = 0x4; // 连接超时

	private final int INT_DATA = 0x5;
	private final int INT_SPLIT_DATA = 0x6; // 处理AT返回数据
	private final int INT_FINISH_DATA = 0x7; // 结束通话界面
	private final int TIMER = 0x8; // 刷新通话计时
	/**
	 * Set by split when ^CONF: 1 arrives and stays 0 until then; HOLD_ON formats it as the
	 * record's date.
	 */
	private long startTime = 0; // 接听电话的开始时间
	private final int HOLD_ON = 0x9; // 挂断电话

	// UDP传输socket，发送at指令socket
	private SendATThread atThread = null;
	/**
	 * VoiceThread.run creates this socket and ReceiveVoiceThread reads from it, looping without
	 * receiving until it is non-null; either thread may close it when its loop ends.
	 */
	private DatagramSocket clientSocket = null;
	private VoiceThread voiceThread = null;
	private ReceiveVoiceThread receiveThread = null;

	/********************* 设置标志位 ***********************************************************/
	private boolean isRun = true;
	/**
	 * isSend and isReceive keep VoiceThread and ReceiveVoiceThread looping, and isRun keeps the AT
	 * loop going; split sets the first two back to true before it starts new audio threads.
	 */
	private boolean isSend = true;
	private boolean isReceive = true;
	/**
	 * True from a connected reply until the call ends; it gates DTMF in setChar, the automatic
	 * dial step in SendATThread and the hang-up path.
	 */
	private boolean isConnect = false;

	private TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,

		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_call_online_layout);

		// If neither extra is present, phone stays null and the screen behaves as for an incoming
		// call.
		if (this.getIntent().getStringExtra("NotificationCompat.Builder") != null) {
			phone = this.getIntent().getStringExtra(
					"NotificationCompat.Builder");
		} else {
			phone = this.getIntent().getStringExtra("phone");
		}
		name = this.getIntent().getStringExtra("name");
		name = name == null ? "爱米菲电话" : name;
		// 初始化控件
		initview();
		// 初始化显示数据
		initData();
		setOnClicklitener();
		// The speaker toggle starts unchecked and disabled; split enables it once the call
		// connects.
		soundBtn.setChecked(false);

		soundBtn.setEnabled(false);

		// Starting the thread before queuing the command works because WriteCommend only fills the
		// one-slot mailbox that run reads on its next pass; on an outgoing call the dial command
		// follows this one automatically.
		atThread = new SendATThread();
		atThread.start();
		atThread.WriteCommend("AT+SSAM=5");

	}

	/**
	 * A java.util.Timer cannot be scheduled after cancel, so startTimer can succeed only once per
	 * screen, before stopTimer or onDestroy.
	 */
	Timer timer = new Timer();
	private TimerTask timerTask = new TimerTask() {

		// Counts seconds: the first run fires at once and sends 1, then one more each second, so
		// the 65th run sends 65.
		private int timer = 0;

		@Override
		public void run() {
			Message message = new Message();
			message.what = TIMER;

			message.obj = ++timer;
			handler.sendMessage(message);
		}
	};

	public void startTimer() {
		System.out.println("开始计时");
		timer.schedule(timerTask, 0, 1000);
	}

	/**
	 * Cancels the ticks, then posts HOLD_ON so the record is saved and the screen closed on the UI
	 * thread, whether this runs from split or from the AT thread's error path.
	 */
	public void stopTimer() {
		System.out.println("停止计时");
		if (timer != null) {
			timer.cancel();
		}
		Message message = new Message();
		message.what = HOLD_ON;
		handler.sendMessage(message);
	}

	private void setOnClicklitener() {
		backBtn.setOnClickListener(this);
		btn_Hit.setOnClickListener(this);
		btn_holdon.setOnClickListener(this);
		soundBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AudioManager audioManager = (AudioManager) CallingActivity.this
						.getSystemService(Context.AUDIO_SERVICE);
				// Checked routes audio to the speaker; unchecked turns the speaker off and sets
				// the in-call audio mode.
				if (isChecked) {
					audioManager.setSpeakerphoneOn(true);
				} else {
					audioManager.setSpeakerphoneOn(false);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
				}

			}
		});
	}

	private void initData() {
		titleText.setText("爱米菲电话"); // 标题
		saveBtn.setText("");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);

		// The state area gets at least half of the second value from SystemUtils.getSystemDisplay,
		// in integer math, e.g. 1920 gives 960.
		int height = SystemUtils.getSystemDisplay(this)[1] * 1
				/ 2;
		imifi_call_state.setMinimumHeight(height);

		if (null != phone) {
			imifi_call_phone_name.setText(name);
			imifi_call_phone_num.setText(phone);
		}
	}

	private void initview() {
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		actionbarLayout = (RelativeLayout) this
				.findViewById(R.id.imifi_call_online_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		// Inflated without a parent because it becomes the popup window's content below.
		newView = LayoutInflater.from(this).inflate(R.layout.keybord_layout,
				null, false);

		call_online_bottom = (LinearLayout) findViewById(R.id.call_online_bottom);

		imifi_call_state = (LinearLayout) this.findViewById(R.id.imifi_call_state);

		btn_Hit = (Button) findViewById(R.id.btn_Hit);
		btn_holdon = (Button) findViewById(R.id.btn_holdon);
		soundBtn = (CheckBox) this.findViewById(R.id.sound_btn);
		imifi_call_phone_name = (TextView) findViewById(R.id.imifi_call_phone_name);
		imifi_call_phone_num = (TextView) findViewById(R.id.imifi_call_phone_num);
		imifi_call_phone_state = (TextView) findViewById(R.id.imifi_call_phone_state);

		tv = (TextView) newView.findViewById(R.id.phone_num);
		tv.setText("");
		// Clears digits left from earlier so the keypad display starts empty.
		if (sb != null && sb.length() > 0)
			sb.delete(0, (sb.length()));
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

		popupWindow = new PopupWindow(CallingActivity.this);

		// Multiplying before dividing matters in integer math, since 2 / 5 alone is 0; e.g. 1920 *
		// 2 / 5 = 768.
		int height = SystemUtils.getSystemDisplay(this)[1] * 2
				/ 5;
		popupWindow.setHeight(height);
		popupWindow.setWidth(LinearLayout.LayoutParams.FILL_PARENT);

		popupWindow.setContentView(newView);

		popupWindow.setAnimationStyle(R.style.popwin_anim_style);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		nm.cancel(2);
		timer.cancel();
	}

	/**
	 * Stops the AT loop and both audio loops through the shared flags, clears the MyApplication
	 * call flag, finishes and opens CallPhoneActivity sliding in from the left. Each audio thread
	 * stops only after its current read or receive returns.
	 */
	private void myfinish() {
		nm.cancel(2);
		if (atThread != null) {
			atThread.closeRunning();
		}
		MyApplication.iscall = false;
		isRun = false;
		isSend = false;
		isReceive = false;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		this.finish();

		// 从左边进入
		Intent intent = new Intent(CallingActivity.this, CallPhoneActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	/**
	 * 屏蔽back键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips Activity's default back handling, so the
		// screen closes only through myfinish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		nm.cancel(2);
	}

	private StringBuilder sb = null;

	private ImageView phone_delete;

	/**
	 * Shows the key in the keypad display, and during a connected call also queues AT+VTS so the
	 * key is sent as a DTMF tone. The mailbox holds one command, so a newer key written before the
	 * next pass takes its place.
	 */
	private void setChar(char c) {
		if (sb == null) {
			sb = new StringBuilder();
		}
		sb.append(c);
		phone_delete.setVisibility(View.VISIBLE);
		tv.setText(sb.toString());

		if (isConnect && atThread != null) {
			atThread.WriteCommend("AT+VTS=" + c + ",10");
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_Hit:

			// Opening rotates the button by -180 degrees over 300 ms and keeps that pose; closing
			// plays the call_hit animation.
			if (popupWindow != null) {
				if (!popupWindow.isShowing()) {
					RotateAnimation animation = new RotateAnimation(0, -180,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(300);
					animation.setFillAfter(true);
					btn_Hit.startAnimation(animation);
					showPopupWindow();
				} else if (popupWindow.isShowing()) {
					Animation anim = AnimationUtils.loadAnimation(this,
							R.anim.call_hit);
					btn_Hit.startAnimation(anim);
					popupWindow.dismiss();

				}

			}
			break;
		case R.id.btn_holdon:
			nm.cancel(2);
			if (phone != null) {
				// Only ATH is queued here; the ^CEND: 1 reply then reaches stopTimer, which saves
				// the record.
				if (isConnect) {
					if (atThread != null) {
						btn_holdon.setEnabled(false);
						atThread.WriteCommend("ATH");
					}
				} else {
					// Before the call connects the code does not wait for a reply: the flags are
					// cleared, the status text set, and the screen closed after one second without
					// saving a record.
					btn_holdon.setEnabled(false);
					atThread.WriteCommend("ATH");
					System.out.println("自己挂掉电话");
					isConnect = false;
					isSend = false;
					isReceive = false;
					isRun = false;
					imifi_call_phone_state.setText("自己挂掉电话，通话已结束");

					handler.sendEmptyMessageDelayed(INT_FINISH_DATA, 1000);
				}
			} else {
				// For an incoming call only ATH is queued; the end then follows from the reply
				// that split parses.
				if (atThread != null) {
					btn_holdon.setEnabled(false);
					atThread.WriteCommend("ATH");
				}
			}
			break;
		default:
			break;
		}

	}

	private void showPopupWindow() {
		popupWindow.showAsDropDown(call_online_bottom, 0, 0);
	}

	/**
	 * Bound to the main looper, so every UI change from the worker threads goes through here;
	 * messages handled once the activity is finishing are dropped.
	 */
	private Handler handler = new Handler() {
		// The last elapsed-seconds value shown; HOLD_ON saves it as the call's duration.
		private int timer = 0;

		public void handleMessage(android.os.Message msg) {
			if (CallingActivity.this != null && !CallingActivity.this.isFinishing()) {
				switch (msg.what) {
				case SHOW_DIALOG:
					if (CallingActivity.this != null && !CallingActivity.this.isFinishing()) {
						if (pdialog == null) {
							pdialog = new CustomProgressDialog(CallingActivity.this);
						}
						if (pdialog != null && !pdialog.isShowing()) {
							pdialog.show();
						}
					}
					break;
				case DISMISS_DIALOG:
					if (CallingActivity.this != null && !CallingActivity.this.isFinishing() && pdialog != null
							&& pdialog.isShowing()) {
						pdialog.dismiss();
					}

					break;
				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(CallingActivity.this, "无法获取数据");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case INT_TIME_OUT:
					MyToastInfo.ShowToast(CallingActivity.this, "连接超时！");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;

				// Blank replies are ignored; split is synchronized and runs here on the UI thread.
				case INT_SPLIT_DATA:
					String data = (String) msg.obj;
					if (data != null && !data.trim().equals("")) {
						split(data);
					}
					break;

				case INT_FINISH_DATA:
					myfinish();
					break;
				case TIMER:
					timer = (Integer) msg.obj;

					imifi_call_phone_state.setText("正在通话:" + TimerUtils.secToTime(timer));
					break;
				// Stores a CallRecord with phone, the type string "2", the formatted start time,
				// name and the last TIMER seconds, reloads all records into
				// MultiNumberFragment.callAdapter, then closes the screen.
				case HOLD_ON:
					nm.cancel(2);

					imifi_call_phone_state.setText("正在通话结束");
					Date start = new Date(startTime);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
					CallRecord callRecord = new CallRecord(phone, "2", sdf.format(start), name, timer);

					DBManager db = new DBManager(CallingActivity.this);
					db.insertOnePhone(callRecord);
					List<CallRecord> callRecords = db.queryAllPhone();
					MultiNumberFragment.callAdapter.changeData(callRecords, false);
					myfinish();
				default:
					break;
				}
			}

		};
	};

	// 解析AT指令返回的通话状态
	public synchronized void split(String atData) {
		System.out.println("split-------atData" + atData);
		String s = atData.trim();
		// Codes are matched with contains in this order and only the first matching branch runs;
		// ^ORIG: 1,0 only sets the status text, worded by whether this side dialled.
		if (s.contains("^ORIG: 1,0")) {
			if (phone != null) {
				imifi_call_phone_state.setText("您正在呼叫");
			} else {
				imifi_call_phone_state.setText("对方正在呼叫您");
			}
		} else if (s.contains("^CONF: 1")) {
			System.out.println("电话拨通");
			isSend = true;
			isReceive = true;
			voiceThread = new VoiceThread();
			voiceThread.start();
			receiveThread = new ReceiveVoiceThread();
			receiveThread.start();
			isConnect = true;
			startTime = System.currentTimeMillis();
			startTimer();
			soundBtn.setEnabled(true);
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
			isSend = true;
			isReceive = true;
			voiceThread = new VoiceThread();
			voiceThread.start();
			receiveThread = new ReceiveVoiceThread();
			receiveThread.start();
			isConnect = true;
			soundBtn.setEnabled(true);
			if (phone != null) {
				imifi_call_phone_state.setText("通话中:");
			} else {
				imifi_call_phone_state.setText("通话中");
			}
		}
	}

	/**
	 * Owns the TCP connection to the gateway's AT port. Each pass sends the pending command, if
	 * there is one, waits 100 ms and forwards any bytes that have arrived to handler, until isRun
	 * is false. If gatewayIp is null at start, run returns without connecting.
	 */
	class SendATThread extends Thread {
		private Socket mmSocket = null;
		private InputStream mmInStream = null;
		private OutputStream mmOutStream = null;
		private String commend;
		/**
		 * Guards commend, which WriteCommend sets from the UI thread and run reads and clears.
		 */
		private final Object commendLock = new Object();

		@Override
		public synchronized void run() {
			super.run();
			byte[] buffer = null;
			if (MyApplication.getInstance().gatewayIp != null) {
				try {
					mmSocket = new Socket(MyApplication.getInstance().gatewayIp, MyApplication
							.getInstance().atPort);
					mmInStream = mmSocket.getInputStream();
					mmOutStream = mmSocket.getOutputStream();
					while (isRun) {
						if (MyApplication.getInstance().gatewayIp != null) {

							String sent;
							// Copying under the lock lets the socket write happen outside it, so
							// WriteCommend does not wait on network I/O.
							synchronized (commendLock) {
								sent = commend;
							}
							if (sent != null && !sent.trim().equals("")) {
								if (mmOutStream != null) {
									System.out.println("commend-->" + sent);
									// 0D0A is carriage return and line feed, appended to the
									// command's hex as the AT line ending before the hex is turned
									// back into bytes.
									String atCommend = ByteUtils.toHexString(sent) + "0D0A";
									mmOutStream.write(ByteUtils.hexStringToBytes(atCommend));
								}
								synchronized (commendLock) {
									// Cleared only if no newer command replaced it during the
									// write; the reference comparison tells the two apart.
									if (commend == sent) {
										// After an AT+SSAM= command on an outgoing call that has
										// not connected, ATD<phone>; is queued next, so the setup
										// command from onCreate leads straight into dialling.
										if (sent.contains("AT+SSAM=")) {
											if (phone != null && !isConnect) {
												System.out.println("ATD");
												commend = "ATD" + phone + ";";
											} else {
												commend = null;
											}

										} else {
											commend = null;
										}
									}
								}
							}

							if (mmInStream != null) {

								// The pause sets the polling rate and gives the gateway time to
								// reply before available() is checked.
								Thread.sleep(100);
								String atData;

								if (mmInStream.available() > 0) {
									// Only bytes already buffered are read, so one reply may span
									// two passes or several replies may arrive in one message;
									// split's contains matching works with either.
									buffer = new byte[mmInStream.available()];
									mmInStream.read(buffer);

									atData = ByteUtils.Bytes2HexString(buffer);

									atData = ByteUtils.decode(atData).trim();
									System.out.println("commend-->" + atData);

									// 下面程序处理从硬件返回的数据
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

				}

				catch (Exception e) {
					// Any failure, including the first connect, closes the socket before choosing
					// how to end the screen.
					if (mmSocket != null) {
						try {
							mmSocket.close();
						} catch (IOException ignored) {
						}
					}
					// If the socket fails after ATH was queued, the call still ends through
					// stopTimer, which saves the record and closes the screen. Otherwise the
					// screen is closed.
					if ("ATH".equals(commend)) {

						stopTimer();
					} else {
						handler.sendEmptyMessage(INT_FINISH_DATA);
					}
				}
			}

		}

		/**
		 * The loop exits after its current pass and closes its input stream on the way out.
		 */
		public void closeRunning() {
			isRun = false;
		}

		/**
		 * Replaces any pending command; only the latest one written before the next pass is sent.
		 */
		public void WriteCommend(String commend) {
			synchronized (commendLock) {
				this.commend = commend;
			}
		}
	}

	/**
	 * Plays datagrams from clientSocket as 8 kHz mono 16-bit PCM on the voice-call stream, using a
	 * 512-byte receive buffer and a 1024-byte streaming AudioTrack that is stopped and released
	 * when the loop ends or fails.
	 */
	class ReceiveVoiceThread extends Thread {
		private AudioTrack player = null;
		private byte[] reciveBytes = null;

		public ReceiveVoiceThread() {

			AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			int playerBufferSize = 512;
			player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					1024, AudioTrack.MODE_STREAM);
			reciveBytes = new byte[playerBufferSize];

		}

		public void run() {
			super.run();
			System.out.println("开始接受语音");
			try {

				while (isReceive) {

					if (clientSocket != null) {
						DatagramPacket receivePacket = new DatagramPacket(reciveBytes,
								reciveBytes.length);
						// receive blocks, so clearing isReceive takes effect only after the next
						// packet, or when closing the socket makes receive throw and exit through
						// the catch.
						clientSocket.receive(receivePacket);

						byte[] buffer = receivePacket.getData();
						System.out.println("-------------------------------------------");
						System.out.println("语音数据:" + ByteUtils.Bytes2HexString(buffer));
						System.out.println("----------------------------------------------");
						int length = receivePacket.getLength();
						int offset = 0;
						// Each packet gets one write from offset 0, and playback starts once bytes
						// are accepted; a full write ends the loop as offset reaches length, while
						// a short or failed write ends it at the break. E.g. a 320-byte packet
						// written whole gives offset 320.
						while (offset < length) {
							int writelen = player.write(buffer, offset, length);
							if (writelen > 0)
								player.play();
							offset += writelen;
							if (writelen < length)
								break;
						}
					}
				}
				if (clientSocket != null) {
					clientSocket.close();
				}
			} catch (SocketException e) {
				Log.i("info", "1");
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.i("info", "2");
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("info", "3");
			} finally {
				// AudioTrack.stop throws on a track that is not initialized, so it is guarded;
				// release runs either way.
				if (player.getState() == AudioTrack.STATE_INITIALIZED) {
					player.stop();
				}
				player.release();
			}
		}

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
				soundBtn.setEnabled(true);
			} else if (s.contains("^CEND: 1,,104,16")) {
				isRun = false;
				isConnect = false;
				isSend = false;
				isReceive = false;
				imifi_call_phone_state.setText("对方挂断电话，通话已结束");
				handler.sendEmptyMessageDelayed(INT_FINISH_DATA, 1000);
			} else if (s.contains("^CEND: 1,,29,16")) {
				System.out.println("自己挂掉电话");
				isConnect = false;
				isSend = false;
				isReceive = false;
				isRun = false;
				imifi_call_phone_state.setText("自己挂掉电话，通话已结束");
				handler.sendEmptyMessageDelayed(INT_FINISH_DATA, 1000);
			} else if (s.contains("^CONN: 1,0")) {

				if (phone == null) {
					isSend = true;
					isReceive = true;
					voiceThread = new VoiceThread();
					voiceThread.start();
					receiveThread = new ReceiveVoiceThread();
					receiveThread.start();
					isConnect = true;
					soundBtn.setEnabled(true);
					if (phone != null) {
						imifi_call_phone_state.setText("通话中:" + phone);
					} else {
						imifi_call_phone_state.setText("通话中");
					}
				}
			}
		}
	}

	// 将声音写入到udp,
	class VoiceThread extends Thread {
		private AudioRecord recorder = null;
		private byte[] recordBytes = null;

		/**
		 * The recorder gets ten times the minimum buffer while each read takes one minimum-sized
		 * block, e.g. a minimum of 640 bytes gives a 6400-byte recorder buffer and 640-byte reads.
		 */
		public VoiceThread() {
			int recordBufferSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// 要申请的空间要比最小的空间大一些，不然会出错，同时buffersize和读取的buffersize还不能是同一个
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					recordBufferSize * 10);
			recordBytes = new byte[recordBufferSize];
		}

		public void run() {
			super.run();
			try {
				recorder.startRecording();

				// Created here on the recording thread and shared through clientSocket with
				// ReceiveVoiceThread.
				clientSocket = new DatagramSocket();

				while (isSend) {

					// Resolved again on every pass; a name that cannot be resolved throws
					// UnknownHostException and ends the thread.
					InetAddress IP = InetAddress.getByName(MyApplication.getInstance().gatewayIp);

					recorder.read(recordBytes, 0, recordBytes.length);
					// Frames are 320 bytes, which is 160 samples or 20 ms at 8000 Hz 16-bit mono,
					// matching the 20 ms sleep after each send; a 640-byte read gives two frames,
					// and bytes past the last whole frame are not sent.
					int i = recordBytes.length / 320;
					for (int j = 0; j < i && isSend; j++) {

						byte[] body = new byte[320];

						// Copies bytes j*320 through (j+1)*320-1, with m % 320 mapping them to
						// indexes 0..319 of body.
						for (int m = j * 320; m < (j + 1) * 320; m++) {
							body[m % 320] = recordBytes[m];
						}

						DataPacket dataPacket = new DataPacket(body);

						// The frame is wrapped by DataPacket, and its getAllData bytes go to port
						// 9105 on the gateway.
						DatagramPacket sendPacket = new DatagramPacket(dataPacket.getAllData(),
								dataPacket.getAllData().length, IP, 9105);

						clientSocket.send(sendPacket);
						System.out.println("开始录音");
						Thread.sleep(20);
					}
				}
				clientSocket.close();
			} catch (SocketException e) {
				Log.i("info", "1");
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.i("info", "2");
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("info", "3");
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.i("info", "4");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The recorder is released whatever ended the loop, which frees the microphone for
				// a later VoiceThread started by split.
				if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
					recorder.stop();
				}
				recorder.release();
			}
		}
	}

	/**
	 * Maps each keypad button to setChar, with num_10 giving * and num_11 giving #; phone_delete
	 * removes the last character and hides itself when that empties the display.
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
					sb.delete(sb.length() - 1, sb.length());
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

	/**
	 * Runs when the user leaves the screen, for example with Home, since Back is blocked; it posts
	 * the ongoing-call notification and shows a toast.
	 */
	@Override
	protected void onUserLeaveHint() {
		resultActivityBackApp();
		Toast.makeText(this, "this oncilck home", Toast.LENGTH_SHORT).show();
		super.onUserLeaveHint();
	}

	/**
	 * Builds a notification that stays after a tap and posts it with id 2, the id the rest of the
	 * class cancels. The tap starts a launcher intent aimed at this activity with NEW_TASK and
	 * RESET_TASK_IF_NEEDED.
	 */
	public void resultActivityBackApp() {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setTicker("爱米菲电话");
		mBuilder.setSmallIcon(R.drawable.call);
		mBuilder.setContentTitle("爱米菲电话(" + phone + ")");
		mBuilder.setContentText("当前通话");
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.call));
		mBuilder.setAutoCancel(false);

		String packageName = getPackageName();
		Intent appIntent = new Intent(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The class name is the package name plus getLocalClassName, which gives the name relative
		// to that package.
		ComponentName cn = new ComponentName(packageName, packageName + "."
				+ getLocalClassName());
		Log.i("CallingActivity", "--------------" + packageName + "." + getLocalClassName());
		appIntent.setComponent(cn);

		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, appIntent, 0);
		mBuilder.setContentIntent(contentIntent);
		// 发送该通知
		nm.notify(2, mBuilder.build());
	}

}
