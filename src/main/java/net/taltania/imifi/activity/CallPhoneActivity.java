/*
 * Runs a screen whose pager and radio group stay in step: tapping a radio button or swiping moves
 * the other, and moving to page 0 or page 2 reloads the call or message list from DBManager into
 * static adapters on MultiNumberFragment. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, parses "csq:" and "cops:" strings and passes each value through a
 * Handler that writes it into the header. The imsi and num extras are read before the views are
 * built. Touch events are also passed to registered listeners before normal dispatch.
 */
package net.taltania.imifi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.taltania.imifi.R;
import net.taltania.imifi.adapter.bill.MultiNumberAdapter;
import net.taltania.imifi.adapter.bill.MultiNumberFragment;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.database.DBManager;
import net.taltania.imifi.view.UnderlinePageIndicator;

public class CallPhoneActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Public and static, so it keeps the imsi extra of the last created instance even after that
	 * activity finishes; null when the extra is absent.
	 */
	public static String imsi = null;
	private Context context;
	private RadioGroup imifi_phone_radiogroup = null;
	private RadioButton imifi_phone_dial = null;
	private RadioButton imifi_phone_contact = null;
	private RadioButton imifi_phone_messgae = null;

	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private LinearLayout singe_operator = null;
	private TextView singl = null;
	private TextView operator = null;
	/**
	 * Message codes sent by myReceiver and handled by handler: CSQ carries signal text, COPS an
	 * operator code.
	 */
	private static final int CSQ = 100;
	private static final int COPS = 101;
	private UnderlinePageIndicator indicator = null;
	private ViewPager viewPager = null;
	private MultiNumberAdapter multiNumberAdapter = null;

	/**
	 * Created in the constructor, so register, unregister and dispatch never see null.
	 */
	private ArrayList<MyTouchListener> myTouchListeners;
	public String phone_num = null;

	/**
	 * Created during construction, so it is bound to the thread that built the activity, and its
	 * updates to singl and operator run on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CSQ:
				String csq = (String) msg.obj;
				singl.setText("信号强度:" + csq);
				break;
			case COPS:
				String cops = (String) msg.obj;
				// Only these two operator codes set a name; any other code leaves the previous
				// operator text unchanged.
				if (cops.equals("46001")) {
					operator.setText("中国联通");
				} else if (cops.equals("46000")) {
					operator.setText("中国移动");
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_layout);
		// Both values are null when the launching intent omits them.
		imsi = getIntent().getStringExtra("imsi");
		phone_num = getIntent().getStringExtra("num");
		initView();
		initData();
		addListener();
		// Registered after initView, so the views the handler writes to already exist when a
		// broadcast arrives.
		AppUtils.registerAppReceiver(this, myReceiver, new IntentFilter(ACTION_NAME));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	private void initView() {
		this.context = this;
		// The header views are looked up inside the action bar layout because the same ids, such
		// as imifi_back_btn, also appear in other action bars, for example in
		// CallRecordInfoActivity.
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_call_phone_action_bar);
		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.imifi_refresh_btn);
		titleText = (TextView) actionbarLayout
				.findViewById(R.id.imifi_title_str);
		singe_operator = (LinearLayout) actionbarLayout
				.findViewById(R.id.singe_operator);
		singl = (TextView) actionbarLayout.findViewById(R.id.singl);
		operator = (TextView) actionbarLayout.findViewById(R.id.operator);

		imifi_phone_radiogroup = (RadioGroup) findViewById(R.id.imifi_phone_radiogroup);
		indicator = (UnderlinePageIndicator) findViewById(R.id.imifi_phone_indicator);
		viewPager = (ViewPager) findViewById(R.id.imifi_phone_pager);
		imifi_phone_dial = (RadioButton) findViewById(R.id.imifi_phone_dial);
		imifi_phone_contact = (RadioButton) findViewById(R.id.imifi_phone_contact);
		imifi_phone_messgae = (RadioButton) findViewById(R.id.imifi_phone_messgae);
	}

	private void initData() {
		titleText.setText("设备功能");
		backBtn.setVisibility(View.VISIBLE);

		// The button is hidden, so its label is set but not shown on this screen.
		saveBtn.setVisibility(View.GONE);
		saveBtn.setText(getString(R.string.more_imifi));

		singe_operator.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);

		if (null == multiNumberAdapter) {
			multiNumberAdapter = new MultiNumberAdapter(getSupportFragmentManager());
		}
		viewPager.setAdapter(multiNumberAdapter);
		// Keeps pages within three positions of the current one alive, so their fragments are not
		// torn down when switching tabs.
		viewPager.setOffscreenPageLimit(3);
		indicator.setViewPager(viewPager);
		// Checking the first child would fire the group listener, but that listener is only
		// attached later in addListener, so no database reload happens at startup.
		this.imifi_phone_radiogroup
				.check(imifi_phone_radiogroup.getChildAt(0).getId());
		viewPager.setCurrentItem(0);

		imifi_phone_dial.setOnClickListener(this);
		imifi_phone_contact.setOnClickListener(this);
		imifi_phone_messgae.setOnClickListener(this);

		viewPager.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	private void addListener() {
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// A swipe to page n checks the radio child at index n; the group listener then
				// finds the pager already on page n and skips the reload, so a swipe alone does
				// not refresh the lists.
				imifi_phone_radiogroup.check(imifi_phone_radiogroup
						.getChildAt(position).getId());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		imifi_phone_radiogroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						// Each case moves the pager only when it shows a different page. Because
						// of this check, if both this listener and onClick handle the same tap,
						// the second one to run does nothing.
						switch (checkedId) {
						case R.id.imifi_phone_dial:
							if (viewPager.getCurrentItem() != 0) {
								viewPager.setCurrentItem(0);
								DBManager db = new DBManager(context);
								
								// Replaces the data of the static call adapter shared through
								// MultiNumberFragment with every stored call row; this requires
								// that fragment to have set callAdapter. The DBManager lives only
								// for this one query.
								MultiNumberFragment.callAdapter.changeData(db.queryAllPhone(), false);
								db.closeDB();
							}
							break;
						case R.id.imifi_phone_contact:
							if (viewPager.getCurrentItem() != 1)
								viewPager.setCurrentItem(1);
							break;
						case R.id.imifi_phone_messgae:
							if (viewPager.getCurrentItem() != 2) {
								viewPager.setCurrentItem(2);
								DBManager db = new DBManager(context);
								
								// The same reload for the message page: all stored messages
								// replace the static sms adapter's data before the database is
								// closed.
								MultiNumberFragment.smsAdapter.changeData(db.queryAllMessage());
								db.closeDB();
							}
							break;
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Repeats the radio group's page switching for direct taps; the back button leaves through
		// myfinish.
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_phone_dial:
			if (viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);
				DBManager db = new DBManager(context);
				
				MultiNumberFragment.callAdapter.changeData(db.queryAllPhone(), false);
				db.closeDB();
			}
			break;
		case R.id.imifi_phone_contact:
			if (viewPager.getCurrentItem() != 1)
				viewPager.setCurrentItem(1);
			break;
		case R.id.imifi_phone_messgae:
			if (viewPager.getCurrentItem() != 2) {
				viewPager.setCurrentItem(2);
				DBManager db = new DBManager(context);
				
				MultiNumberFragment.smsAdapter.changeData(db.queryAllMessage());
				db.closeDB();
			}
			break;
		case R.string.more_imifi:
			MyToastInfo.ShowToast(this, "更多");
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so leaving always goes through myfinish and its slide-out
		// animation instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * overridePendingTransition is called after finish() so the left-to-right animation applies to
	 * this exit.
	 */
	private void myfinish() {
		imifi_phone_radiogroup = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	public interface MyTouchListener {
		void onTouchEvent(MotionEvent ev);
	}

	/**
	 * The list keeps a reference to each listener until it is unregistered; adding the same
	 * listener twice makes it called twice per event, and one remove drops only one entry.
	 */
	public void registerMyTouchListener(MyTouchListener listener) {
		myTouchListeners.add(listener);
	}

	public void unRegisterMyTouchListener(MyTouchListener listener) {
		myTouchListeners.remove(listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Listeners only observe: their calls return nothing, and the event is then dispatched
		// normally whatever they do.
		for (MyTouchListener listener : myTouchListeners) {
			listener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public CallPhoneActivity() {
		myTouchListeners = new ArrayList<MyTouchListener>();
	}

	/**
	 * The same action string is used to register the receiver and is checked again in onReceive.
	 */
	public final String ACTION_NAME = "com.imifi.cham.demon_1";
	// Handles "csq:<value>" and "cops:<value>" status broadcasts
	public BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Example: info "csq:20" splits to {"csq", "20"}, so "20" goes to handler as CSQ and
			// the header shows it as the signal strength. Null or empty info is ignored. Both
			// prefix checks run, but one string can match at most one of them.
			if (intent.getAction().equals(ACTION_NAME)) {
				String info = intent.getStringExtra("info");
				if (null != info && info.length() > 0) {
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
			}
		}
	};
}
