package net.taltania.imifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltania.imifi.activity.FluxHistoryActivity;
import net.taltania.imifi.activity.FluxHistoryActivity_1;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.MoreImifiActivity;
import net.taltania.imifi.activity.MyBillActivity;
import net.taltania.imifi.activity.PackageFlowActivity;
import net.taltania.imifi.activity.PaymentActivity;
import net.taltania.imifi.activity.SelectFluxResultActivity;
import net.taltania.imifi.activity.SelectSingleDataActivity;
import net.taltania.imifi.view.CalendarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Usage history, bills and data packages, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DataUseBillsTest {
    private static final String PWD = "abc123";
    private static final long MB = 1024L * 1024;
    private MainActivity main;
    private String auth;

    @After
    public void unpaid() {
        com.alipay.sdk.app.PayTask.answerPaid = false;
    }

    /** The me tab's usage history, China and abroad in two tabs, 20 rows a page. */
    @Test
    public void usageHistoryTabsArePaged() {
        String seq = user("13900090301", "I9SN00000301");
        for (int d = 24; d >= 0; d--) { // 25 days in China, the newest last
            stubs.web.WebService.recordUse(seq, "46000", (25 - d) * MB, day(d) + 3600000, day(d) + 7200000);
        }
        for (int d = 2; d >= 0; d--) {
            stubs.web.WebService.recordUse(seq, "44010", MB / 2, day(d) + 3600000, day(d) + 7200000);
        }
        AppRunner.tap(main, "我的");
        AppRunner.tap(main, "历史流量查询");
        Activity history = AppRunner.follow(main);
        assertTrue(history instanceof FluxHistoryActivity_1);
        ListView china = list(history, 0);
        assertTrue(AppRunner.runUntil(() -> rows(china) == 20, 10000));
        assertEquals("[中国, " + date(0) + ", 25.0MB]", row(china, 0));
        assertEquals("[中国, " + date(19) + ", 6.0MB]", row(china, 19));
        china.setSelection(china.getCount() - 1); // to the list's end, where it loads more
        AppRunner.runUntil(() -> false, 200); // lets it lay out the rows there
        AppRunner.tap(history, "查看更多");
        assertTrue(AppRunner.runUntil(() -> rows(china) == 25, 10000));
        assertEquals("[中国, " + date(24) + ", 1.0MB]", row(china, 24));
        stubs.web.WebService.recordUse(seq, "46000", 5 * MB); // more use today: a pull down shows it
        china.setSelection(0);
        AppRunner.runUntil(() -> false, 200);
        pull(china, 400);
        assertTrue(AppRunner.runUntil(() -> rows(china) == 20 && row(china, 0).contains("30.0MB"), 10000));

        AppRunner.tap(history, "国外流量");
        ListView abroad = list(history, 1);
        assertTrue(AppRunner.runUntil(() -> rows(abroad) == 3, 10000));
        assertEquals("[日本, " + date(0) + ", 0.5MB]", row(abroad, 0));
        AppRunner.assertNoCleartext();
    }

    /** Usage by dates: a range picked on the calendars, then each preset; totals and day groups. */
    @Test
    public void usageByDatesGivesTotalsAndDays() {
        String seq = user("13900090311", "I9SN00000311");
        int[] days = {70, 45, 35, 15, 8, 3, 1, 0};
        for (int i = 0; i < days.length; i++) {
            stubs.web.WebService.recordUse(seq, "46000", (i + 1) * MB, begin(days[i]), begin(days[i]) + 60000);
        }
        Activity form = AppRunner.start(new Intent(main, FluxHistoryActivity.class));
        LocalDate today = LocalDate.now();
        pick(form, "开始时间", today.withDayOfMonth(1));
        pick(form, "结束时间", today);
        assertTrue(AppRunner.describe(form).contains(today.withDayOfMonth(1) + "\n"));
        AppRunner.tap(form, "查询");
        result(AppRunner.follow(form), days, today.withDayOfMonth(1), today);

        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate firstOfMonth = today.withDayOfMonth(1);
        LocalDate[][] presets = {{today.minusDays(1), today.minusDays(1)}, {monday, today},
                {monday.minusWeeks(1), monday.minusDays(1)}, {firstOfMonth, today},
                {firstOfMonth.minusMonths(1), firstOfMonth.minusDays(1)}};
        String[] names = {"昨天", "本周", "上周", "本月", "上月"};
        for (int i = 0; i < names.length; i++) {
            AppRunner.tap(form, names[i]);
            result(AppRunner.follow(form), days, presets[i][0], presets[i][1]);
        }
        AppRunner.assertNoCleartext();
    }

    /** Rules of usage by dates: a range without use says so; a start after the end searches nothing. */
    @Test
    public void emptyOrReversedRange() {
        String seq = user("13900090312", "I9SN00000312");
        stubs.web.WebService.recordUse(seq, "46000", MB, begin(0), begin(0) + 60000);
        Activity form = AppRunner.start(new Intent(main, FluxHistoryActivity.class));
        LocalDate today = LocalDate.now();
        pick(form, "开始时间", today.plusDays(1));
        AppRunner.tap(form, "查询"); // start tomorrow, end today
        assertNull(shadowOf(form).getNextStartedActivity());
        pick(form, "结束时间", today.plusDays(2));
        AppRunner.tap(form, "查询");
        Activity result = AppRunner.follow(form);
        assertTrue(AppRunner.runUntil(() -> "该时间段没有流量使用记录".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        assertEquals(0, rows((ListView) result.findViewById(R.id.imifi_select_flux_list_view)));
    }

    /** Bills in three tabs (all, spending, top-ups) through the home menu's "more". */
    @Test
    public void billsInThreeTabs() {
        String seq = user("13900090321", "I9SN00000321");
        recharge(seq, 3); // 200
        for (int d = 21; d >= 0; d--) { // 22 days of use in Japan, 0.30 a MB, each billed
            stubs.web.WebService.recordUse(seq, "44010", 10 * MB, day(d) + 3600000, day(d) + 7200000);
        }
        recharge(seq, 1); // 50, the newest bill
        AppRunner.tapMenu(main, "更多");
        Activity more = AppRunner.follow(main);
        assertTrue(more instanceof MoreImifiActivity);
        AppRunner.tap(more, "我的账单");
        Activity bills = AppRunner.follow(more);
        assertTrue(bills instanceof MyBillActivity);
        ListView all = list(bills, 0);
        assertTrue(AppRunner.runUntil(() -> rows(all) == 20, 10000));
        assertTrue(row(all, 0), row(all, 0).matches("\\[充值50元, .+, \\+￥50.00\\]"));
        assertTrue(row(all, 1), row(all, 1).matches("\\[流量费用, .+, －￥3.00\\]"));
        all.setSelection(all.getCount() - 1);
        AppRunner.runUntil(() -> false, 200); // lets it lay out the rows there
        AppRunner.tap(bills, "查看更多");
        assertTrue(AppRunner.runUntil(() -> rows(all) == 24, 10000));
        assertTrue(row(all, 23), row(all, 23).matches("\\[充值200元, .+, \\+￥200.00\\]"));

        AppRunner.tap(bills, "消费账单");
        ListView spent = list(bills, 1);
        assertTrue(AppRunner.runUntil(() -> rows(spent) == 20, 10000));
        AppRunner.tap(bills, "充值账单");
        ListView topUps = list(bills, 2);
        assertTrue(AppRunner.runUntil(() -> rows(topUps) == 2, 10000));
        assertTrue(row(topUps, 1), row(topUps, 1).matches("\\[充值200元, .+, \\+￥200.00\\]"));
        AppRunner.assertNoCleartext();
    }

    /** Data packages from the home menu: pick one and buy it from the balance. */
    @Test
    public void buyPackageFromBalance() {
        String seq = user("13900090331", "I9SN00000331");
        recharge(seq, 3); // 200
        ListView packs = packages();
        assertEquals("[全球季卡 3GB, 价        格:  ￥199.0, 结束时间:  " + new SimpleDateFormat("yyyy-MM-dd")
                .format(new Date(System.currentTimeMillis() + 90 * 86400000L)) + "]", row(packs, 0));
        Activity screen = (Activity) packs.getContext();
        packs.performItemClick(packs.getChildAt(0), 0, 0);
        assertTrue(AppRunner.describe(screen).contains("￥ 199.0"));
        AppRunner.tap(screen, "立即购买");
        assertTrue(AppRunner.runUntil(() -> "购买成功，全球季卡 3GB已到账".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        JsonObject status = status();
        assertEquals("1.00", status.get("money").getAsString());
        assertEquals("全球季卡 3GB", status.getAsJsonArray("packages_info").get(0).getAsJsonObject().get("type").getAsString());
    }

    /** Rule of data packages: a short balance buys nothing and offers third-party payment; the price goes along. */
    @Test
    public void shortBalanceOffersThirdPartyPayment() {
        String seq = user("13900090332", "I9SN00000332");
        recharge(seq, 3); // 200, short of 599
        ListView packs = packages();
        Activity screen = (Activity) packs.getContext();
        packs.performItemClick(packs.getChildAt(1), 1, 1);
        AppRunner.tap(screen, "立即购买");
        assertTrue(AppRunner.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_all_message) != null, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("余额不足，需支付￥599.00,是否使用第三方支付？",
                ((TextView) dialog.findViewById(R.id.dialog_all_message)).getText().toString());
        assertEquals("200.00", status().get("money").getAsString());
        dialog.findViewById(R.id.dialog_all_positive).performClick();
        Activity pay = AppRunner.follow(screen);
        assertTrue(pay instanceof PaymentActivity);
        assertTrue(AppRunner.describe(pay).contains("￥ 599.0"));
        AppRunner.tap(pay, "确认支付"); // Alipay: the user cancels
        assertTrue(AppRunner.runUntil(() -> "支付失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        assertEquals(0, status().getAsJsonArray("packages_info").size());
        com.alipay.sdk.app.PayTask.answerPaid = true;
        AppRunner.tap(pay, "确认支付");
        assertTrue(AppRunner.runUntil(() -> "支付成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        assertTrue(pay.isFinishing());
    }

    // ---- helpers ----

    /** An account that logs in from the home tab and owns the device seq. */
    private String user(String phone, String seq) {
        AppRunner.account(phone, PWD);
        main = AppRunner.toMain();
        AppRunner.login(main, phone, PWD);
        auth = MyApplication.getInstance().getAuthorize_id();
        String bound = get("https://www.service.example/app/updateuserbindseq?seq=" + seq + "&authorize_id=" + auth);
        assertTrue(bound, bound.contains("绑定成功"));
        return seq;
    }

    /** A top-up of the device's account, paid as the payment provider reports it. */
    private static void recharge(String seq, int id) {
        String info = JsonParser.parseString(get("https://www.pay-host.example/appalisign?id=" + id + "&seq=" + seq))
                .getAsJsonObject().get("response").getAsString();
        Matcher m = Pattern.compile("out_trade_no=\"([^\"]+)\"").matcher(info);
        assertTrue(info, m.find() && stubs.web.WebService.notifyPaid(m.group(1)));
    }

    private JsonObject status() {
        return JsonParser.parseString(get("https://www.service.example/app/getuserstatus?authorize_id=" + auth))
                .getAsJsonObject().getAsJsonObject("response");
    }

    private static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            String s = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            c.disconnect();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PackageFlowActivity from the home menu, its list loaded. */
    private ListView packages() {
        AppRunner.tapMenu(main, "流量套餐");
        Activity screen = AppRunner.follow(main);
        assertTrue(screen instanceof PackageFlowActivity);
        ListView packs = (ListView) screen.findViewById(R.id.lv_packageflow);
        assertTrue(AppRunner.runUntil(() -> packs.getChildCount() == 2, 10000));
        return packs;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The list of the pager's page (the fragment made for that position). */
    private static ListView list(Activity a, int page) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("position") == page) {
                return (ListView) f.getView().findViewById(R.id.imifi_bill_fragment_list_view);
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static int rows(ListView l) {
        ListAdapter a = l.getAdapter();
        return a == null ? 0 : ((HeaderViewListAdapter) a).getWrappedAdapter().getCount();
    }

    /** The texts that row i of the list's own adapter shows. */
    private static String row(ListView l, int i) {
        ListAdapter a = l.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter() : l.getAdapter();
        return row(a.getView(i, null, l)).toString();
    }

    private static java.util.List<String> row(View v) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts.addAll(row(((ViewGroup) v).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Drags the list down by dy pixels from its top, as a finger does, and lets go. */
    private static void pull(ListView l, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = l.getWidth() / 2f, y = 5;
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            l.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a day on SelectSingleDataActivity, reached by the row with this label, as a user does. */
    private static void pick(Activity form, String label, LocalDate date) {
        AppRunner.tap(form, label);
        Activity picker = AppRunner.follow(form);
        assertTrue(picker instanceof SelectSingleDataActivity);
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        while (date.isAfter(month.plusMonths(1).minusDays(1))) {
            picker.findViewById(R.id.imifi_selected_date_next_btn).performClick();
            month = month.plusMonths(1);
        }
        CalendarView cal = (CalendarView) picker.findViewById(R.id.imifi_selected_date_calendar);
        AppRunner.runUntil(() -> cal.getHeight() > 0, 2000);
        // the grid starts on the Sunday on or before the 1st, under a row of weekday names
        int cell = (int) (date.toEpochDay() - month.minusDays(month.getDayOfWeek().getValue() % 7).toEpochDay());
        float w = cal.getWidth() / 7f, h = cal.getHeight() / 6.6f;
        float x = (cell % 7 + 0.5f) * w, y = 0.6f * h + (cell / 7 + 0.5f) * h;
        long now = SystemClock.uptimeMillis();
        cal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        cal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.tap(picker, "确定");
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        AppRunner.settle();
        shadowOf(form).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Checks SelectFluxResultActivity: totals and day groups of the recorded use in [from, to]. */
    private static void result(Activity screen, int[] days, LocalDate from, LocalDate to) {
        assertTrue(screen instanceof SelectFluxResultActivity);
        long size = 0;
        BigDecimal money = BigDecimal.ZERO;
        int groups = 0;
        String newest = null;
        for (int i = days.length - 1; i >= 0; i--) {
            LocalDate d = LocalDate.now().minusDays(days[i]);
            if (!d.isBefore(from) && !d.isAfter(to)) {
                size += i + 1;
                money = money.add(new BigDecimal("0.10").multiply(BigDecimal.valueOf(i + 1)));
                groups++;
                newest = newest == null ? date(days[i]) : newest;
            }
        }
        String total = "流量：" + size + ".00MB", fee = "金额：￥" + money.setScale(2);
        assertTrue(from + ".." + to + ": " + total, AppRunner.runUntil(() -> AppRunner.describe(screen).contains(total), 10000));
        String shown = AppRunner.describe(screen);
        assertTrue(shown, shown.contains(fee) && shown.contains(newest));
        ListView l = (ListView) screen.findViewById(R.id.imifi_select_flux_list_view);
        assertEquals(groups, rows(l));
        screen.findViewById(R.id.imifi_back_btn).performClick();
        AppRunner.settle();
    }

    private static long day(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** A time on that day: an hour after midnight, or a minute ago for today. */
    private static long begin(int daysAgo) {
        return daysAgo == 0 ? Math.max(day(0), System.currentTimeMillis() - 120000) : day(daysAgo) + 3600000;
    }

    private static String date(int daysAgo) {
        return new SimpleDateFormat("yyyy年MM月dd日").format(new Date(day(daysAgo)));
    }
}
