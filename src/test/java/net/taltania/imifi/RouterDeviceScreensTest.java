package net.taltania.imifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import net.taltania.imifi.activity.ClientListActivity_1;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.ModifyWiFiPwdActivity;
import net.taltania.imifi.activity.MyDeviceActivity;
import net.taltania.imifi.activity.UpdateDeviceActivity;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.GlobalPar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.router.Router;
import stubs.web.WebService;

/** The device screen and the screens it opens, against the router stand-in. */
@RunWith(ApacheHttpRunner.class)
public class RouterDeviceScreensTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The device screen from the home menu, once it has read the router (its last reply: the operator's name). */
    private static Activity device(MainActivity main) {
        AppRunner.tapMenu(main, "设备管理");
        Activity device = AppRunner.follow(main);
        assertEquals(MyDeviceActivity.class, device.getClass());
        assertTrue(AppRunner.describe(device), AppRunner.waitFor(() -> text(device, R.id.imifi_device_single1_name).equals("CSL")
                && !text(device, R.id.imifi_wifi_pwd_text).isEmpty() && !text(device, R.id.imifi_wifi_hide_text).isEmpty()
                && !text(device, R.id.imifi_device_single2_name).isEmpty(), 15000));
        return device;
    }

    private static void back(Activity a) {
        a.findViewById(R.id.imifi_back_btn).performClick();
        AppRunner.settle();
    }

    /** Binds the router to the logged-in account, as the bind screen does. */
    private static void bind(String sn) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.service.example/app/updateuserbindseq?authorize_id="
                + MyApplication.getInstance().getAuthorize_id() + "&seq=" + sn).openConnection();
        assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("绑定成功"));
    }

    @Test
    public void deviceScreenShowsRouterHidesShowsSsidAndRestarts() throws Exception {
        String sn = Router.sn();
        Router.setSn("MF1608014001");
        try {
            MainActivity main = AppRunner.toMain();
            AppRunner.account("13900014001", "pass14001");
            AppRunner.login(main, "13900014001", "pass14001");
            bind(Router.sn());
            WebService.recordUse(Router.sn(), Router.operator(), 5L * 1024 * 1024);
            Activity device = device(main);
            assertTrue(AppRunner.waitFor(() -> text(device, R.id.imifi_flux_today_text).equals("5MB"), 10000));
            assertEquals("WCDMA 模式", text(device, R.id.imifi_device_single2_name));
            assertEquals("" + Router.signal(), text(device, R.id.imifi_wifi_singlenumber_text));
            assertEquals(Router.imsi().substring(4), text(device, R.id.imifi_wifi_devicenumber_text_1));
            assertEquals(Router.sn(), text(device, R.id.imifi_wifi_devicenumber_text));
            assertEquals(Router.firmwareVersion(), text(device, R.id.imifi_device_code_text));
            assertEquals(ByteUtils.bytes2kb(Router.upBytes() + Router.downBytes()), text(device, R.id.imifi_flux_current_text));
            assertEquals((Router.clients().size() - Router.blocked().size()) + "  人", text(device, R.id.imifi_person_online_text));
            assertEquals(Router.ssid(), text(device, R.id.imifi_wifi_name_text));
            assertEquals(Router.password(), text(device, R.id.imifi_wifi_pwd_text));
            assertEquals("否", text(device, R.id.imifi_wifi_hide_text));

            AppRunner.tap(device, "隐藏WiFi：");
            AppRunner.tapDialog("确定");
            assertTrue(AppRunner.waitFor(Router::hidden, 5000));
            // the screen goes on reading the router after the operator's name came
            assertTrue(AppRunner.waitFor(() -> text(device, R.id.imifi_wifi_hide_text).equals("是"), 10000));
            back(device);
            Activity again = device(main);
            assertEquals("是", text(again, R.id.imifi_wifi_hide_text));
            AppRunner.tap(again, "隐藏WiFi：");
            AppRunner.tapDialog("确定");
            assertTrue(AppRunner.waitFor(() -> !Router.hidden(), 5000));

            int restarts = Router.restarts();
            AppRunner.tap(again, "重启设备");
            AppRunner.tapDialog("确定");
            assertTrue(AppRunner.waitFor(() -> Router.restarts() == restarts + 1, 5000));
        } finally {
            Router.setSn(sn);
        }
    }

    @Test
    public void wifiPasswordChangesOnTheRouter() {
        MainActivity main = AppRunner.toMain();
        Activity device = device(main);
        String old = Router.password();
        String pwd = old.equals("qwer5678") ? "asdf5678" : "qwer5678";
        AppRunner.tap(device, "修改 >");
        Activity edit = AppRunner.follow(device);
        assertEquals(ModifyWiFiPwdActivity.class, edit.getClass());
        EditText field = (EditText) edit.findViewById(R.id.imifi_info_save_edit);
        assertEquals(old, field.getText().toString());
        field.setText(pwd);
        AppRunner.tap(edit, "保存");
        assertTrue(AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        assertEquals(pwd, Router.password());
        AppRunner.tapDialog("我知道了");
        assertTrue(edit.isFinishing());
    }

    @Test
    public void shortOrUnchangedPasswordIsRefused() {
        MainActivity main = AppRunner.toMain();
        Activity device = device(main);
        String old = Router.password();
        AppRunner.tap(device, "修改 >");
        Activity edit = AppRunner.follow(device);
        EditText field = (EditText) edit.findViewById(R.id.imifi_info_save_edit);
        field.setText("abc1234");
        AppRunner.tap(edit, "保存");
        assertEquals("密码长度不能少于8位或是大于32", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        field.setText(old);
        AppRunner.tap(edit, "保存");
        assertEquals("密码没有被修改", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        assertEquals(old, Router.password());
    }

    /** The texts shown on the clients screen's page (0 connected, 1 blocked). */
    private static String page(Activity clients, int position) {
        for (Fragment f : ((FragmentActivity) clients).getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("position") == position && f.getView() != null) {
                return texts(f.getView());
            }
        }
        return "";
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void clientIsBlockedListedAndUnblocked() {
        MainActivity main = AppRunner.toMain();
        Activity device = device(main);
        AppRunner.tap(device, "在线人数：");
        Activity clients = AppRunner.follow(device);
        assertEquals(ClientListActivity_1.class, clients.getClass());
        // the first row: the first client that is not blocked
        String mac = Router.clients().stream().filter(m -> !Router.blocked().contains(m)).findFirst().get();
        assertTrue(AppRunner.waitFor(() -> page(clients, 0).contains(mac), 10000));

        AppRunner.tap(clients, "加入黑名单");
        AppRunner.tapDialog("确定");
        assertTrue(AppRunner.waitFor(() -> Router.blocked().contains(mac) && !page(clients, 0).contains(mac), 10000));

        AppRunner.tap(clients, "黑名单");
        assertTrue(AppRunner.waitFor(() -> page(clients, 1).contains(mac), 10000));
        AppRunner.tap(clients, "解除黑名单");
        AppRunner.tapDialog("确定");
        assertTrue(AppRunner.waitFor(() -> !Router.blocked().contains(mac) && !page(clients, 1).contains(mac), 10000));
        AppRunner.tap(clients, "在线用户");
        assertTrue(AppRunner.waitFor(() -> page(clients, 0).contains(mac), 10000));
    }

    @Test
    @Config(qualifiers = "h800dp") // both firmware rows on the screen
    public void firmwareIsDownloadedPushedToTheRouterAndDeleted() throws Exception {
        File older = new File(GlobalPar.getFileCacheDectory() + "firmware", "iMiFi_V2.0.0.bin");
        older.getParentFile().mkdirs();
        Files.write(older.toPath(), new byte[] {1, 2, 3});
        MainActivity main = AppRunner.toMain();
        Activity device = device(main);
        String current = Router.firmwareVersion();
        AppRunner.tap(device, "固件更新");
        Activity update = AppRunner.follow(device);
        assertEquals(UpdateDeviceActivity.class, update.getClass());
        assertEquals(current, text(update, R.id.imifi_current_device_code));
        assertTrue(AppRunner.waitFor(() -> text(update, R.id.imifi_newest_device_code).equals("V2.1.0"), 10000));
        AppRunner.tap(update, "下载固件");
        assertTrue(AppRunner.waitFor(() -> text(update, R.id.show_update_info).equals("固件下载完成。"), 10000));
        File file = new File(GlobalPar.getFileCacheDectory() + "firmware", "iMiFi_V2.1.0.bin");
        assertTrue(file.isFile());
        // the second row ticked, the older file deleted: the remaining row's box can be ticked
        ListView listed = (ListView) update.findViewById(R.id.lv_device_code);
        assertTrue(AppRunner.waitFor(() -> listed.getChildCount() == 2, 5000));
        CheckBox second = (CheckBox) listed.getChildAt(1).findViewById(R.id.check_update);
        if (!second.isChecked()) {
            second.performClick();
        }
        int row = texts(listed.getChildAt(0)).contains(older.getName()) ? 0 : 1;
        listed.getOnItemLongClickListener().onItemLongClick(listed, listed.getChildAt(row), row, 0);
        AppRunner.tapDialog("删除");
        assertFalse(older.exists());
        assertTrue(AppRunner.waitFor(() -> listed.getChildCount() == 1, 5000));
        listed.getChildAt(0).findViewById(R.id.check_update).performClick();
        back(update);

        // the screen lists the files on the phone; the ticked one goes to the router
        AppRunner.tap(device, "固件更新");
        Activity again = AppRunner.follow(device);
        ListView files = (ListView) again.findViewById(R.id.lv_device_code);
        assertTrue(AppRunner.waitFor(() -> files.getChildCount() == 1, 5000));
        assertTrue(texts(files).contains("固件名称：iMiFi_V2.1.0.bin"));
        files.getChildAt(0).findViewById(R.id.check_update).performClick();
        AppRunner.tap(again, "更新固件");
        assertTrue(AppRunner.waitFor(() -> text(again, R.id.show_update_info).equals("固件更新成功"), 20000));
        assertTrue(AppRunner.waitFor(() -> "V2.1.0".equals(Router.firmwareVersion()), 5000));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Router.firmwareFile());

        files.getOnItemLongClickListener().onItemLongClick(files, files.getChildAt(0), 0, 0);
        AppRunner.tapDialog("删除");
        assertFalse(file.exists());
        assertTrue(AppRunner.waitFor(() -> files.getChildCount() == 0, 5000));
        AppRunner.assertNoCleartext();
    }
}
