package net.taltania.imifi.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.activity.CallPhoneActivity;
import net.taltania.imifi.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: the phone hub (VIP menu → 卡盒电话): call log with keypad, contacts, SMS list. */
@RunWith(RobolectricTestRunner.class)
public class J24PhoneHubTest {

    @Test
    public void hubShowsLogContactsAndSms() {
        Phone.onRouterWifi();
        Phone.vipAccount("13700240001", "pass1234");
        Phone.contact("王小明", "13911112222");
        MainActivity main = AppRunner.toMain();
        Phone.runServices();
        AppRunner.login(main, "13700240001", "pass1234");
        AppRunner.tap(main, "我的");
        AppRunner.tap(main, "VIP特权");
        Activity vip = AppRunner.follow(main);
        AppRunner.tap(vip, "卡盒电话");
        Activity hub = AppRunner.follow(vip);
        assertTrue(hub instanceof CallPhoneActivity);
        System.out.println(AppRunner.describe(hub));
        System.out.println(Phone.texts(Phone.popup()));
        for (String d : "13912345678".split("")) {
            Phone.tapIn(Phone.popup(), d);
        }
        AppRunner.tap(hub, "拨打");
        Activity call = AppRunner.follow(hub);
        System.out.println(AppRunner.describe(call));
        AppRunner.runUntil(() -> stubs.router.Router.callState().equals("active") && Phone.texts(call).toString().contains("正在通话:00:02"), 10000);
        System.out.println(AppRunner.describe(call) + stubs.router.Router.callNumber() + " in " + stubs.router.Router.voiceFramesIn() + " out " + stubs.router.Router.voiceFramesOut());
        AppRunner.tap(call, "挂断");
        AppRunner.runUntil(() -> call.isFinishing(), 5000);
        Activity back = AppRunner.follow(call);
        System.out.println(AppRunner.describe(back));
    }
}
