package net.taltania.imifi.simbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.activity.CallPhoneActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.ServiceOrderListActivity;
import net.taltania.imifi.activity.VipFunctionActivity;
import net.taltania.imifi.activity.WiFiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The VIP menu (VipFunctionActivity), from the "我的" tab's "VIP特权". */
@RunWith(RobolectricTestRunner.class)
public class VipMenuTest {
    /** Logged in from the start, to the VIP menu as a user goes. */
    private static Activity vipMenu(String phone) {
        MainActivity main = AppRunner.toMain();
        AppRunner.login(main, phone, Steps.PWD);
        AppRunner.tap(main, "我的");
        AppRunner.tap(main, "VIP特权");
        Activity vip = AppRunner.follow(main);
        assertTrue(vip instanceof VipFunctionActivity);
        return vip;
    }

    @Test
    public void entriesOpenTheirScreens() {
        String phone = "13970022001";
        String auth = Steps.user(phone);
        Steps.bindDevice(auth, "MF1608002201");
        Steps.vip(auth);
        Activity vip = vipMenu(phone);

        AppRunner.tap(vip, "卡盒电话");
        Activity call = AppRunner.follow(vip);
        assertTrue(call instanceof CallPhoneActivity);
        call.finish();
        AppRunner.tap(vip, "高级服务设置");
        Activity service = AppRunner.follow(vip);
        assertTrue(service instanceof ServiceOrderListActivity);
        service.finish();
        AppRunner.tap(vip, "WiFi设置");
        assertTrue(AppRunner.follow(vip) instanceof WiFiActivity);
    }

    @Test
    public void phoneRefusedWithoutBoundDevice() {
        String phone = "13970022002";
        Steps.vip(Steps.user(phone));
        Activity vip = vipMenu(phone);
        AppRunner.tap(vip, "卡盒电话");
        assertEquals("未绑定爱米菲设备", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(vip).getNextStartedActivity());
    }

    @Test
    public void phoneRefusedToNonVip() {
        String phone = "13970022003";
        Steps.bindDevice(Steps.user(phone), "MF1608002203");
        Activity vip = vipMenu(phone);
        AppRunner.tap(vip, "卡盒电话");
        assertEquals("非VIP用户，不能使用该功能", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(vip).getNextStartedActivity());
    }

    @Test
    public void phoneRefusedWhenMicrophoneDenied() {
        String phone = "13970022004";
        String auth = Steps.user(phone);
        Steps.bindDevice(auth, "MF1608002204");
        Steps.vip(auth);
        Activity vip = vipMenu(phone);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AppRunner.tap(vip, "卡盒电话");
        // Android asks the user (its permission screen), who refuses the microphone
        assertEquals(3, shadowOf(vip).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(vip).getNextStartedActivity().getAction());
        vip.onRequestPermissionsResult(3, shadowOf(vip).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(vip).getNextStartedActivity());
    }
}
