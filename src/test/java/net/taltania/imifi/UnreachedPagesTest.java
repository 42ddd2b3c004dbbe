package net.taltania.imifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.PaySelectedActivity;
import net.taltania.imifi.activity.PhoneLoginActivity;
import net.taltania.imifi.activity.SelectCountryActivity;
import net.taltania.imifi.activity.ServiceOrderDetailActivity;
import net.taltania.imifi.fragment.ChargeFragment;
import net.taltania.imifi.fragment.FirstPageFragment;
import net.taltania.imifi.fragment.ScheduleFragment;
import net.taltania.imifi.fragment.SettingsFragment;
import net.taltania.imifi.view.MyViewFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Pages that nothing in the app creates do their jobs in a host that creates them. */
@RunWith(RobolectricTestRunner.class)
public class UnreachedPagesTest {
    private static final String PWD = "abc123";

    /** A plain support FragmentActivity with the page added to it. */
    private static FragmentActivity host(Fragment page) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        AppRunner.idleFor(100);
        return host;
    }

    private static void loggedIn(String phone) {
        AppRunner.account(phone, PWD);
        MainActivity main = AppRunner.toMain();
        AppRunner.login(main, phone, PWD);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** SettingsFragment: the hotline dialog calls the number it shows; the update check installs the newer version. */
    @Test
    public void settingsHotlineAndUpdate() {
        AppRunner.prepare();
        FragmentActivity host = host(new SettingsFragment());
        AppRunner.tap(host, "客服热线");
        Dialog call = ShadowDialog.getLatestDialog();
        assertEquals("010-55550100", text(call, R.id.textview_dialog_notitle__title));
        call.findViewById(R.id.button_dialog_notitle__confirm).performClick();
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:010-55550100", dial.getDataString());

        AppRunner.tap(host, "检查更新");
        assertTrue(AppRunner.runUntil(() -> ShadowDialog.getLatestDialog() != call, 10000));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("版本更新", text(offer, R.id.textview_dialog_notitle__title));
        assertTrue(text(offer, R.id.textview_dialog_notitle__msg).contains("发现最新版本为：1.1.0"));
        offer.findViewById(R.id.button_dialog_notitle__confirm).performClick();
        assertEquals("下载最新版本", text(ShadowDialog.getLatestDialog(), R.id.textview_dialog_download_title));
        Intent[] install = new Intent[1];
        assertTrue(AppRunner.runUntil(() -> (install[0] = shadowOf(host).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertTrue(install[0].getDataString().endsWith("imifi1.1.0.apk"));
        AppRunner.assertNoCleartext();
    }

    /** ChargeFragment: the recharge list fills from the web service, the balance shows, and the chosen amount goes to payment. */
    @Test
    public void chargeListBalanceAndPay() {
        loggedIn("13900140201");
        FragmentActivity host = host(new ChargeFragment());
        ListView list = (ListView) host.findViewById(R.id.imifi_recharge_list_view);
        assertTrue(AppRunner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4
                && ((TextView) host.findViewById(R.id.imifi_current_money)).getText().toString().endsWith("元RMB")
                && !((TextView) host.findViewById(R.id.imifi_current_money)).getText().toString().contains("--"), 10000));
        AppRunner.idleFor(100);
        AppRunner.tap(host, "充值100元");
        AppRunner.tap(host, "立即充值");
        Intent pay = shadowOf(host).getNextStartedActivity();
        assertEquals(PaySelectedActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("100", pay.getStringExtra("money"));
        assertEquals(2, pay.getIntExtra("id", 0));
    }

    /** ScheduleFragment: region from the country picker (handed on by the host), two days, then the booking. */
    @Test
    public void scheduleBookingForm() {
        loggedIn("13900140301");
        ScheduleFragment page = new ScheduleFragment();
        FragmentActivity host = host(page);
        AppRunner.tap(host, "请选择地区");
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(100, pick.requestCode);
        shadowOf(host).clearNextStartedActivities();
        SelectCountryActivity picker = (SelectCountryActivity) AppRunner.start(pick.intent);
        assertTrue(AppRunner.runUntil(() -> AppRunner.describe(picker).contains("日本"), 10000));
        AppRunner.tap(picker, "日本");
        AppRunner.tap(picker, "确定");
        Intent chosen = shadowOf(picker).getResultIntent();
        page.setLocationData(chosen.getStringExtra("id"), chosen.getStringExtra("name"), chosen.getStringExtra("price"));

        ViewGroup days = (ViewGroup) host.findViewById(R.id.schedule_date_list);
        days.getChildAt(0).findViewById(R.id.schedule_date_btn).performClick();
        AppRunner.idleFor(100);
        days.getChildAt(1).findViewById(R.id.schedule_date_btn).performClick();
        AppRunner.idleFor(100);
        assertEquals("实际付款￥60.00元", ((TextView) host.findViewById(R.id.mifi_schedule_city_all_sumprice)).getText());
        AppRunner.tap(host, "提交预订");
        Intent[] detail = new Intent[1];
        assertTrue(AppRunner.runUntil(() -> (detail[0] = shadowOf(host).getNextStartedActivity()) != null, 10000));
        assertEquals(ServiceOrderDetailActivity.class.getName(), detail[0].getComponent().getClassName());
        assertTrue(detail[0].getStringExtra("str"), detail[0].getStringExtra("str").startsWith("日本 2天"));
    }

    /** FirstPageFragment: the banners load into the carousel and the function list opens its screens (login first). */
    @Test
    public void firstPageBannersAndList() {
        AppRunner.prepare();
        FragmentActivity host = host(new FirstPageFragment());
        MyViewFlow banners = (MyViewFlow) host.findViewById(R.id.viewflow);
        assertTrue(AppRunner.runUntil(() -> banners.getAdapter() != null && banners.getChildCount() > 0, 10000));
        // two banners: both counted, scrolling on and the indicator shown
        assertEquals(2, banners.getViewsCount());
        assertEquals(View.VISIBLE, host.findViewById(R.id.viewflowindic).getVisibility());
        ListView list = (ListView) host.findViewById(R.id.listview_info);
        assertEquals(1 + 9, list.getAdapter().getCount());
        AppRunner.tap(host, "我的账户");
        assertEquals(PhoneLoginActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
