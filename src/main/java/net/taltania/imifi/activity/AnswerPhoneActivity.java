/*
 * Runs the incoming-call screen: it binds to IMIFIPhoneService, listens for its status broadcasts,
 * and lets the user answer, press btn_holdon, type keypad characters and switch the speaker.
 * Answering starts a one-second Timer whose ticks reach the main-thread handler as TIMER_START
 * messages. A btn_holdon press, a broadcast with code 101 or dismissing the network-error dialog
 * each post TIMER_STOP. TIMER_STOP may post a missed-call notification, reports the duration to
 * the service, stores a call record and finishes the screen. Leaving the screen posts an ongoing
 * notification with id 2, which resuming, either call button or finishing cancels.
 */
package net.taltania.imifi.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.taltania.imifi.R;
import net.taltania.imifi.model.CallRecord;
import net.taltania.imifi.service.IMIFIPhoneService;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.SystemUtils;
import net.taltania.imifi.util.TimerUtils;
import net.taltania.imifi.util.database.DBManager;

/**
 * 接听电话
 */

@SuppressLint("HandlerLeak")
public class AnswerPhoneActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Created anew each time showPopupWindow runs; its content is always the shared newView.
	 */
	private PopupWindow popupWindow;

	/**
	 * Handler message codes for signal and operator updates; they share the what space with
	 * TIMER_START and TIMER_STOP, so all four values must stay distinct. The broadcast code 101
	 * checked in myReceiver is a separate value from COPS.
	 */
	private static final int CSQ = 100;
	private static final int COPS = 101;

	private RelativeLayout actionbarLayout = null;
	private NotificationManager nm = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;

	/**
	 * Set in onServiceConnected and cleared on disconnect; it stays null until binding completes,
	 * so every use is null-checked and early presses only change the UI.
	 */
	private IMIFIPhoneService service = null;
	/**
	 * Keypad layout inflated once in initView and reused by every popup, so keys are always looked
	 * up in this view.
	 */
	private View newView = null;

	private LinearLayout singe_operator = null;// 信号与运营商的布局

	private TextView singl = null;// 信号强度
	private TextView operator = null;// 运营商

	/**
	 * Characters typed on the keypad; created lazily by setChar and emptied each time the popup
	 * opens.
	 */
	private StringBuilder sb = null;
	private String phone = "";// 电话号码

	private LinearLayout imifi_call_state = null;
	private TextView imifi_call_phone_num = null;
	private TextView imifi_call_phone_state = null;
	private LinearLayout call_online_bottom = null;

	private Button btn_Hit = null;
	private Button btn_holdon = null;
	private Button btn_answer = null;

	private CheckBox sound_btn = null;

	/**
	 * Time the screen opened, in epoch milliseconds; the stored call record uses it rather than
	 * the moment of answering.
	 */
	private long startTime = 0;

	/**
	 * Set true by either btn_answer or btn_holdon; TIMER_STOP reads it when deciding on the
	 * missed-call notice.
	 */
	private boolean isAnswer = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isAnswer = false;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_answer_phone_layout);
		// May be null when no phone extra was supplied; initView, initData and TIMER_STOP all
		// guard against that.
		phone = getIntent().getStringExtra("phone");
		// 绑定服务
		Intent intent = new Intent(this, IMIFIPhoneService.class);
		// Binding is asynchronous, so service stays null until onServiceConnected runs.
		bindService(intent, sc, BIND_AUTO_CREATE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_NAME);
		AppUtils.registerAppReceiver(this, myReceiver, intentFilter);
		startTime = System.currentTimeMillis();
		initView();
		initData();
		setClickListener();

	}

	/**
	 * 获取服务
	 * 
	 * @param service
	 */
	private void setService(IMIFIPhoneService service) {
		this.service = service;
	}

	private ServiceConnection sc = new ServiceConnection() {
		/** 获取服务对象时的操作 */
		public void onServiceConnected(ComponentName name, IBinder service) {
			IMIFIPhoneService s = ((IMIFIPhoneService.IMIFIBinder) service)
					.getService();
			setService(s);
		}

		/** 无法获取到服务对象时的操作 */
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};// 服务Conn

	private final int TIMER_START = 2;// 定时器开始计时
	private final int TIMER_STOP = 3;// 定时器计时结束

	/**
	 * Runs on the main thread, so all view updates happen here. Its own timer field keeps the last
	 * count from TIMER_START and is separate from the Timer field and the TimerTask counter of the
	 * same name.
	 */
	private Handler handler = new Handler() {
		int timer = 0;

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TIMER_START:
				// Kept so TIMER_STOP can record it; it stays 0 if no tick ever arrived.
				timer = (Integer) msg.obj;
				imifi_call_phone_state.setText("正在通话:"
						+ TimerUtils.secToTime(timer));
				break;
			case TIMER_STOP:
				// sendMessage only queues, so after a btn_holdon press isAnswer is already true
				// when this runs; the notice then depends on timer being 0. Example: unanswered
				// call ended by broadcast 101 posts the notice; an answered call with at least one
				// tick does not.
				if (!isAnswer) {
					show_infor(phone);
				} else {
					if (timer == 0) {
						show_infor(phone);
					}
				}
				imifi_call_phone_state.setText("通话结束");
				if (service != null) {
					// Reports the final duration in seconds; skipped if the service never
					// connected.
					service.holdOnPhone(timer);
				}

				DBManager dManager = new DBManager(AnswerPhoneActivity.this);
				CallRecord callRecord = new CallRecord();
				// With a null or empty number the record's number is left unset.
				if (phone != null && phone.length() > 0) {
					callRecord.setNumber(phone);
				}
				callRecord.setType("1");
				callRecord.setDuration(timer);
				callRecord.setName("");
				// Formats startTime with this pattern in the device's default locale and time
				// zone.
				callRecord.setTime(new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss")
						.format(new Date(startTime)));
				dManager.insertOnePhone(callRecord);

				myfinish();
				break;
			case CSQ:
				String q = (String) msg.obj;
				singl.setText("信号强度:" + q);
				break;
			case COPS:
				String s = (String) msg.obj;
				// Only these two codes map to display names; any other code leaves the previous
				// operator text in place.
				if (s.equals("46001")) {
					operator.setText("中国联通");
				} else if (s.equals("46000")) {
					operator.setText("中国移动");
				}
				break;
			default:
				break;
			}
		};
	};

	/** 广播名称 **/
	public final String ACTION_NAME = "com.imifi.cham.demon_1";

	/**
	 * Non-final so unbind can null it. The info checks and code checks are independent, so one
	 * intent can update signal or operator and also end the call.
	 */
	public BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_NAME)) {
				// A missing msg extra reads as 0, which matches neither 101 nor 57.
				int code = intent.getIntExtra("msg", 0);
				System.out.println("code:" + code);
				String info = intent.getStringExtra("info");

				if (info != null && info.length() > 0) {
					// info has the form prefix:value, e.g. csq:20 passes "20" to the CSQ case;
					// index 1 drops anything after a second colon.
					if (info.startsWith("csq")) {
						String csq = info.split(":")[1];
						Message message = new Message();
						message.what = CSQ;
						message.obj = csq;
						handler.sendMessage(message);
					}

					if (info.startsWith("cops")) {
						String cops = info.split(":")[1];
						Message message = new Message();
						message.what = COPS;
						message.obj = cops;
						handler.sendMessage(message);
					}
				}

				/** 通话结束 */
				if (code == 101) {
					// Cancels the tick Timer first so counting stops before TIMER_STOP records the
					// count.
					stopTimer();
					Message message = new Message();
					message.what = TIMER_STOP;
					handler.sendMessage(message);
				}

				/** 服务器异常或是网络异常，将要关闭拨号界面 */
				if (code == 57) {
					System.out.println("服务器异常或是网络异常，将要关闭拨号界面");
					// The call ends only when the user dismisses this dialog, which posts
					// TIMER_STOP.
					show_error_dialog();
				}
			}
		}
	};

	/**
	 * Posts the missed-call notice under id 9, apart from the ongoing id 2, so cancelling id 2
	 * leaves it; tapping opens CallPhoneActivity in a new task. Numbers of three characters or
	 * fewer show as unknown, e.g. "123" is hidden while "1234" is shown.
	 */
	private void show_infor(String num) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.imifi_icon);
		builder.setContentTitle("未接来电");
		if (num != null && num.length() > 3) {
			builder.setContentText(num);
		} else {
			builder.setContentText("电话号码未知");
		}
		builder.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());

		Intent appIntent = new Intent(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		appIntent.setComponent(new ComponentName(getPackageName(),
				"net.taltania.imifi.activity.CallPhoneActivity"));
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				appIntent, PendingIntent.FLAG_UPDATE_CURRENT
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// 设置内容
		builder.setContentIntent(contentIntent);
		// 获取“通知管理者”，使管理者发送通知
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(9, builder.build());

	}

	/**
	 * 显示Dialog
	 */
	private void show_error_dialog() {
		// The transparent window background lets only the custom layout's own shape show.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_alert_info);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();
		TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
		Button cancle = (Button) dialog.findViewById(R.id.dialog_cancel);
		message.setText("服务器或是网络异常，请稍后重试");
		cancle.setText("知道了");
		cancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				Message message = new Message();
				message.what = TIMER_STOP;
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * Must run after setContentView and before initData, which uses these fields; action-bar
	 * children are looked up inside actionbarLayout.
	 */
	private void initView() {
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_call_online_bar);
		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);

		singe_operator = (LinearLayout) actionbarLayout
				.findViewById(R.id.singe_operator);
		singl = (TextView) actionbarLayout.findViewById(R.id.singl);
		operator = (TextView) actionbarLayout.findViewById(R.id.operator);

		newView = LayoutInflater.from(this).inflate(
				R.layout.keybord_layout, null, false);

		imifi_call_state = (LinearLayout) findViewById(R.id.imifi_call_state);
		imifi_call_phone_num = (TextView) findViewById(R.id.imifi_call_phone_num);
		imifi_call_phone_state = (TextView) findViewById(R.id.imifi_call_phone_state);
		call_online_bottom = (LinearLayout) findViewById(R.id.call_online_bottom);

		btn_Hit = (Button) findViewById(R.id.btn_Hit);
		btn_holdon = (Button) findViewById(R.id.btn_holdon);
		btn_answer = (Button) findViewById(R.id.btn_answer);

		sound_btn = (CheckBox) findViewById(R.id.sound_btn);

		// Half the second value from SystemUtils.getSystemDisplay, e.g. 1920 gives 960, as the
		// call-state block's minimum height.
		int height = SystemUtils.getSystemDisplay(this)[1] * 1 / 2;
		imifi_call_state.setMinimumHeight(height);
		if (phone != null) {
			imifi_call_phone_num.setText(phone);
		}
	}

	private void initData() {
		titleText.setText("爱米菲卡盒电话");
		singe_operator.setVisibility(View.VISIBLE);
		saveBtn.setText("");

		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);

		// Replaces initView's text with a placeholder when the number is null or empty.
		if (phone != null && phone.length() != 0) {
			imifi_call_phone_num.setText(phone);
		} else {
			imifi_call_phone_num.setText("号码未知");
		}

	}

	private void setClickListener() {
		backBtn.setOnClickListener(this);
		btn_Hit.setOnClickListener(this);
		btn_holdon.setOnClickListener(this);
		btn_answer.setOnClickListener(this);
		// Clicks on this box fall to onClick's default branch; the speaker switch works through
		// the checked-change listener below.
		sound_btn.setOnClickListener(this);
		sound_btn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Turning the speaker off also sets in-call audio mode; turning it on leaves the
				// mode unchanged.
				if (isChecked) {
					audioManager.setSpeakerphoneOn(true);
				} else {
					audioManager.setSpeakerphoneOn(false);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
				}

			}
		});
	}

	/** Unbinds the service and unregisters the receiver, once: a second call finds both null. */
	private void unbind() {
		if (sc != null) {
			unbindService(sc);
			sc = null;
		}
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
			myReceiver = null;
		}
	}

	/**
	 * Cancels ongoing notice id 2, drops action-bar views and the service binding, then finishes
	 * with a slide-out transition.
	 */
	private void myfinish() {
		nm.cancel(2);
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		// 解除绑定
		unbind();
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returns false without calling the superclass, so the default back handling that would
		// close the screen never starts; the screen ends through TIMER_STOP.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_Hit:
			// isHide true means the keypad is closed: rotate the button 180 degrees about its
			// centre over 300 ms, keep the end state, then open the popup; otherwise play call_hit
			// and flip the flag back.
			if (isHide) {
				RotateAnimation animation = new RotateAnimation(0, -180,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(300);
				animation.setFillAfter(true);
				btn_Hit.startAnimation(animation);
				showPopupWindow();
				isHide = false;
			} else {
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.call_hit);
				btn_Hit.startAnimation(anim);
				isHide = true;
			}
			break;
		case R.id.btn_holdon:
			// holdOnPhone posts TIMER_STOP, which stores the record and finishes the screen.
			holdOnPhone();
			isAnswer = true;
			btn_holdon.setVisibility(View.GONE);
			nm.cancel(2);
			break;
		case R.id.btn_answer:
			// Hiding the button keeps answerPhone from running twice; scheduling the same
			// TimerTask again would throw IllegalStateException.
			answerPhone();
			isAnswer = true;
			btn_answer.setVisibility(View.GONE);
			nm.cancel(2);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back on screen, the ongoing notice from onUserLeaveHint is no longer needed.
		nm.cancel(2);
	}

	@Override
	protected void onDestroy() {
		unbind();
		// Ends the tick thread when the screen is destroyed without passing through TIMER_STOP.
		stopTimer();
		super.onDestroy();
	}

	/**
	 * Starts true, meaning the keypad popup is closed; btn_Hit toggles it.
	 */
	private boolean isHide = true;
	private TextView tv = null;
	private ImageView phone_delete = null;

	/**
	 * Clears previous input, wires fresh listeners onto newView's keys and shows the popup below
	 * call_online_bottom. Height is two fifths of the second display value, e.g. 1920 gives 768;
	 * not focusable, so key input stays with the activity.
	 */
	private void showPopupWindow() {
		tv = (TextView) newView.findViewById(R.id.phone_num);
		tv.setText("");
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
		int height = SystemUtils.getSystemDisplay(this)[1] * 2 / 5;
		popupWindow.setHeight(height);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(false);
		popupWindow.setContentView(newView);
		popupWindow.setAnimationStyle(R.style.popwin_anim_style);
		popupWindow.showAsDropDown(call_online_bottom, 0, 0);
	}

	/**
	 * Maps each keypad button to one character for setChar, with num_10 as '*' and num_11 as '#';
	 * delete removes the last character and hides itself when removing the only one.
	 */
	class MyClistener implements OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.num_0:
				setChar('0');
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
			case R.id.num_11:
				setChar('#');
				break;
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
			}
		}
	}

	/**
	 * Stops counting, then queues TIMER_STOP for the main thread to handle.
	 */
	public void holdOnPhone() {
		stopTimer();
		Message message = new Message();
		message.what = TIMER_STOP;
		handler.sendMessage(message);
	}

	/**
	 * Counting starts even when the service is not yet connected; the answer request is then
	 * skipped.
	 */
	public void answerPhone() {
		startTimer();
		if (service != null) {
			service.answerPhone();
		}
	}

	/**
	 * Single-use: once stopTimer cancels it, scheduling again throws IllegalStateException, so
	 * counting can start once per screen.
	 */
	Timer timer = new Timer();
	/**
	 * Counts on the Timer thread and hands each count to the handler; the first run has no delay
	 * and sends 1, so 5 seconds into the call the screen shows 6.
	 */
	private TimerTask timerTask = new TimerTask() {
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
	 * Shows each key and sends it to the service as a one-character string; without a connected
	 * service the key is only shown.
	 */
	private void setChar(char str) {
		if (sb == null) {
			sb = new StringBuilder();
		}
		sb.append(str);
		tv.setText(sb.toString());
		if ((service != null)) {
			service.sendNum(str + "");
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Runs when the user moves the screen to the background, not on finish(); the posted
		// notice lets the call screen be reopened.
		resultActivityBackApp();
		super.onUserLeaveHint();
	}

	/**
	 * Posts id 2 without auto-cancel; its tap relaunches this activity, built from the package
	 * plus getLocalClassName, which is relative to the package. The title shows "null" when no
	 * number was passed.
	 */
	public void resultActivityBackApp() {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);
		mBuilder.setTicker("爱米菲卡盒电话");
		mBuilder.setSmallIcon(R.drawable.call);
		mBuilder.setContentTitle("爱米菲电话(" + phone + ")");
		mBuilder.setContentText("当前通话");
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.call));
		mBuilder.setAutoCancel(false);
		Intent appIntent = new Intent(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		appIntent.setComponent(new ComponentName(getPackageName(),
				getPackageName() + "." + getLocalClassName()));
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				appIntent, 0);
		mBuilder.setContentIntent(contentIntent);
		nm.notify(2, mBuilder.build());
	}
}
