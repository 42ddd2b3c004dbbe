package net.taltania.imifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.PaySelectedActivity;
import net.taltania.imifi.activity.ServiceOrderDetailActivity;
import net.taltania.imifi.util.TimeUtil;
import net.taltania.imifi.view.CalendarView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Bookings: book a service, my bookings, advance reservations. */
@RunWith(RobolectricTestRunner.class)
public class BookingsTest {

    /** Region, dates and day cells → a pre-order priced by the service → confirmed from the balance. */
    @Test
    public void bookServiceAndConfirm() throws Exception {
        MainActivity main = start("13911039001");
        fund();
        Activity book = bookTwoDays(main, "日本");
        assertEquals("实际付款￥60.00元", text(book, R.id.mifi_schedule_city_all_sumprice));
        AppRunner.tap(book, "提交");
        Activity detail = await(book);
        assertEquals(ServiceOrderDetailActivity.class, detail.getClass());
        assertEquals("日本", text(detail, R.id.imifi_service_order_detail_location));
        assertEquals("一共2天", text(detail, R.id.imifi_service_order_detail_days));
        assertEquals(day(1, 10) + "," + day(1, 12), text(detail, R.id.imifi_service_order_detail_time));
        assertEquals("需要付款 ￥60.00元", text(detail, R.id.imifi_service_order_detail_money));
        AppRunner.tap(detail, "确认订单");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_all_positive).performClick();
        assertTrue(waitFor(() -> "预定成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        JSONObject booked = bookings(0).getJSONObject(0);
        assertEquals(1, booked.getInt("flag"));
        assertEquals("60.00", booked.getString("num"));
        assertEquals("140.00", status().getString("money"));
    }

    /** Booking with a short balance: the pre-order goes to the pay screen (type 3); Alipay's cancel leaves it unpaid. */
    @Test
    public void shortBalancePaysThroughPayScreen() throws Exception {
        MainActivity main = start("13911039002");
        Activity book = bookTwoDays(main, "韩国");
        AppRunner.tap(book, "提交");
        Activity detail = await(book);
        AppRunner.tap(detail, "确认订单");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_all_positive).performClick();
        Activity pay = AppRunner.follow(detail);
        assertEquals(PaySelectedActivity.class, pay.getClass());
        assertEquals("￥60.00", text(pay, R.id.imifi_select_alipay_money_text));
        AppRunner.tap(pay, "确认支付");
        assertTrue(waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        JSONObject booked = bookings(0).getJSONObject(0);
        assertEquals(0, booked.getInt("flag"));
        assertEquals("0.00", status().getString("money"));
    }

    /** Booking rules: no day cell, no region, a start within the week are each refused. */
    @Test
    public void refusesIncompleteBooking() {
        MainActivity main = start("13911039003");
        AppRunner.tapMenu(main, "去哪预订");
        Activity book = AppRunner.follow(main);
        AppRunner.tap(book, "提交");
        assertEquals("请选择预约的时间点", ShadowToast.getTextOfLatestToast());
        waitFor(() -> ((ViewGroup) book.findViewById(R.id.schedule_date_list)).getChildCount() > 0, 2000);
        ((ViewGroup) book.findViewById(R.id.schedule_date_list)).getChildAt(0)
                .findViewById(R.id.schedule_date_btn).performClick();
        assertEquals("请选择地区", ShadowToast.getTextOfLatestToast());
        AppRunner.tap(book, "提交");
        assertEquals("请选择预约的地区", ShadowToast.getTextOfLatestToast());

        AppRunner.tap(book, "日期");
        Activity dates = AppRunner.follow(book);
        tapDay(dates.findViewById(R.id.imifi_selected_date_calendar), Calendar.getInstance());
        AppRunner.tap(dates, "确定");
        Dialog rule = ShadowDialog.getLatestDialog();
        assertEquals("预约服务时间必须要选择在一周后", ((TextView) rule.findViewById(R.id.dialog_single_title)).getText().toString());
        assertFalse(dates.isFinishing());
    }

    /** My bookings by tab; one is cancelled with a refund, another's days are changed. */
    @Test
    public void myBookingsCancelAndModify() throws Exception {
        MainActivity main = start("13911040001");
        fund();
        String japan = book("440", 20, "0,1");
        book("450", 30, "0,2");
        assertEquals("80.00", status().getString("money"));
        AppRunner.tapMenu(main, "更多");
        Activity more = AppRunner.follow(main);
        AppRunner.tap(more, "我的预订");
        Activity mine = AppRunner.follow(more);
        ListView notStarted = page(mine, 0);
        assertTrue(waitFor(() -> row(notStarted, "日本") != null && row(notStarted, "韩国") != null, 10000));

        row(notStarted, "日本").findViewById(R.id.imifi_sechedule_service_delet_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_all_positive).performClick();
        assertTrue(waitFor(() -> "刪除成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(waitFor(() -> row(notStarted, "日本") == null, 2000));
        assertEquals("140.00", status().getString("money"));
        AppRunner.tap(mine, "已结束");
        ListView ended = page(mine, 2);
        assertTrue(waitFor(() -> row(ended, "日本") != null, 10000));
        assertEquals(japan, "" + bookings(2).getJSONObject(0).getInt("id"));

        row(notStarted, "韩国").findViewById(R.id.imifi_sechedule_service_modify_btn).performClick();
        Activity modify = AppRunner.follow(mine);
        ViewGroup cells = modify.findViewById(R.id.schedule_date_list);
        assertTrue(waitFor(() -> cells.getChildCount() >= 3, 5000));
        assertTrue(cells.getChildAt(0).findViewById(R.id.schedule_date_btn).isSelected());
        assertFalse(cells.getChildAt(1).findViewById(R.id.schedule_date_btn).isSelected());
        assertTrue(cells.getChildAt(2).findViewById(R.id.schedule_date_btn).isSelected());
        cells.getChildAt(1).findViewById(R.id.schedule_date_btn).performClick();
        assertEquals("实际已付款￥60.00元，还需付款￥30.0", text(modify, R.id.mifi_schedule_city_all_sumprice));
        AppRunner.tap(modify, "提交");
        Activity detail = await(modify);
        assertEquals(ServiceOrderDetailActivity.class, detail.getClass());
        assertEquals("需要付款 ￥90.00元", text(detail, R.id.imifi_service_order_detail_money));
        assertEquals("00,01,02", bookings(0).getJSONObject(0).getString("days"));
        assertEquals("一共3天", text(detail, R.id.imifi_service_order_detail_days));
        assertEquals(day(0, 30) + "," + day(0, 32) + "," + day(0, 31), text(detail, R.id.imifi_service_order_detail_time));
        // the 60 paid is refunded, the 90 of the change paid from the balance
        AppRunner.tap(detail, "确认订单");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_all_positive).performClick();
        assertTrue(waitFor(() -> "预定成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(1, bookings(0).getJSONObject(0).getInt("flag"));
        assertEquals("110.00", status().getString("money"));
        AppRunner.assertNoCleartext();
    }

    /** Add, edit and delete an advance reservation; the bottom button restarts the router's service. */
    @Test
    public void advanceReservations() throws Exception {
        MainActivity main = start("13911041001");
        Activity list = toReservations(main);
        AppRunner.tap(list, "预定");
        Activity edit = AppRunner.follow(list);
        pickDate(edit, "请选择", 40);
        pickDate(edit, "请选择", 43);
        AppRunner.tap(edit, "国家或地区");
        Activity states = AppRunner.follow(edit);
        ListView stateList = states.findViewById(R.id.imifi_secect_country_list_view);
        assertTrue(waitFor(() -> stateList.getChildCount() > 0, 10000));
        AppRunner.tap(states, "日本");
        AppRunner.tap(states, "确定");
        AppRunner.returnResult(states, edit);
        AppRunner.tap(edit, "普通号");
        Activity phones = AppRunner.follow(edit);
        ListView phoneList = phones.findViewById(R.id.imifi_secect_country_list_view);
        assertTrue(waitFor(() -> phoneList.getChildCount() > 1, 10000));
        AppRunner.tap(phones, "+818055500102");
        AppRunner.tap(phones, "确定");
        AppRunner.returnResult(phones, edit);
        edit.findViewById(R.id.imifi_reservation_item_phone_switch).performClick();
        AppRunner.tap(edit, "添加");
        assertTrue(waitFor(() -> edit.isFinishing(), 10000));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        AppRunner.settle();
        ListView rows = list.findViewById(R.id.imifi_service_preorder_listview);
        assertTrue(waitFor(() -> row(rows, "+818055500102") != null, 10000));
        View added = row(rows, "+818055500102");
        assertEquals("开通", ((TextView) added.findViewById(R.id.imifi_reservation_language)).getText().toString());
        assertEquals("开通", ((TextView) added.findViewById(R.id.imifi_reservation_data)).getText().toString());

        added.findViewById(R.id.imifi_reservation_main_layout).performClick();
        Activity change = AppRunner.follow(list);
        assertEquals("日本", text(change, R.id.imifi_reservation_item_state_text));
        change.findViewById(R.id.imifi_reservation_item_data_switch).performClick();
        AppRunner.tap(change, "添加");
        assertTrue(waitFor(() -> change.isFinishing(), 10000));
        AppRunner.settle();
        assertTrue(waitFor(() -> row(rows, "+818055500102") != null && "未开通".contentEquals(((TextView) row(rows,
                "+818055500102").findViewById(R.id.imifi_reservation_data)).getText()), 10000));

        row(rows, "+818055500102").findViewById(R.id.imifi_reservation_main_layout).performClick();
        Activity remove = AppRunner.follow(list);
        AppRunner.tap(remove, "删除");
        assertTrue(waitFor(() -> remove.isFinishing(), 10000));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        AppRunner.settle();
        assertTrue(waitFor(() -> row(rows, "+818055500102") == null, 10000));
        JSONObject listed = new JSONObject(AppRunner.fetch("https://www.service.example/app/listorder?page=0&authorize_id=" + auth()));
        assertEquals(0, listed.getJSONArray("response").length());

        int restarts = stubs.router.Router.restarts();
        AppRunner.tap(list, "重启网关");
        assertTrue(waitFor(() -> "已重启服务".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(restarts + 1, stubs.router.Router.restarts());
        AppRunner.assertNoCleartext();
    }

    /** Rules of advance reservations: an end not after the start, a number before the country, a restart with no device. */
    @Test
    public void refusesIncompleteReservation() {
        MainActivity main = start("13911041002");
        // the router switched off from the home tab: no device to restart
        assertTrue(waitFor(() -> stubs.router.Router.ssid().contentEquals(
                ((TextView) main.findViewById(R.id.wifi_SSID)).getText()), 10000));
        AppRunner.tap(main, "关闭");
        AppRunner.tapDialog("确定");
        assertTrue(waitFor(() -> !stubs.router.Router.poweredOn(), 10000));
        try {
            Activity list = toReservations(main);
            AppRunner.tap(list, "预定");
            Activity edit = AppRunner.follow(list);
            pickDate(edit, "请选择", 12);
            AppRunner.tap(edit, "普通号");
            assertEquals("请先选择结束时间", ShadowToast.getTextOfLatestToast());
            pickDate(edit, "请选择", 12);
            AppRunner.tap(edit, "普通号");
            assertEquals("请先选择国家", ShadowToast.getTextOfLatestToast());
            AppRunner.tap(edit, "添加");
            assertEquals("开始时间必须要小于结束时间", ShadowToast.getTextOfLatestToast());
            assertFalse(edit.isFinishing());
            edit.findViewById(R.id.imifi_back_btn).performClick();
            AppRunner.settle();
            AppRunner.tap(list, "重启网关");
            assertEquals("请连接设备", ShadowToast.getTextOfLatestToast());
        } finally {
            stubs.router.Router.powerOn();
        }
    }

    // ---- helpers ----

    private static MainActivity start(String phone) {
        com.alipay.sdk.app.PayTask.answerPaid = false;
        AppRunner.account(phone, "pw" + phone);
        MainActivity main = AppRunner.toMain();
        AppRunner.login(main, phone, "pw" + phone);
        return main;
    }

    private static String auth() {
        return MyApplication.getInstance().getAuthorize_id();
    }

    /** Tops the balance up by 200 as a paid recharge does: the order, then the provider's notice. */
    private static void fund() {
        String body = AppRunner.fetch("https://www.payshop.example/appalisign?id=3&authorize_id=" + auth());
        Matcher m = Pattern.compile("IM\\d+").matcher(body);
        assertTrue(body, m.find());
        assertTrue(stubs.web.WebService.notifyPaid(m.group()));
    }

    private static JSONObject status() throws Exception {
        return new JSONObject(AppRunner.fetch("https://www.service.example/app/getuserstatus?authorize_id="
                + auth())).getJSONObject("response");
    }

    private static JSONArray bookings(int type) throws Exception {
        return new JSONObject(AppRunner.fetch("https://www.service.example/app/querypreorder?type=" + type
                + "&page=0&authorize_id=" + auth())).getJSONArray("response");
    }

    /** From the home menu: the region, next month's 10th to 14th, then the 1st and 3rd day cells. */
    private static Activity bookTwoDays(MainActivity main, String region) {
        AppRunner.tapMenu(main, "去哪预订");
        Activity book = AppRunner.follow(main);
        AppRunner.tap(book, "请选择地区");
        Activity countries = AppRunner.follow(book);
        ListView list = countries.findViewById(R.id.imifi_secect_country_list_view);
        assertTrue(waitFor(() -> list.getChildCount() > 0, 10000));
        AppRunner.tap(countries, region);
        AppRunner.tap(countries, "确定");
        AppRunner.returnResult(countries, book);
        assertEquals(region, text(book, R.id.schedule_zone_text));
        ViewGroup cells = book.findViewById(R.id.schedule_date_list);
        // a day cell tapped before other dates are picked is dropped with them
        waitFor(() -> cells.getChildCount() > 1, 2000);
        cells.getChildAt(1).findViewById(R.id.schedule_date_btn).performClick();

        AppRunner.tap(book, "日期");
        Activity dates = AppRunner.follow(book);
        dates.findViewById(R.id.imifi_selected_date_next_btn).performClick();
        CalendarView calendar = dates.findViewById(R.id.imifi_selected_date_calendar);
        tapDay(calendar, 10);
        tapDay(calendar, 14);
        AppRunner.tap(dates, "确定");
        AppRunner.returnResult(dates, book);
        waitFor(() -> false, 200);

        cells.getChildAt(0).findViewById(R.id.schedule_date_btn).performClick();
        waitFor(() -> false, 100);
        cells.getChildAt(2).findViewById(R.id.schedule_date_btn).performClick();
        waitFor(() -> false, 100);
        return book;
    }

    /** A paid booking made through the service's own calls: region, first day (days from today), cells. */
    private static String book(String region, int inDays, String cells) throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, inDays);
        String begin = TimeUtil.getTime2(TimeUtil.TimeStamp2Date5(c.getTimeInMillis()));
        String id = new JSONObject(AppRunner.fetch("https://www.service.example/app/savepreorder?authorize_id=" + auth()
                + "&begin=" + begin + "&str=id" + region + ":[" + cells + "]&id=0"))
                .getJSONObject("response").getString("id");
        AppRunner.fetch("https://www.service.example/app/savepreorder2?type=&coin=&id=" + id + "&authorize_id=" + auth());
        return id;
    }

    /** yyyy-MM-dd of that day of the month so many months ahead, or with months 0, of so many days from today. */
    private static String day(int months, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        if (months > 0) {
            c.set(Calendar.DAY_OF_MONTH, days);
        } else {
            c.add(Calendar.DAY_OF_MONTH, days);
        }
        return TimeUtil.TimeStamp2Date5(c.getTimeInMillis());
    }

    /** The list of one tab of my bookings. */
    private static ListView page(Activity mine, int tab) {
        for (Fragment f : ((FragmentActivity) mine).getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("position") == tab) {
                return f.getView().findViewById(R.id.imifi_bill_fragment_list_view);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /** The list's row that shows the text, or null. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView) {
            return text.contentEquals(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 我的 → VIP特权 → 高级服务设置: the reservations list. */
    private static Activity toReservations(MainActivity main) {
        AppRunner.tap(main, "我的");
        AppRunner.tap(main, "VIP特权");
        Activity vip = AppRunner.follow(main);
        AppRunner.tap(vip, "高级服务设置");
        return AppRunner.follow(vip);
    }

    /** Taps the first date row still showing that text and picks the day inDays from today in its dialog. */
    private static void pickDate(Activity edit, String shown, int inDays) {
        AppRunner.tap(edit, shown);
        Dialog d = ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, inDays);
        ((DatePicker) d.findViewById(R.id.dialog_date_picker)).updateDate(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.findViewById(R.id.dialog_date_positive).performClick();
    }

    /** A finger on the calendar's cell of that day of next month, the month it shows after "next". */
    private static void tapDay(CalendarView v, int day) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        tapDay(v, c);
    }

    /** A finger on the cell of that day in the month shown (days from the Sunday before its 1st). */
    private static void tapDay(CalendarView v, Calendar day) {
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int i = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
        float cellW = v.getWidth() / 7f, cellH = v.getHeight() / 6.6f;
        float x = cellW * (i % 7 + 0.5f), y = cellH * (0.6f + i / 7 + 0.5f);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets the worker threads answer and the clock run on (frames, delayed messages) until cond holds. */
    private static boolean waitFor(java.util.function.BooleanSupplier cond, long ms) {
        return AppRunner.runUntil(() -> {
            AppRunner.idleFor(50);
            return cond.getAsBoolean();
        }, ms);
    }

    /** The screen that a reply opens. */
    private static Activity await(Activity from) {
        Activity[] next = new Activity[1];
        assertTrue(AppRunner.describe(from), waitFor(() -> (next[0] = AppRunner.follow(from)) != null, 10000));
        return next[0];
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
