/*
 * Drives the home page, which shows whether the phone is on a device's Wi-Fi along with that
 * device's network name, serial, client count and speed limit, the user's login state and balance,
 * and a six-entry menu grid. On Wi-Fi, initWifi starts a DeviceRunnable that talks to the DHCP
 * gateway over TCP. It sends one hex command at a time and picks the parser for each reply from
 * the last command sent, in the chain status check, name, serial, clients, speed limit. Parsed
 * values travel as Messages to the handler, which is the only code that touches the views. A
 * positive speed limit starts GetCopsThead, which asks the gateway's AT port for the operator
 * code, and the COPS case then decides whether to show the speed-limit dialog. Login state comes
 * from MyApplication and from a Volley status request sent on each resume, and a connectivity
 * receiver re-runs initWifi whenever the network changes.
 */
package net.taltania.imifi.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.FluxSettingActivity;
import net.taltania.imifi.activity.PhoneLoginActivity;
import net.taltania.imifi.adapter.AdapterRecyclerView;
import net.taltania.imifi.adapter.IndexAdapter;
import net.taltania.imifi.model.IndexMenuItem;
import net.taltania.imifi.model.UserData;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.Netgear_IpAddressTranfer;
import net.taltania.imifi.util.ReadFile;
import net.taltania.imifi.util.RequestExecutor;
import net.taltania.imifi.util.VolleyUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the login link and the close button, and as the callback target
 * for both menu adapters. Which of its two onClick overloads runs depends on which caller fires.
 */
public class FirstPageFragment_1 extends Fragment implements View.OnClickListener, IndexAdapter.MenuItemClickListener, AdapterRecyclerView.ReMenuItemClickListener {

    private LinearLayout index_menu_layout;
    private boolean isRun = false;


    /**
     * Hex command most recently written by sendCommend. The read loop in DeviceRunnable uses it to
     * decide which parser gets the next reply, and it skips replies while this is still null.
     */
    private String send = null;
    // 定义成员变量
    private Socket mmSocket = null;
    /**
     * The socket and its two streams are shared by every DeviceRunnable. A run reuses any that are
     * still non-null, and its finally block nulls them so the next run opens a fresh connection.
     * closeWifiAsyn and GetCopsThead use local sockets instead.
     */
    private InputStream mmInStream = null;
    private OutputStream mmOutStream = null;
    private WindowManager windowManager = null;
    private WifiReceiver wifiReceiver = null;
    private Display display = null;
    private TextView login_tv = null;
    private TextView login_state = null;
    private String portIp = null;

    private TextView wifi_SSID = null;
    private TextView wifi_sn = null;
    private TextView wifi_person = null;

    private Button close_wifi = null;
    private TextView close_wifi_tv = null;
    private Button wifi_ssid_button = null;
    private Button wifi_person_button = null;
    private Button wifi_login_button = null;
    private Button wifi_sn_button = null;
    private GridView index_menu = null;

    /**
     * Message codes for the handler below. Worker threads post these instead of touching views,
     * because Android views may only be changed on the thread that owns them. The values only need
     * to differ from one another.
     */
    private final int INT_CLOSE_WIFI_DEVICE = 11222;
    private final int INT_CONNECTED_WIFI = 1112223;

    private final int NO_LOGIN = 114557;
    private final int NO_BINDER = 114558;
    private final int LOGIN_AND_BIND = 114559;
    private final int NO_WIFI_CONNECTED = 114560;
    private final int SPEED_CONFIG = 114563;
    private final int WIFI_SN = 114564;

    private final int WIFI_NAME = 114561;
    private final int PERSONT_COUNT = 114562;

    private final int COPS = 114565;

    /**
     * Speed limit from the last SPEED_CONFIG message; zero means none has been reported yet.
     */
    private int speed = 0;

    /**
     * Kept so initWifi can check whether the previous polling run has finished before starting
     * another.
     */
    private DeviceRunnable deviceRunnable = null;

    /**
     * Operator code from the last COPS message, passed on to FluxSettingActivity; it stays empty
     * until GetCopsThead gets a usable reply.
     */
    private String cops = "";

    public FirstPageFragment_1() {
    }

