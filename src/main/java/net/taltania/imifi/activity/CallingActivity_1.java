/*
 * Shows an ongoing outgoing call. It binds to IMIFIPhoneService, which dials the number from the
 * intent once the binding completes, and it listens for ACTION_NAME broadcasts that carry signal
 * and operator text plus integer codes that start the call timer, stop it, or raise an error
 * dialog. A java.util.Timer posts a per-second count to the main-thread handler, which updates the
 * status text and, on HOLD_ON, stores a CallRecord with the last count as the duration and then
 * finishes. A popup dialpad forwards each key to the service, and a checkbox switches the
 * speakerphone. A notification with id 2 is posted while the user is away and cleared on return or
 * hang-up.
 */
package net.taltania.imifi.activity;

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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import net.taltania.imifi.view.CustomProgressDialog;

/**
 * Hang-up, broadcast code 101 and the error dialog all end in the same HOLD_ON message, so saving
 * the record and closing are done in one place.
 */
public class CallingActivity_1 extends BaseActivity implements View.OnClickListener {
    private RelativeLayout actionbarLayout = null;
    private NotificationManager nm = null;
    private CustomProgressDialog pdialog = null;
    private ImageButton backBtn = null;
    private Button saveBtn = null;
    private TextView titleText = null;
    private StringBuilder sb = null;
    private Button btn_Hit = null;
    private Button btn_holdon = null;
    private CheckBox soundBtn = null;
    private LinearLayout call_online_bottom = null;
    private LinearLayout imifi_call_state = null;
    private TextView imifi_call_phone_num = null;
    private TextView imifi_call_phone_name = null;
    private TextView imifi_call_phone_state = null;
    private View newView = null;
    private PopupWindow popupWindow = null;
    private boolean isOpen = false;
    private LinearLayout singe_operator = null;
    private TextView singl = null;
    private TextView operator = null;
    /**
     * These are handler msg.what values. CSQ and COPS share the numbers 100 and 101 with broadcast
     * codes, but they are a separate channel and are only compared against msg.what.
     */
    private final int SHOW_DIALOG = 0;
    private final int DISMISS_DIALOG = 1;
    private final int TIMER = 2;
    private final int HOLD_ON = 3;
    private final static int CSQ = 100;// 信号强度
    private final static int COPS = 101;// 运营商
    /**
     * Epoch milliseconds of the call start. It is set at creation and reset when broadcast code
     * 100 arrives, so the saved record uses the later of the two.
     */
    private long startTime = 0;
    private String phone = null;
    private String name = null;
    private String imsi = null;
    private AudioManager audioManager = null;
    /**
     * Built on the main thread during construction, so it runs on the main looper; the timer
     * thread and the receiver reach the views only through it.
     */
    private Handler handler = new Handler() {
        // Last elapsed count seen in a TIMER message; it shadows the Timer field. HOLD_ON saves it
        // as the duration, or 0 if no tick arrived.
        private int timer = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once myfinish has called finish, isFinishing is true, so any later TIMER or HOLD_ON
            // message is dropped instead of touching views or the database.
            if (CallingActivity_1.this == null || CallingActivity_1.this.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case SHOW_DIALOG:
                    if (CallingActivity_1.this == null
                            || CallingActivity_1.this.isFinishing()) {
                        return;
                    }
                    if (pdialog == null) {
                        pdialog = new CustomProgressDialog(CallingActivity_1.this);
                    }
                    if (pdialog != null && !pdialog.isShowing()) {
                        pdialog.show();
                    }
                    break;
                case DISMISS_DIALOG:
                    if (CallingActivity_1.this == null
                            || CallingActivity_1.this.isFinishing()) {
                        return;
                    }
                    if (pdialog != null && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    break;
                case TIMER:
                    // A boxed Integer from the timer task, for example 75 after 75 ticks; it is
                    // kept for the record and formatted by TimerUtils.secToTime.
                    timer = (int) msg.obj;
                    imifi_call_phone_state.setText("正在通话:" + TimerUtils.secToTime(timer));
                    break;
                case HOLD_ON:
                    imifi_call_phone_state.setText("通话结束");
                    Date start = new Date(startTime);
                    // The record stores the start time as formatted text rather than as
                    // milliseconds.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                    CallRecord callRecord = new CallRecord(phone, "2",
                            sdf.format(start), name, timer);
                    DBManager db = new DBManager(CallingActivity_1.this);
                    db.insertOnePhone(callRecord);
                    myfinish();
                    break;
                case CSQ:
                    String q = (String) msg.obj;
                    singl.setText("信号强度:" + q);
                    break;
                case COPS:
                    String s = (String) msg.obj;
                    // Only these two codes set the operator label; any other value leaves the
                    // previous text in place.
                    if (s.equals("46001")) {
                        operator.setText("中国联通");
                    } else if (s.equals("46000")) {
                        operator.setText("中国移动");
                    }
                    break;
            }
        }

    };

    private IMIFIPhoneService service = null;
    private MyServiceConnection sc = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this call window is showing.
        CallingActivity_1.this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_call_online_layout);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        phone = getIntent().getStringExtra("phone");
        name = getIntent().getStringExtra("name");
        // A fallback display name, so name is never null after this point.
        if (name == null) {
            name = "爱米菲电话";
        }
        sc = new MyServiceConnection();
        Intent intent = new Intent(this, IMIFIPhoneService.class);
        // Binding is asynchronous and the dial happens in onServiceConnected. Until then service
        // is null, so keypresses and hang-up skip their service calls.
        bindService(intent, sc, BIND_AUTO_CREATE);

        startTime = System.currentTimeMillis();

        // initview must run first, because initData sets text and listeners on the views it looks
        // up.
        initview();
        initData();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NAME);
        AppUtils.registerAppReceiver(this, myReceiver, intentFilter);
    }

    /**
     * Its button goes through HOLD_ON, so a failed call is still saved with its elapsed count and
     * the screen closes.
     */
    private void show_error_dialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_alert_info);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
        Button cancle = (Button) dialog.findViewById(R.id.dialog_cancel);
        message.setText("服务器或是网络异常，请稍后重试");
        cancle.setText("知道了");
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Message message = new Message();
                message.what = HOLD_ON;
                handler.sendMessage(message);
            }
        });
    }
    public final String ACTION_NAME = "com.imifi.cham.demon_1";
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ACTION_NAME)) {
                // A missing msg extra defaults to 0, which matches none of the codes below, so
                // such a broadcast only updates the signal or operator text.
                int code = intent.getIntExtra("msg", 0);
                String info = intent.getStringExtra("info");
                if (info != null && info.length() > 0) {
                    if (info.startsWith("csq")) {
                        // Takes the text between the first and second colon: info "csq:23" sends
                        // "23", and "cops:46001" sends "46001".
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
                // Code 100 resets startTime and starts the per-second timer; 101 cancels the timer
                // and ends the screen through HOLD_ON; 57 shows the error dialog. The checks are
                // separate ifs, but one int can match only one of them.
                if (code == 100) {
                    startTime = System.currentTimeMillis();
                    startTimer();
                }
                if (code == 101) {
                    stopTimer();
                }
                if (code == 57) {
                    System.out.println("服务器异常或是网络异常，将要关闭拨号界面");
                    show_error_dialog();
                }
            }
        }
    };

    /**
     * Its background thread runs timerTask. It is cancelled in stopTimer and again in onDestroy,
     * where a second cancel has no effect.
     */
    Timer timer = new Timer();
    private TimerTask timerTask = new TimerTask() {
        // Has its own counter, separate from the handler's. The first run happens immediately on
        // scheduling, so the first message carries 1, then 2 one second later.
        private int timer = 0;

        @Override
        public void run() {
            Message message = new Message();
            message.what = TIMER;
            timer++;
            message.obj = timer;
            handler.sendMessage(message);
        }
    };

    public void startTimer() {
        System.out.println("开始计时");
        // A second connect code, or one after stopTimer, finds the task already scheduled or
        // the timer cancelled; the running count, or the ended call, stays as it is.
        try {
            timer.schedule(timerTask, 0, 1000);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void stopTimer() {
        System.out.println("停止计时");
        if (timer != null) {
            timer.cancel();
        }
        // HOLD_ON is queued rather than run inline, so the record is written on the main thread
        // after the current callback returns.
        Message message = new Message();
        message.what = HOLD_ON;
        handler.sendMessage(message);
    }

    private void initData() {
        titleText.setText("卡盒电话");
        singe_operator.setVisibility(View.VISIBLE);
        saveBtn.setText("");
        backBtn.setVisibility(View.VISIBLE);
        saveBtn.setVisibility(View.GONE);
        // 添加事件
        backBtn.setOnClickListener(this);// 返回按钮
        btn_holdon.setOnClickListener(this);// 挂断键
        btn_Hit.setOnClickListener(this);// 拨号盘
        // Integer math in written order: a second element of 1921 from
        // SystemUtils.getSystemDisplay gives 1921*1=1921, then /2=960 pixels of minimum height.
        int height = SystemUtils.getSystemDisplay(this)[1]*1/2;
        imifi_call_state.setMinimumHeight(height);
        // Name and number are shown only when a phone extra was given.
        if(phone!=null){
            imifi_call_phone_name.setText(name);
            imifi_call_phone_num.setText(phone);
        }

        soundBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // isOpen remembers the choice so the dialpad button can reapply it; switching off
                // also sets the audio mode back to MODE_IN_CALL.
                if (isChecked == true) {
                    isOpen = true;
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    isOpen = false;
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the id-2 notification from resultActivityBackApp when the user comes back; nm was
        // already set by initview during onCreate.
        nm.cancel(2);
    }

    private void initview() {
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_call_online_bar);
        backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
        saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
        titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);

        // The dialpad is inflated without a parent and is attached only through popupWindow at the
        // end of this method.
        newView = LayoutInflater.from(this).inflate(R.layout.keybord_layout, null,
                false);
        btn_Hit = (Button) findViewById(R.id.btn_Hit);
        btn_holdon = (Button) findViewById(R.id.btn_holdon);
        soundBtn = (CheckBox) findViewById(R.id.sound_btn);
        call_online_bottom = (LinearLayout) findViewById(R.id.call_online_bottom);

        imifi_call_state = (LinearLayout) findViewById(R.id.imifi_call_state);
        imifi_call_phone_name = (TextView) findViewById(R.id.imifi_call_phone_name);
        imifi_call_phone_num = (TextView) findViewById(R.id.imifi_call_phone_num);
        imifi_call_phone_state = (TextView) findViewById(R.id.imifi_call_phone_state);
        singe_operator = (LinearLayout) actionbarLayout.findViewById(R.id.singe_operator);
        singl = (TextView) actionbarLayout.findViewById(R.id.singl);
        operator = (TextView) actionbarLayout.findViewById(R.id.operator);

        tv = (TextView) newView.findViewById(R.id.phone_num);
        tv.setText(""); // 号码清零
        // sb is still null on first creation, so this clear has an effect only when the buffer
        // already holds digits.
        if (sb != null && sb.length() > 0) {// 号码缓冲器清零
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
        // Multiplying first keeps the fraction under integer math: 1920*2=3840, then /5=768,
        // whereas 2/5 evaluated first would give 0.
        int height = SystemUtils.getSystemDisplay(this)[1]*2/5;
        popupWindow.setHeight(height);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setContentView(newView);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
    }

    @Override
    protected void onDestroy() {
        // Undoes the bind and registration from onCreate and cancels the timer so no further ticks
        // are scheduled.
        unbindService(sc);
        unregisterReceiver(myReceiver);
        timer.cancel();
        super.onDestroy();
    }

    private void myfinish() {
        // Removes the notification, drops the action bar references and slides out; System.gc only
        // requests a collection.
        nm.cancel(2);
        actionbarLayout = null;
        backBtn = null;
        saveBtn = null;
        titleText = null;
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        System.gc();
    }

    private void stopDialPhone(){
        // Stops counting and queues the end-of-call work before telling the service to hang up.
        // The queued messages run after this click returns, so service.stopDialPhone runs before
        // the record is saved.
        stopTimer();
        Message message = new Message();
        message.what = HOLD_ON;
        handler.sendMessage(message);
        if(service!=null){
            service.stopDialPhone();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_Hit:
                if (popupWindow != null) {
                    // The current speaker choice is reapplied each time the dialpad is toggled.
                    if (isOpen && audioManager != null) {
                        audioManager.setSpeakerphoneOn(true);
                    } else {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                    }
                    if (!popupWindow.isShowing()) {
                        // Rotates the button half a turn about its centre over 300 ms, and
                        // setFillAfter keeps it rotated; closing plays R.anim.call_hit instead.
                        RotateAnimation animation = new RotateAnimation(0, -180,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(300);
                        animation.setFillAfter(true);
                        btn_Hit.startAnimation(animation);
                        showPopupWindow();
                    } else if (popupWindow.isShowing()) {
                        Animation anim = AnimationUtils.loadAnimation(this, R.anim.call_hit);
                        btn_Hit.startAnimation(anim);
                        popupWindow.dismiss();
                    }
                }
                break;
            case R.id.btn_holdon:
                // Removes the notification before ending the call.
                nm.cancel(2);
                stopDialPhone();
                break;
        }
    }

    private void showPopupWindow() {
        // Drops the dialpad directly below call_online_bottom with no offset.
        popupWindow.showAsDropDown(call_online_bottom, 0, 0);
    }

    private TextView tv = null;
    private ImageView phone_delete = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is not passed to super.onKeyDown, so the activity's default back handling does
            // not start here and the call screen stays open until hang-up.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the digits shown in the dialpad field and sends each key on its own to the bound
     * service; before the binding completes, a key is shown but not sent.
     */
    private void setChar(char str) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        sb.append(str);
        tv.setText(sb.toString());
        if(service!=null){
            service.sendNum(str+"");
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves by choice, for example by pressing Home, and posts the
        // notification that leads back to this call.
        resultActivityBackApp();
        super.onUserLeaveHint();
    }

    public void resultActivityBackApp() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setTicker("爱米菲电话");
        mBuilder.setSmallIcon(R.drawable.call);
        mBuilder.setContentTitle("爱米菲电话("+phone+")");
        mBuilder.setContentText("当前通话");
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.call));
        // Tapping does not remove it; onResume, hang-up and myfinish remove it by id 2.
        mBuilder.setAutoCancel(false);
        Intent intent = new Intent("net.taltania.imifi.calling.phone");
        Intent appIntent = new Intent(Intent.ACTION_MAIN);
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // getLocalClassName is relative to the package, so "activity.CallingActivity_1" becomes
        // net.taltania.imifi.activity.CallingActivity_1.
        ComponentName cn = new ComponentName(getPackageName(), getPackageName() + "." + getLocalClassName());
        appIntent.setComponent(cn);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, appIntent, 0);
        mBuilder.setContentIntent(pendingIntent);
        nm.notify(2, mBuilder.build());
    }

    /**
     * One listener class serves every dialpad key; num_10 and num_11 map to '*' and '#'.
     */
    class MyClistener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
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
                case R.id.phone_delete: // 删除最后一位号码
                    // Delete edits only the local buffer and display, and unlike setChar it sends
                    // nothing to the service. Removing the last character, for example "5"
                    // becoming "", also hides the delete icon.
                    if (sb == null || sb.toString().length() <= 0) {
                        tv.setText("");
                    } else {
                        if (sb.length() == 1) {
                            phone_delete.setVisibility(View.INVISIBLE);
                        }
                        sb.delete(sb.length() - 1, sb.length());
                        tv.setText(sb.toString());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to IMIFIPhoneService.IMIFIBinder, and dialing starts as soon as
            // the service is obtained.
            service = ((IMIFIPhoneService.IMIFIBinder) binder).getService();

            if(service!=null){
                service.dialPhone(phone);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, the null checks in setChar and stopDialPhone skip the service
            // calls.
            service = null;
        }

    }
}
