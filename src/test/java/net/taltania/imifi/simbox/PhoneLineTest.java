package net.taltania.imifi.simbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.CallPhoneActivity;
import net.taltania.imifi.activity.PhoneLoadingActivity;
import net.taltania.imifi.service.IMIFIPhoneService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.relay.Relay;

/** A SIM box's phone line, brought up from the SIM-box manager's dial button through the relay. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLineTest {
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        Steps.freshProcess();
        Steps.stickyConnectivity();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.hasExtra("msg") ? "" + intent.getIntExtra("msg", 0) : intent.getStringExtra("info"));
            }
        }, new IntentFilter("com.imifi.cham.demon_1"));
    }

    @After
    public void tearDown() {
        AppRunner.endServices();
    }

    private Activity region;

    /** From the SIM-box manager's dial button to the phone line's login at the relay. */
    private Activity dial(String phone, String box, String number) {
        Steps.bindBox(Steps.user(phone), box);
        region = Steps.fromMenu(phone, "卡盒管理");
        assertTrue(Steps.shows(region, number, 5000));
        AppRunner.tap(region, "拨号");
        Activity loading = AppRunner.follow(region);
        assertTrue(loading instanceof PhoneLoadingActivity);
        assertTrue(AppRunner.runUntil(() -> AppRunner.runService(IMIFIPhoneService.class) != null, 10000));
        return loading;
    }

    @Test
    public void dialBringsUpTheLineThenTheDialer() {
        Activity loading = dial("13970023001", "SB2016000005", "13800138007");
        assertEquals("460001234500007", Relay.getLoginImsi());
        assertEquals("SB2016000005", Relay.getLoginSn());
        // connecting, connected, SIM being assigned, assigned (the network search shows), searching, registered
        assertTrue(AppRunner.runUntil(() -> heard.contains("55"), 15000));
        assertEquals(List.of("50", "51", "52", "53", "54", "55"), heard.subList(0, 6));
        assertEquals(View.VISIBLE, loading.findViewById(R.id.top).getVisibility());
        assertTrue(Relay.isPoweredOn());
        assertTrue(MyApplication.isConnectService);

        Activity call = AppRunner.follow(loading);
        assertTrue(call instanceof CallPhoneActivity);
        assertTrue(loading.isFinishing());
        assertEquals("460001234500007", CallPhoneActivity.imsi);
        // then the modem's signal and operator
        assertTrue(AppRunner.runUntil(() -> heard.contains("csq:24") && heard.contains("cops:46000"), 5000));
        TextView signal = call.findViewById(R.id.singl), operator = call.findViewById(R.id.operator);
        assertTrue(signal.getText() + "|" + operator.getText(), AppRunner.runUntil(() -> "信号强度:24".contentEquals(signal.getText())
                && "中国移动".contentEquals(operator.getText()), 30000));
    }

    @Test
    public void restartStopsTheLine() {
        Activity loading = dial("13970023002", "SB2016000006", "13800138008");
        assertTrue(AppRunner.runUntil(() -> heard.contains("53") && Relay.isPoweredOn(), 15000));
        Steps.press(loading, "取消连接");
        AppRunner.stopServices();
        assertTrue(loading.isFinishing());
        assertFalse(MyApplication.isConnectService);
        assertTrue(MyApplication.getInstance().sim_list.isEmpty());
        assertTrue(AppRunner.runUntil(() -> !Relay.isPoweredOn() && !Relay.isConnected(), 5000));
    }

    @Test
    public void dialAgainWhileTheLineIsUp() {
        Activity loading = dial("13970023003", "SB2016000011", "13800138012");
        assertTrue(AppRunner.runUntil(() -> heard.contains("55"), 15000));
        AppRunner.follow(loading).finish();
        AppRunner.settle();
        assertTrue(Steps.shows(region, "13800138012", 5000));
        // the line is up: go on to the dialer with this SIM
        AppRunner.tap(region, "拨号");
        AppRunner.tapDialog("继续拨号");
        Activity call = AppRunner.follow(region);
        assertTrue(call instanceof CallPhoneActivity);
        assertEquals("460001234500012", CallPhoneActivity.imsi);
        call.finish();
        AppRunner.settle();
        // or stop it
        assertTrue(Steps.shows(region, "13800138012", 5000));
        AppRunner.tap(region, "拨号");
        AppRunner.tapDialog("停止语音服务");
        AppRunner.stopServices();
        assertFalse(MyApplication.isConnectService);
        assertTrue(MyApplication.getInstance().sim_list.isEmpty());
        assertTrue(AppRunner.runUntil(() -> !Relay.isPoweredOn() && !Relay.isConnected(), 5000));
    }
}