    /**
     * Resets the device panel to its not-connected look. The isAdded check matters because
     * getString throws on a detached fragment, and handler messages posted by worker threads can
     * arrive after the fragment has left.
     */
    protected void noConnectedIMIFI() {
        if (isAdded()) {
            wifi_SSID.setText(getString(R.string.no_connect_imifi));
            wifi_sn.setText(getString(R.string.no_connect_imifi));
            wifi_person.setText(getString(R.string.no_person));

            close_wifi.setSelected(false);
            close_wifi.setEnabled(false);
            wifi_ssid_button.setSelected(false);
            wifi_sn_button.setSelected(false);
            wifi_person_button.setSelected(false);
        }
    }

    /**
     * Only switches the buttons to their connected state; the name, serial and count texts are
     * filled by their own messages as the replies arrive.
     */
    protected void connectedIMIFI() {
        close_wifi.setSelected(true);
        close_wifi.setEnabled(true);
        wifi_ssid_button.setSelected(true);
        wifi_sn_button.setSelected(true);
        wifi_person_button.setSelected(true);
    }

    /**
     * Shows the speed-limit notice with the current speed value. Confirming opens
     * FluxSettingActivity with the operator code under the extra key COPS, and cancel just
     * dismisses. It is called only from the handler's COPS case, and only while MyApplication's
     * isShowSpeed is false.
     */
    private void speed_config() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_all);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
        TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
        titleText.setText("爱米菲限速提示");
        messageText.setText("由于你使用爱米菲流量超过额定值,现在已经限速，\r\n当前限速值为" + this.speed + "KB/s,你可以设置告诉流量来取消限速");
        Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
        Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
        cancelBtn.setText("取消");
        positiveBtn.setText("确定");
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        positiveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), FluxSettingActivity.class);
                intent.putExtra("COPS", cops);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout; the views are looked up later in initView.
        View view = inflater.inflate(R.layout.fragment_firstpage_layout_1, container, false);
        return view;
    }

    /**
     * initView must run before setOnclicklistener, because that method and every handler case use
     * the view fields it fills. The receiver registered here is unregistered in onDestroy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initWifi();

        wifiReceiver = new WifiReceiver();
        getActivity().registerReceiver(wifiReceiver, new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE"));
        setOnclicklistener();
    }

    /**
     * Runs on every resume and on every connectivity broadcast. Each call on Wi-Fi starts a new
     * DeviceRunnable against the DHCP gateway address, unless the last one is still running: two at
     * once would read each other's replies from the shared socket fields. Mobile data or no network
     * marks the device as absent. Any other network type posts nothing.
     */
    public void initWifi() {
        ConnectivityManager manager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isAvailable() == true) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                System.out.println("WIFI网络");
                WifiManager wifiManager = (WifiManager) getActivity()
                        .getSystemService(Context.WIFI_SERVICE);
                // The gateway address is stored as gatewayIp before the device has answered;
                // DeviceRunnable clears it again if the status reply shows no device.
                portIp = Netgear_IpAddressTranfer.long2ip(wifiManager
                        .getDhcpInfo().gateway);
                MyApplication.getInstance().gatewayIp = portIp;
                if (deviceRunnable == null || !deviceRunnable.isAlive()) {
                    deviceRunnable = new DeviceRunnable();
                    deviceRunnable.start();
                }
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                System.out.println("3g网络");
                // On mobile data the panel is reset the same way as when there is no network.
                Message message = new Message();
                message.what = NO_WIFI_CONNECTED;
                handler.sendMessage(message);
            }
        } else {
            System.out.println("网络断开");
            Message message = new Message();
            message.what = NO_WIFI_CONNECTED;
            handler.sendMessage(message);
        }
    }

    /**
     * 解析返回的SN
     *
     * @param response
     */
    private void resoveSN(String response) {
        // The reply is hex text in which the first 16 characters are an 8-byte header, and the
        // first five bytes of that header must match the serial command. Everything after the
        // header is the serial, which is decoded by ByteUtils.decode and posted with a trailing
        // space. A reply of exactly 16 characters carries no serial and posts nothing.
        if (response.length() > 16 && response.contains("4141414113")) {
            String SN = response.substring(16);
            System.out.println("SN:" + SN);
            String SNJosn = ByteUtils.decode(SN);
            System.out.println("SNJosn:" + SNJosn);
            Message message = new Message();
            message.what = WIFI_SN;
            message.obj = SNJosn + " ";
            handler.sendMessage(message);
        }
    }

    /**
     * 解析返回的wifi用户名
     *
     * @param response
     */
    private void resoveWIFI(String response) {
        // Only a reply that starts with this prefix is parsed, after which the 16-character header
        // is dropped. Both the "00" search and the byte-aligned "01" search must succeed;
        // otherwise nothing is posted and the name on screen stays as it was.
        int in = response.indexOf("414141410B01");
        if (in == 0) {
            String s1 = response.substring(16, response.length());
            int aa = s1.indexOf("00");
            int bb = ByteUtils.indexOfByte(s1, "01", 4);
            if (aa >= 0 && bb > 0) {
                // The name is the hex text from character 4 of the payload up to the first
                // byte-aligned "01" at or after it. For example, if that "01" is at index 10,
                // characters 4 to 9 give 3 bytes of name.
                String wifiname = s1.substring(4, bb);
                String wiName = ByteUtils.decode(wifiname);
                Message message = new Message();
                message.what = WIFI_NAME;
                message.obj = wiName;
                handler.sendMessage(message);
                System.out.println("WIFINAME---->" + wiName);
            }
        }
    }

    /**
     * 解析当前限速值
     *
     * @param data
     */
    private void resoveSpeed(String data) {
        // The payload after the 16-character header is read as one hexadecimal number. For
        // example, a payload of "0040" gives 64, which is posted, while zero posts nothing. A
        // payload that is not valid hex or is beyond int range throws NumberFormatException, which
        // ends DeviceRunnable's read loop through its general catch.
        if (data.length() > 16 && data.contains("414141410A")) {
            int n = Integer.valueOf(data.substring(16), 16);
            if (n > 0) {
                Message message = new Message();
                message.what = SPEED_CONFIG;
                message.obj = n;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * 解析连接个数
     *
     * @param data
     * @throws JSONException
     */
    private void resolvePerson(String data) throws JSONException {
        // Decodes the whole reply, header included, then keeps the text from the first quoted
        // DHCPClientList key onward and prepends an opening brace so it parses as a JSON object.
        // The posted count is the length of the WIFIClientList array, so decoded text that lacks
        // that array throws JSONException to the caller. A null decode, or text without
        // DHCPClientList, posts nothing.
        String PersonJosn = ByteUtils.decode(data);
        if (PersonJosn != null && PersonJosn.contains("DHCPClientList")) {
            PersonJosn = "{\r\n" + PersonJosn.substring(PersonJosn.indexOf("\"DHCPClientList"), PersonJosn.length());
            JSONObject jsonobject = new JSONObject(PersonJosn);
            int Pcount = jsonobject.getJSONArray("WIFIClientList").length();
            Message message = new Message();
            message.what = PERSONT_COUNT;
            message.obj = Pcount;
            handler.sendMessage(message);
            System.out.println("PCount----->" + Pcount);

        }
    }

    /**
     * Looks the views up through the activity rather than through the fragment's own view, so each
     * id must be reachable from the activity's view hierarchy or the field stays null.
     */
    private void initView() {
        login_tv = (TextView) getActivity().findViewById(R.id.login_tv);
        login_state = (TextView) getActivity().findViewById(R.id.login_state);

        wifi_SSID = (TextView) getActivity().findViewById(R.id.wifi_SSID);
        wifi_sn = (TextView) getActivity().findViewById(R.id.wifi_sn);

        wifi_person = (TextView) getActivity().findViewById(R.id.wifi_person);

        close_wifi = (Button) getActivity().findViewById(R.id.close_wifi);

        close_wifi_tv = (TextView) getActivity().findViewById(R.id.close_wifi_tv);

        wifi_login_button = (Button) getActivity().findViewById(R.id.wifi_login_button);
        wifi_person_button = (Button) getActivity().findViewById(R.id.wifi_person_button);
        wifi_ssid_button = (Button) getActivity().findViewById(R.id.wifi_ssid_button);
        wifi_sn_button = (Button) getActivity().findViewById(R.id.wifi_sn_button);

        index_menu = (GridView) getActivity().findViewById(R.id.index_menu);

        index_menu_layout = (LinearLayout) getActivity().findViewById(R.id.index_menu_layout);

    }

    /**
     * Builds the six menu entries by pairing each title and activity action in soures with the
     * icon at the same index. The loop runs to icons.length, so both arrays must stay the same
     * length. The adapter reports taps back through onClick(View, String) and item height through
     * obainItemHeight.
     */
    private void setOnclicklistener() {
        login_tv.setOnClickListener(this);
        close_wifi.setOnClickListener(this);

        String[][] soures = new String[][]{{"设备管理", "net.taltania.imifi.activity.MyDeviceActivity"}
                , {"充值", "net.taltania.imifi.activity.RechargeFrameActivity"}
                , {"流量套餐", "net.taltania.imifi.activity.PackageFlowActivity"}
                , {"卡盒管理", "net.taltania.imifi.activity.MyRegionActivity"}
                , {"去哪预订", "net.taltania.imifi.activity.ScheduleActivity"}
                , {"更多", "net.taltania.imifi.activity.MoreImifiActivity"}};

        int[] icons = new int[]{R.drawable.manager_imifi, R.drawable.charge_imifi, R.drawable.flowpackage_imifi, R.drawable.manager_imifi_box, R.drawable.gowhere_imifi, R.drawable.more_imifi};

        List<IndexMenuItem> indexMenuItems = new ArrayList<>();
        IndexMenuItem menuItem = null;
        indexMenuItems.clear();
        for (int i = 0; i < icons.length; i++) {
            menuItem = new IndexMenuItem(icons[i], soures[i][0], soures[i][1]);
            indexMenuItems.add(menuItem);

        }
        IndexAdapter indexAdapter = new IndexAdapter(index_menu_layout, indexMenuItems, getActivity(), this);
        index_menu.setAdapter(indexAdapter);

        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);


    }

    /**
     * Refreshes the login line on every start, which picks up any change to MyApplication's login
     * fields made while this fragment was stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        changeLoginState();
    }

    /**
     * Each resume rechecks the network, where the isAlive guard in initWifi prevents a second
     * polling run. It also asks the server for the user's status, and that reply updates the
     * balance through setData.
     */
    @Override
    public void onResume() {
        super.onResume();
        initWifi();


        statusJSONByVolley();

    }

    /**
     * 改变登陆显示
     */
    public void changeLoginState() {
        // There are three outcomes. Not logged in posts NO_LOGIN, and logged in with a null or
        // blank seq posts NO_BINDER. Logged in with a seq posts LOGIN_AND_BIND only when
        // getIsLogin() is also true, so with a seq but getIsLogin() false nothing is posted and
        // the line keeps its earlier text.
        if (MyApplication.getInstance().isLogin) {
            if (MyApplication.getInstance().getSeq() == null || MyApplication.getInstance().getSeq().trim().equals("")) {
                Message message = new Message();
                message.what = NO_BINDER;
                handler.sendMessage(message);
            } else if (MyApplication.getInstance().getSeq() != null && !MyApplication.getInstance().getSeq().trim().equals("") && MyApplication.getInstance().getIsLogin()) {
                Message message = new Message();
                message.what = LOGIN_AND_BIND;
                handler.sendMessage(message);
            }
        } else {
            Message message = new Message();
            message.what = NO_LOGIN;
            handler.sendMessage(message);
        }
    }

    /*
    * 绑定的Handler
    */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper of the thread that created the fragment, so worker threads reach
            // the views only through messages handled here. msg.obj carries the payload: a String
            // for WIFI_NAME, WIFI_SN and COPS, and an Integer for PERSONT_COUNT and SPEED_CONFIG.
            switch (msg.what) {
                // Posted by closeWifiAsyn after the device acknowledges. Clearing gatewayIp makes
                // any later closeWifiAsyn do nothing until initWifi sets it again.
                case INT_CLOSE_WIFI_DEVICE: {//关闭设备
                    MyApplication.getInstance().gatewayIp = null;
                    //关闭设备请稍候
                    MyToastInfo.ShowToast(getActivity(), "请稍候，设备正在关闭...");
                    noConnectedIMIFI();
                    break;
                }
                case INT_CONNECTED_WIFI: {//已连接爱米菲
                    connectedIMIFI();
                    break;
                }
                // The three login cases come from changeLoginState. Only NO_LOGIN shows the login
                // link; the two logged-in cases hide it and show binding through the selected
                // state of wifi_login_button.
                case NO_LOGIN: {

                    login_state.setText(getString(R.string.no_login));
                    login_tv.setText(getString(R.string.login));
                    login_tv.setVisibility(View.VISIBLE);
                    wifi_login_button.setSelected(false);

                    break;
                }
                case NO_BINDER: {
                    login_state.setText(getString(R.string.no_binder));
                    login_tv.setVisibility(View.GONE);
                    wifi_login_button.setSelected(false);
                    break;
                }
                case LOGIN_AND_BIND: {
                    login_state.setText(MyApplication.getInstance().getCurrentMoney() + (" 元"));
                    login_tv.setVisibility(View.GONE);
                    wifi_login_button.setSelected(true);
                    break;
                }
                case NO_WIFI_CONNECTED: {
                    // Clears MyApplication.getDevice, the static flag DeviceRunnable sets when the
                    // device answers its status command.
                    MyApplication.getDevice = false;
                    noConnectedIMIFI();
                    break;
                }
                case WIFI_NAME: {//显示名字
                    wifi_SSID.setText((String) msg.obj);
                    break;
                }
                case PERSONT_COUNT: {//显示设备连接个数
                    // isAdded guards getString, which throws once the fragment is detached.
                    if (isAdded())
                        wifi_person.setText(msg.obj + (String) getString(R.string.have_person));
                    break;
                }
                case SPEED_CONFIG: {//显示是否限速
                    // A speed limit alone shows nothing yet, because the dialog waits for the
                    // operator code. The value is kept here and GetCopsThead is started to fetch
                    // that code.
                    speed = (Integer) msg.obj;
                    new Thread(new GetCopsThead()).start();
                    break;
                }
                case WIFI_SN: {//显示SN
                    wifi_sn.setText((String) msg.obj);
                    break;
                }
                case COPS: {//获取当前的COPS
                    cops = (String) msg.obj;

                    // The dialog appears only when the code is non-empty, differs from both listed
                    // codes, a speed limit above zero is known, and isShowSpeed is still false.
                    // Setting isShowSpeed afterwards stops later COPS replies from showing it
                    // again.
                    if (cops != null && cops.length() > 0) {
                        if (!cops.equals("46001") && !cops.equals("46000")) {
                            if (speed > 0) {//限速的情况
                                if (!MyApplication.getInstance().isShowSpeed) {
                                    speed_config();
                                    MyApplication.getInstance().isShowSpeed = true;
                                }
                            }
                        }
                    }
                    break;
                }


            }
            super.handleMessage(msg);
        }

    };

    protected void setData(UserData user) {

        // Applies a parsed status reply only while logged in. It caches the balance in
        // MyApplication, where the LOGIN_AND_BIND case reads it, and shows the balance with the
        // currency suffix.
        if (MyApplication.getInstance().isLogin) {
            MyApplication.getInstance().setCurrentMoney(user.getMoney());
            login_state.setText(user.getMoney() + (" 元"));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_tv: {
                //注销
                if (MyApplication.getInstance().isLogin) {
                    showHidenDialogView();
                } else {
                    Intent ii = new Intent();
                    ii.setClass(MyApplication.getInstance(), PhoneLoginActivity.class);
                    ii.putExtra("intent", 10000);
                    startActivityForResult(ii, 555);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                break;
            }
            case R.id.close_wifi: {
                closeWifi();
                break;
            }
            default:
                break;
        }
    }

    private void showHidenDialogView() {
        // Builds a bottom sheet for logout, stretched to the screen width. The first button is
        // disabled and serves as a caption. The listeners set further down replace the fragment
        // listener just given to the second and third buttons, so only the first button keeps it.
        final Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.Dialog_Translucent_NoTitle).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_get_picture);
        Button boyBtn = (Button) window.findViewById(R.id.dialog_boy_btn);
        Button girlBtn = (Button) window.findViewById(R.id.dialog_girl_btn);
        Button cancelBtn = (Button) window.findViewById(R.id.dialog_cancel_btn);
        boyBtn.setText(getString(R.string.conform_logout_info));
        boyBtn.setEnabled(false);
        girlBtn.setText(getString(R.string.logout));

        boyBtn.setOnClickListener(this);
        girlBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        girlBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logout deletes the stored user file, clears the stored cookie and both login
                // flags, then calls changeLoginState, which posts NO_LOGIN so the login link
                // appears again.
                dialog.dismiss();
                Toast.makeText(getActivity(), "已注销", Toast.LENGTH_SHORT).show();

                ReadFile.deleteFile("userdate");
                AppUtils.setLocalCookie(getActivity(), "");
                MyApplication.getInstance().isLogin = false;
                AppUtils.setLoginStatus(getActivity(), false);
                changeLoginState();

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.mystyle); // 添加动画
        // WindowManager and Display are cached in fields after the first time the dialog is shown.
        if (windowManager == null) {
            windowManager = getActivity().getWindowManager();
        }
        if (display == null) {
            display = windowManager.getDefaultDisplay();
        }
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = display.getWidth(); // 宽度设置为屏幕宽度
        window.setAttributes(p);
    }

    private void closeWifi() {
        // Asks for confirmation before the device is shut down; only the positive button reaches
        // closeWifiAsyn.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_all);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
        TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
        titleText.setText("关闭设备提示");
        messageText.setText("确认要关闭WiFi吗？");
        Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
        Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
        cancelBtn.setText("取消");
        positiveBtn.setText("确定");
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        positiveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                closeWifiAsyn();
            }
        });
    }

    private void closeWifiAsyn() {
        // Sends the shutdown command on a fresh socket to gatewayIp, waits 100 ms and reads
        // whatever bytes have arrived. INT_CLOSE_WIFI_DEVICE is posted only when that reply starts
        // with the acknowledgement prefix. No reply within the wait, a different reply, or an
        // IOException posts nothing, and the screen stays unchanged.
        RequestExecutor.doAsync(new Runnable() {

            @Override
            public void run() {
                // A null gatewayIp means no device is known, so no connection is attempted.
                if (MyApplication.getInstance().gatewayIp != null) {
                    Socket mmSocket = null;
                    try {
                        mmSocket = new Socket(MyApplication.getInstance().gatewayIp,
                                MyApplication.getInstance().tcpPort);
                        InputStream mmInStream = mmSocket.getInputStream();
                        OutputStream mmOutStream = mmSocket.getOutputStream();
                        if (mmOutStream != null) {
                            mmOutStream.write(ByteUtils.hexStringToBytes("4141414109000000"));
                        }
                        if (mmInStream != null) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // available() counts only bytes already received, so the buffer holds
                            // exactly what arrived during the sleep.
                            if (mmInStream.available() > 0) {
                                byte[] buffer = new byte[mmInStream.available()];
                                mmInStream.read(buffer);
                                String data = ByteUtils.Bytes2HexString(buffer);
                                int in = data.indexOf("4141414109010000");
                                if (in == 0) {
                                    Message msg = new Message();
                                    msg.what = INT_CLOSE_WIFI_DEVICE;
                                    msg.obj = true;
                                    handler.sendMessage(msg);
                                }

                            }
                        }
                    } catch (IOException e) {
                    } finally {
                        if (mmSocket != null) {
                            try {
                                if (mmInStream != null) {
                                    mmInStream.close();
                                }
                                if (mmOutStream != null) {
                                    mmOutStream.close();
                                }
                                if (mmSocket != null) {
                                    mmSocket.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    // 接受点击后的信息
    @Override
    public void onClick(View v, String intent) {
        // The adapter passes the item's stored action string. The first two menu entries open
        // without a login check. Every other action opens only when logged in; otherwise the login
        // screen opens in its place. Each case plays the same slide animation.
        Intent in = new Intent(intent);
        switch (intent) {
            case "net.taltania.imifi.activity.MyDeviceActivity":
                startActivity(in);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case "net.taltania.imifi.activity.RechargeFrameActivity":
                startActivity(in);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            default:
                if (MyApplication.getInstance().isLogin) {
                    startActivity(in);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    Intent in1 = new Intent("net.taltania.imifi.activity.PhoneLoginActivity");
                    startActivity(in1);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                break;
        }
    }

    @Override
    public void obainItemHeight(int height) {
        // Pads the grid above and below by the item height and sets a negative vertical spacing
        // that pulls the rows together. For example, a height of 20 gives padding 20 and spacing
        // -28.
        if (index_menu != null) {
            index_menu.setPadding(0, height, 0, height);
            index_menu.setVerticalSpacing(-height - 8);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onActivityCreated, so connectivity broadcasts
        // stop reaching initWifi once the fragment is destroyed.
        getActivity().unregisterReceiver(wifiReceiver);
        isRun = true;
    }

    /**
     * Background poller for one device session. It opens or reuses the shared socket, sends the
     * status command, then reads replies until the stream ends or an exception is thrown, with
     * each reply choosing the next command.
     */
    class DeviceRunnable extends Thread {

        /**
         * Writes one hex command and records it in send so the read loop knows which reply to
         * expect. It then pauses 100 ms before the caller resumes reading.
         */
        public void sendCommend(String sendComm) throws IOException,
                InterruptedException {
            mmOutStream.write(ByteUtils.hexStringToBytes(sendComm));
            mmOutStream.flush();
            send = sendComm;
            Thread.sleep(100);
        }

        @Override
        public void run() {
            // Copies portIp once, so a later initWifi that changes the field does not alter the
            // host this run records as the gateway.
            String portId = portIp;
            int len = -1;
            byte[] b = new byte[1024];
            try {
                // Fields left non-null are reused; otherwise a new socket is opened to the gateway
                // on tcpPort.
                mmSocket = mmSocket == null ? new Socket(
                        portId, MyApplication.getInstance().tcpPort) : mmSocket;
                mmInStream = mmInStream == null ? mmSocket
                        .getInputStream() : mmInStream;
                mmOutStream = mmOutStream == null ? mmSocket
                        .getOutputStream() : mmOutStream;
                // 发送的是判断是否连接网关
                sendCommend("4141414103000000");
                // read blocks until bytes arrive. Each chunk of up to 1024 bytes is copied into an
                // exact-size array before hex conversion, so a single read is treated as a single
                // reply.
                while ((len = mmInStream.read(b)) != -1) {
                    byte[] buffer = new byte[len];
                    for (int i = 0; i < len; i++) {
                        buffer[i] = b[i];
                    }
                    final String data = ByteUtils.Bytes2HexString(buffer);
                    System.out.println("data:" + data);
                    if (send == null) {
                        continue;
                    }
                    // Dispatching on the last command sent forms the chain status, name, serial,
                    // clients, speed limit, with each case parsing its reply and sending the next
                    // command. No command follows the speed-limit reply, so after that the loop
                    // only waits for more data or for the stream to end.
                    switch (send) {
                        case "4141414103000000": {
                            Log.i("FirstPageFragment_1", "read001");
                            // Any of these four status-reply prefixes confirms a device. The
                            // gateway is then recorded, getDevice is set and the name request is
                            // sent.
                            if (data.indexOf("414141410301000102") == 0 || data.indexOf("414141410301000101") == 0 || data.indexOf("414141410301000100") == 0 || data.indexOf("414141410301000103") == 0) {
                                // 表示连接爱米菲设备
                                MyApplication.getInstance().gatewayIp = portId;
                                MyApplication.getDevice = true;
                                Message message = new Message();
                                message.what = INT_CONNECTED_WIFI;
                                handler.sendMessage(message);
                                Log.i("FirstPageFragment_1", "is conn");
                                sendCommend("414141410B000000"); // 信息发送成功，异步接受数据
                            } else {
                                // Any other reply clears the app-wide device values and posts
                                // NO_WIFI_CONNECTED. The continue sends nothing further, so the
                                // loop keeps waiting on the same connection.
                                Log.i("FirstPageFragment_1", "not is conn");
                                MyApplication.getInstance().gatewayIp= null;
                                MyApplication.getInstance().wifiSSID = null;
                                MyApplication.getInstance().wifiPerson =0;
                                Message message = new Message();
                                message.what = NO_WIFI_CONNECTED;
                                handler.sendMessage(message);
                                continue;
                            }
                            break;
                        }
                        case "414141410B000000": {
                            // 接受SSID数据
                            Log.i("FirstPageFragment_1", "read002+++SSID");
                            resoveWIFI(data);
                            sendCommend("4141414113000000");
                            break;
                        }
                        case "4141414113000000": {
                            // 返回的是SN
                            Log.i("FirstPageFragment_1", "read002+++SN");
                            resoveSN(data);
                            sendCommend("4141414106000000");
                            break;
                        }
                        case "4141414106000000": {
                            // 接受的具体用户
                            Log.i("FirstPageFragment_1", "read003+++COUNT");
                            resolvePerson(data);
                            sendCommend("414141410A000000");
                            break;
                        }
                        case "414141410A000000": {
                            // 接受限速
                            resoveSpeed(data);
                            break;
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                // A timeout clears the same app-wide device values as a non-device reply does, but
                // posts no message.
                MyApplication.getInstance().gatewayIp= null;
                MyApplication.getInstance().wifiSSID = null;
                MyApplication.getInstance().wifiPerson =0;
                MyApplication.getDevice = false;
            } catch (Exception e) {
                // Any other failure, including parse exceptions thrown by the resolve methods,
                // ends the run after logging.
                Log.i("FirstPageFragment_1", "Exception++++" + e.getMessage());
                e.printStackTrace();
            } finally {
                // Closing and nulling the shared fields lets the next DeviceRunnable open a new
                // connection instead of reusing a closed one.
                if (mmSocket != null) {
                    Log.i("FirstPageFragment_1", "finally is run");
                    try {
                        mmInStream.close();
                        mmSocket.close();
                        mmInStream = null;
                        mmOutStream = null;
                        mmSocket = null;
                        Log.i("FirstPageFragment_1", "socket is close");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Queries the operator over the gateway's AT port on its own socket. It waits 80 ms and reads
     * only the bytes already available, so a slower or empty reply posts nothing.
     */
    public class GetCopsThead implements Runnable {
        private boolean isGetCOPS = false;

        public void run() {
            System.out.println("查询当前设备的COPS");
            String portId = MyApplication.getInstance().gatewayIp;
            Socket socket;
            try {
                socket = new Socket(portId, MyApplication.getInstance().atPort);
                InputStream mmInStream = socket.getInputStream();
                OutputStream mmOutStream = socket.getOutputStream();
                String command = "AT+COPS?\r\n";
                mmOutStream.write(command.getBytes());
                mmOutStream.flush();
                if (mmInStream != null) {
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    byte[] buffer = new byte[mmInStream.available()];
                    mmInStream.read(buffer);
                    String ss = new String(buffer);
                    if (ss.contains("COPS")) {
                        String temp = "+COPS: ";
                        // The operator code is the text between the first ,", and the following ",
                        // that come after the +COPS: marker. For 0,2,"12345",7 the value of aa is
                        // 3, bb is 10, and the code is 12345.
                        ss = ss.substring(ss.indexOf(temp) + temp.length());
                        int aa = ss.indexOf(",\"");
                        int bb = ss.indexOf("\",");
                        if (aa > 0 && bb > 0) {
                            String cops = ss.substring(aa + 2, bb);
                            System.out.println("cops:" + cops);
                            Message message = new Message();
                            message.what = COPS;
                            message.obj = cops;
                            handler.sendMessage(message);

                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Re-runs initWifi on each connectivity broadcast. CONNECTIVITY_ACTION is the same action
     * string as the filter registered in onActivityCreated.
     */
    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                initWifi();
            }
        }


    }

    /**
     * Posts authorize_id to the user-status endpoint through the application's request queue. A
     * Cookie field in the reply replaces the stored cookie, and a code of 200 turns the response
     * object into UserData for setData. JSON errors and network errors are ignored, leaving the
     * display as it was.
     */
    private void statusJSONByVolley() {
        Map<String, String> form = new HashMap<String, String>();
        form.put("authorize_id", MyApplication.getInstance().getAuthorize_id());
        VolleyUtil m = new VolleyUtil(
                "https://service.example/app/getuserstatus",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        System.out.println("response=" + response);

                        if (response != null && response.has("code")) {
                            try {
                                if (response.has("Cookie")) {
                                    AppUtils.setLocalCookie(getActivity(), response.getString("Cookie"));
                                }
                                if (response.getInt("code") == 200) {
                                    JSONObject object = response
                                            .getJSONObject("response");
                                    if (object != null) {
                                        UserData user = JsonUtil
                                                .createJsonBean(
                                                        object.toString(),
                                                        UserData.class);
                                        if (user != null) {
                                            setData(user);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
            }
        }, form, 1);

        // The stored cookie is attached while the activity is not finishing and the cookie is
        // non-empty.
        if (!getActivity().isFinishing()) {
            String localCookieStr = AppUtils.getLocalCookie(getActivity());
            if (!localCookieStr.equals("")) {
                m.setSendCookie(localCookieStr);
            }
            System.out.println("localCookieStr-->" + localCookieStr);
        }
        MyApplication.getInstance().getRequestQueue().add(m);
    }
}
