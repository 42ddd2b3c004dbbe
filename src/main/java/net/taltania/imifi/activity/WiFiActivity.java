/*
 * Shows the Wi-Fi networks the device can see and connects to the one the user taps. While the
 * screen is resumed, a receiver listens for scan-result broadcasts and a timer asks WifiAdmin for
 * a new scan every two seconds. Each broadcast reads the scan list and the current connection's
 * SSID and hands both to AdapterWifi through setData. Dialog show and dismiss requests go through
 * the main-thread handler by message code, so the progress dialog opened in onCreate stays up
 * until the first scan result arrives. Tapping a row picks a security type from the network's
 * capabilities, then either connects at once or asks for a password first.
 */
package net.taltania.imifi.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterWifi;
import net.taltania.imifi.inter.ListOnClickListener;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.WifiAdmin;
import net.taltania.imifi.view.CustomProgressDialog;

/**
 * Acts as the click listener for the action bar and as the row listener given to the adapter,
 * which reports taps through listOnClic.
 */
public class WiFiActivity extends BaseActivity implements View.OnClickListener,
        ListOnClickListener {
    private ListView wifiListView = null; // wifi列表
    private CustomProgressDialog pdialog = null; // 准备等待Dialog
    private RelativeLayout actionbarLayout = null;
    private ImageButton backBtn = null;
    private Button saveBtn = null;
    private TextView titleText = null;
    /**
     * Replaced on each scan broadcast by the list WifiAdmin returns, then passed to the adapter.
     */
    private List<ScanResult> wifiList; // 获取到的可见wifi
    private Timer timer = null; // 定时器
    private TimerTask task = null; // 定时任务
    private AdapterWifi wifiAdapter = null; // 适配器
    /**
     * SSID of the connection WifiAdmin reported at the last scan broadcast, or null when it
     * reported none; the adapter receives it with every list.
     */
    private String ssid = null;
    private WifiReceiver receiverWifi; // 广播接受者
    private WifiAdmin wifiAdmin = null; // wifi相关

    // 定义常量
    private final int SHOW_DIALOG = 0; // 显示Dialog
    private final int DISMISS_DIALOG = 1; // 取消显示
    private final int INT_GET_INFO_FAILED = 2; // 取数据失败
    private final int INT_SWITCH_ACTICITY = 3; // 跳转到下一页
    private final int INT_TIME_OUT = 4; // 回话超时

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list_view);
        // Views must be looked up before initData sets their text and listeners. The dialog is
        // requested by message, so it shows when the queue runs after onCreate.
        initview();
        initData();
        handler.sendEmptyMessage(SHOW_DIALOG);
    }

    /**
     * The Timer and its TimerTask are rebuilt after stopTimerTask nulls them, because
     * java.util.Timer throws IllegalStateException when asked to schedule on a cancelled timer or
     * with a cancelled or already scheduled task. The task runs on the timer's own thread, first
     * at once and then every 2000 ms, and only requests a scan; the results come back through
     * WifiReceiver.
     */
    private void startTimerTask() {
        if (wifiAdmin == null) {
            wifiAdmin = new WifiAdmin(this);
        }
        if (timer == null) {
            timer = new Timer();
        }
        if (task == null) {
            task = new TimerTask() {

                @Override
                public void run() {
                    wifiAdmin.startScan2();
                }
            };
        }
        timer.schedule(task, 0, 2000);
    }

    private void initData() {
        backBtn.setVisibility(View.VISIBLE);
        // The right-hand button is hidden, so the only visible action bar button is back.
        saveBtn.setVisibility(View.GONE);
        titleText.setText("WiFi设置");
        saveBtn.setText("确定");
        backBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
    }

    // actionbar相关控件
    private void initview() {
        wifiListView = (ListView) findViewById(R.id.imifi_wifi_list_view);
        actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_wifi_action_bar);
        backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
        saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
        titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
    }

    /**
     * Called from WifiReceiver.onReceive. The first call builds the adapter with this activity as
     * row listener and attaches it; later calls only pass the new list and SSID to the same
     * adapter. Each call also queues a dismiss, which closes the dialog opened in onCreate or by a
     * connect attempt.
     */
    protected void setData() {
        // 取消显示dialog
        handler.sendEmptyMessage(DISMISS_DIALOG);
        if (wifiAdapter == null) {
            wifiAdapter = new AdapterWifi(WiFiActivity.this, wifiList, ssid,
                    this);
            wifiListView.setAdapter(wifiAdapter);
        } else {
            wifiAdapter.changeData(wifiList, ssid);
        }
    }

    // 相关handler
    private Handler handler = new Handler() {
        // Once the activity is finishing, every message is dropped, so a dismiss queued 3000 ms
        // after a connect attempt does nothing if the user has already left. The failure, switch
        // and timeout cases queue a separate DISMISS_DIALOG message rather than closing the dialog
        // themselves.
        public void handleMessage(Message msg) {

            if (null == WiFiActivity.this || WiFiActivity.this.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case SHOW_DIALOG:
                    // 显示 dialog
                    if (null == WiFiActivity.this || WiFiActivity.this.isFinishing()) {
                        break;
                    }
                    // The dialog is created once and reused, and show is skipped while it is
                    // already up, so repeated SHOW_DIALOG messages do not stack.
                    if (pdialog == null) {
                        pdialog = new CustomProgressDialog(WiFiActivity.this);
                    }
                    if (null != pdialog && !pdialog.isShowing()) {
                        pdialog.show();
                    }
                    break;
                case DISMISS_DIALOG:
                    // 取消显示dialog
                    if (null == WiFiActivity.this || WiFiActivity.this.isFinishing()) {
                        break;
                    }
                    if (null != pdialog && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    break;
                case INT_GET_INFO_FAILED:// 获取数据回调失败
                    MyToastInfo.ShowToast(WiFiActivity.this, "无法获取数据");
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    break;
                // MainActivity is started on top; this activity is not finished here.
                case INT_SWITCH_ACTICITY:// 跳转到下一页
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    Intent intent = new Intent();
                    intent.setClass(WiFiActivity.this, MainActivity.class);
                    startActivity(intent);
                    break;
                case INT_TIME_OUT:// 连接超时
                    MyToastInfo.ShowToast(WiFiActivity.this, "连接超时！");
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // 注册接受者
        if (receiverWifi == null) {
            receiverWifi = new WifiReceiver();
        }
        // 注册广播监听wifi扫描结果
        registerReceiver(receiverWifi, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // 获取可见wifi对象
        if (wifiAdmin == null) {
            wifiAdmin = new WifiAdmin(WiFiActivity.this);
            wifiAdmin.startScan();
        }
        startTimerTask();
    }

    // 相关的接受者
    class WifiReceiver extends BroadcastReceiver {
        /**
         * A null scan list only closes the progress dialog and leaves the shown list as it was.
         * Otherwise the list and current SSID are refreshed and pushed to the adapter.
         */
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {// 获取wifi列表改变的action
                if (wifiAdmin.getWifiList() == null) {
                    // 取消显示dialog
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                } else {
                    wifiList = wifiAdmin.getWifiList(); // 获取到可见的wifi
                    // 获取当前所连接的wifi
                    WifiInfo wifiInfo = wifiAdmin.getWifiInfo();
                    if (wifiInfo != null) {
                        ssid = wifiInfo.getSSID();
                        System.out
                                .println("-------------------SSID----------------------");
                        System.out.println("SSID" + ssid);
                    } else {
                        // Clearing ssid keeps an earlier connection's name from going to the
                        // adapter when WifiAdmin reports no connection info.
                        ssid = null;
                    }
                    // 设置数据
                    setData();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops periodic scans and broadcast delivery while the screen is paused; onResume starts
        // both again.
        super.onPause();
        stopTimerTask();
        // 取消注册接受Wifi状态的广播
        unregisterReceiver(receiverWifi);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled.
        switch (v.getId()) {
            case R.id.imifi_back_btn:
                myfinish();
                break;

            default:
                break;
        }

    }

    /**
     * Nulling both references is what lets startTimerTask build fresh ones on the next resume.
     */
    private void stopTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    // 返回键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the framework's default back handling does not
        // run as well as myfinish and its slide-out animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            myfinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 结束
    private void myfinish() {

        wifiListView = null; // wifi列表
        pdialog = null; // 准备等待Dialog
        actionbarLayout = null;
        backBtn = null;
        saveBtn = null;
        titleText = null;
        finish(); // 结束掉当前的Activity
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        // 请求垃圾回收
        System.gc();
    }

    // ListView监听器
    @Override
    public void listOnClic(int Rid, Object obj) {

        // Only taps on a row's connect layout are handled, and obj is cast to ScanResult, so the
        // caller must pass one for this id.
        switch (Rid) {
            case R.id.imifi_wifi_connect_layout:
                ScanResult result = (ScanResult) obj;
                if (result != null) {
                    // Security type from the capabilities string: 1 open, 2 WEP, 3 WPA or WPA2
                    // PSK. The PSK tests run first, so a string matching both PSK and WEP gives 3.
                    // For example "[WPA2-PSK-CCMP][ESS]" does not contain "WPA-PSK" because of the
                    // 2, so the second test is what makes it 3.
                    int type = 1; // 没有密码
                    if (result.capabilities.contains("WPA-PSK")
                            || result.capabilities.contains("WPA2-PSK")) {
                        type = 3; // WPA加密
                    } else if (result.capabilities.contains("WEP")) {
                        type = 2; // WEP加密

                    }
                    if (type != 1) {
                        showAlertDialog(result.SSID, type); // 输入密码连接，调用连接wifi函数
                    } else {
                        // Open networks connect with an empty password. The dialog closes after a
                        // fixed 3000 ms rather than on a connection event.
                        handler.sendEmptyMessage(SHOW_DIALOG);
                        // 调用连接wifi函数
                        wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(result.SSID, "",
                                type));
                        handler.sendEmptyMessageDelayed(DISMISS_DIALOG, 3000);
                    }
                }
                break;

            default:
                break;
        }
    }

    // 密码dialog
    private void showAlertDialog(final String ssid, final int type) {
        final Dialog dialog = new Dialog(WiFiActivity.this);
        dialog.setContentView(R.layout.dialog_edit);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        dialog.show();
        TextView titleText = (TextView) dialog
                .findViewById(R.id.dialog_edit_title);
        final EditText messageEdit = (EditText) dialog
                .findViewById(R.id.dialog_edit_message);
        titleText.setText("请输入密码");
        messageEdit.setVisibility(View.VISIBLE);
        Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_edit_cancel);
        Button positiveBtn = (Button) dialog
                .findViewById(R.id.dialog_edit_positive);
        cancelBtn.setText("取消");
        positiveBtn.setText("连接");
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before its text is read; the EditText keeps its content
                // after dismiss.
                dialog.dismiss();
                String pwd = messageEdit.getText().toString();
                if (pwd != null && !pwd.trim().equals("")) {
                    // For non-WEP networks, the length check counts the untrimmed text, so spaces
                    // count toward the 8 characters. WEP keys may be shorter and skip it. Input that
                    // is empty or only spaces was already rejected by the trim check.
                    if(type == 2 || pwd.length() >= 8) {
                        handler.sendEmptyMessage(SHOW_DIALOG);
                        // 调用连接wifi函数
                        wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(ssid, pwd, type));
                        handler.sendEmptyMessageDelayed(DISMISS_DIALOG, 3000);
                    }
                    else {
                        MyToastInfo.ShowToast(WiFiActivity.this, "请输入8位及以上密码");
                    }
                } else {
                    // Blank or all-space input gets the same eight-character prompt as a short
                    // password.
                    MyToastInfo.ShowToast(WiFiActivity.this, "请输入8位及以上密码");
                }
            }
        });
    }
}
