package net.taltania.imifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import net.taltania.imifi.activity.FluxSettingActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.web.WebService;

/** The data-speed setting, reached from the "mine" tab, against the web service and the router's AT port. */
@RunWith(RobolectricTestRunner.class)
public class DataSpeedSettingTest {

    /** The start, logged in as a new account, on the "mine" tab once the home tab has found the router. */
    private static MainActivity mine(String phone) {
        MainActivity main = AppRunner.toMain();
        AppRunner.account(phone, "pass" + phone.substring(7));
        AppRunner.login(main, phone, "pass" + phone.substring(7));
        assertTrue(AppRunner.waitFor(() -> MyApplication.getDevice, 10000));
        AppRunner.tap(main, "我的");
        return main;
    }

    /** The setting screen; it shows the price of 100 MB more for the router's operator. */
    private static Activity open(MainActivity main) {
        AppRunner.tap(main, "爱米菲流量设置");
        Activity flux = AppRunner.follow(main);
        assertEquals(FluxSettingActivity.class, flux.getClass());
        // the operator (45400, Hong Kong) comes from the router's AT port, the price from the web service
        RadioButton buy = (RadioButton) flux.findViewById(R.id.imifi_flux_setting_append_group1);
        assertTrue(AppRunner.waitFor(() -> buy.getText().toString().equals("立即追加100M高速流量（10RMB）"), 10000));
        return flux;
    }

    @Test
    public void autoTopUpOverThisWeek() {
        MainActivity main = mine("13900019001");
        Activity flux = open(main);
        AppRunner.tap(flux, "按时段自动追加高速流量");
        AppRunner.tap(flux, "本周");
        AppRunner.tap(flux, "确定");
        assertTrue(AppRunner.waitFor(flux::isFinishing, 10000));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        Calendar sunday = Calendar.getInstance(Locale.CHINA);
        sunday.setFirstDayOfWeek(Calendar.SUNDAY);
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        sunday.set(Calendar.HOUR_OF_DAY, 0);
        sunday.set(Calendar.MINUTE, 0);
        sunday.set(Calendar.SECOND, 0);
        sunday.set(Calendar.MILLISECOND, 0);
        String[] range = WebService.speed("13900019001").substring("auto:".length()).split("-");
        assertEquals(sunday.getTimeInMillis(), Long.parseLong(range[0]));
        assertEquals(6, (Long.parseLong(range[1]) - sunday.getTimeInMillis()) / (24 * 3600 * 1000L));

        Activity again = open(main);
        AppRunner.tap(again, "限速使用");
        AppRunner.tap(again, "确定");
        assertTrue(AppRunner.waitFor(again::isFinishing, 10000));
        assertEquals("limit", WebService.speed("13900019001"));
    }

    @Test
    public void buyNowWithShortBalanceLeadsToPayment() {
        Activity flux = open(mine("13900019002"));
        AppRunner.tap(flux, "立即追加100M高速流量（10RMB）");
        AppRunner.tap(flux, "确定");
        assertTrue(AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_all_title) != null
                && "第三方支付提醒".contentEquals(((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(R.id.dialog_all_title)).getText()), 10000));
        AppRunner.tapDialog("确定");
        Activity pay = AppRunner.follow(flux);
        assertEquals(PaymentActivity.class, pay.getClass());
        assertEquals(10.0, pay.getIntent().getDoubleExtra("price", 0), 0.001);
        assertEquals("limit", WebService.speed("13900019002"));
    }
}
