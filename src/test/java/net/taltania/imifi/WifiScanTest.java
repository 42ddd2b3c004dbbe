package net.taltania.imifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.WiFiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.router.Router;

/** The Wi-Fi screen lists what the phone's scan finds and joins the network the user taps. */
@RunWith(RobolectricTestRunner.class)
public class WifiScanTest {

    private static ScanResult network(String ssid, String capabilities) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = "02:00:00:00:00:" + Integer.toHexString(ssid.length() + 16);
        r.capabilities = capabilities;
        return r;
    }

    /** The networks Android has been asked to join, with the one it enabled last. */
    private static WifiConfiguration joined(WifiManager wifi, String ssid) {
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (c.SSID.equals("\"" + ssid + "\"")) {
                assertEquals(c.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
                return c;
            }
        }
        return null;
    }

    @Test
    public void scanListsNetworksAndJoinsTheTappedOne() {
        MainActivity main = AppRunner.toMain();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(network(Router.ssid(), "[WPA2-PSK-CCMP][ESS]"),
                network("Office-5G", "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]"), network("Cafe-Free", "[ESS]"),
                network("Old-WEP", "[WEP][ESS]")));
        AppRunner.account("13900018001", "pass18001");
        AppRunner.login(main, "13900018001", "pass18001");
        AppRunner.tap(main, "我的");
        AppRunner.tap(main, "VIP特权");
        Activity vip = AppRunner.follow(main);
        AppRunner.tap(vip, "WiFi设置");
        Activity screen = AppRunner.follow(vip);
        assertEquals(WiFiActivity.class, screen.getClass());
        ListView list = (ListView) screen.findViewById(R.id.imifi_wifi_list_view);
        assertTrue(AppRunner.waitFor(() -> list.getChildCount() == 4, 5000));
        String shown = AppRunner.describe(screen);
        assertTrue(shown, shown.contains("TextView: Cafe-Free") && shown.contains("TextView: 无密码保护"));

        // the network the phone is on takes no tap, even after the screen's next scans (every 2 s)
        AppRunner.runUntil(() -> false, 2500);
        int dialogs = ShadowDialog.getShownDialogs().size();
        AppRunner.tap(screen, Router.ssid());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // a protected network asks for its password, 8 characters at least
        AppRunner.tap(screen, "Office-5G");
        EditText pwd = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_message);
        pwd.setText("short");
        AppRunner.tapDialog("连接");
        assertEquals("请输入8位及以上密码", ShadowToast.getTextOfLatestToast());
        AppRunner.tap(screen, "Office-5G");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_message)).setText("office-pass");
        AppRunner.tapDialog("连接");
        assertEquals("\"office-pass\"", joined(wifi, "Office-5G").preSharedKey);
        // a WEP key may be shorter: 5 characters join
        AppRunner.tap(screen, "Old-WEP");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_message)).setText("abcde");
        AppRunner.tapDialog("连接");
        assertEquals("\"abcde\"", joined(wifi, "Old-WEP").wepKeys[0]);

        // an open one is joined at once
        AppRunner.tap(screen, "Cafe-Free");
        assertTrue(joined(wifi, "Cafe-Free").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }
}
