package net.taltania.imifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import net.taltania.imifi.activity.FluxSettingActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.MyDeviceActivity;
import net.taltania.imifi.fragment.FirstPageFragment_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.router.Router;

/** The home tab finds the router on the phone's Wi-Fi, shows it, warns of a speed limit and switches it off. */
@RunWith(RobolectricTestRunner.class)
public class RouterHomeTabTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen that the last tap asks for, by the intent's action as Android resolves it. */
    private static String asked(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.name;
    }

    @Test
    public void homeTabShowsRouterAndMenuOpensScreensByAction() {
        // a name of 16 to 31 bytes: its length byte (0x1N) must not be read as the password's tag
        Router.setSsid("iMiFi-Home-2.4GHz");
        MainActivity main = AppRunner.toMain();
        int online = Router.clients().size() - Router.blocked().size();
        assertTrue(AppRunner.waitFor(() -> text(main, R.id.wifi_SSID).equals(Router.ssid())
                && text(main, R.id.wifi_person).equals(online + "人连接"), 10000));
        assertEquals(Router.sn() + " ", text(main, R.id.wifi_sn));
        assertTrue(main.findViewById(R.id.close_wifi).isEnabled());

        // logged out: the device and recharge screens open, the others ask for a login first
        AppRunner.tapMenu(main, "卡盒管理");
        assertEquals("net.taltania.imifi.activity.PhoneLoginActivity", asked(main));
        AppRunner.tapMenu(main, "充值");
        assertEquals("net.taltania.imifi.activity.RechargeFrameActivity", asked(main));

        AppRunner.account("13900013001", "pass13001");
        AppRunner.login(main, "13900013001", "pass13001");
        for (String[] item : new String[][] { { "流量套餐", "PackageFlowActivity" }, { "卡盒管理", "MyRegionActivity" },
                { "去哪预订", "ScheduleActivity" }, { "更多", "MoreImifiActivity" } }) {
            AppRunner.tapMenu(main, item[0]);
            assertEquals("net.taltania.imifi.activity." + item[1], asked(main));
        }
        AppRunner.tapMenu(main, "设备管理");
        Activity device = AppRunner.follow(main);
        assertEquals(MyDeviceActivity.class, device.getClass());
        assertTrue(AppRunner.waitFor(() -> text(device, R.id.imifi_wifi_name_text).equals(Router.ssid())
                && text(device, R.id.imifi_device_single1_name).equals("CSL"), 15000));

        // closing the app leaves no home tab listening for network changes
        device.finish();
        main.finish();
        AppRunner.settle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver.getClass().getName().equals(FirstPageFragment_1.class.getName() + "$WifiReceiver")));
    }

    @Test
    public void speedLimitWarningLeadsToFluxSetting() {
        Router.setSpeedLimit(256);
        try {
            MainActivity main = AppRunner.toMain();
            assertTrue(AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_all_title) != null
                    && "爱米菲限速提示".contentEquals(((TextView) ShadowDialog.getLatestDialog()
                            .findViewById(R.id.dialog_all_title)).getText()), 10000));
            TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_all_message);
            assertTrue(message.getText().toString().contains("当前限速值为256KB/s"));
            AppRunner.tapDialog("确定");
            Activity flux = AppRunner.follow(main);
            assertEquals(FluxSettingActivity.class, flux.getClass());
            assertEquals(Router.operator(), flux.getIntent().getStringExtra("COPS"));
            // the price of 100 MB more for the router's operator (454: Hong Kong)
            RadioButton buy = (RadioButton) flux.findViewById(R.id.imifi_flux_setting_append_group1);
            assertTrue(AppRunner.waitFor(() -> buy.getText().toString().equals("立即追加100M高速流量（10RMB）"), 10000));
        } finally {
            Router.setSpeedLimit(0);
        }
    }

    @Test
    public void switchOffPowersTheRouterOff() {
        MainActivity main = AppRunner.toMain();
        Button close = (Button) main.findViewById(R.id.close_wifi);
        assertTrue(AppRunner.waitFor(() -> text(main, R.id.wifi_SSID).equals(Router.ssid()), 10000));
        try {
            AppRunner.tap(main, "关闭");
            AppRunner.tapDialog("确定");
            assertTrue(AppRunner.waitFor(() -> !Router.poweredOn()
                    && text(main, R.id.wifi_SSID).equals("未连接爱米菲") && !close.isEnabled(), 10000));
        } finally {
            Router.powerOn();
        }
    }
}
