package net.taltania.imifi.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.CallPhoneActivity;
import net.taltania.imifi.activity.MessageActivity;
import net.taltania.imifi.activity.MessageActivity_1;
import net.taltania.imifi.adapter.SortAdapter;
import net.taltania.imifi.adapter.bill.SMSMessageListAdapter;
import net.taltania.imifi.model.SMSMessage;
import net.taltania.imifi.util.database.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.relay.Relay;
import stubs.router.Router;

/** SMS over the router and over the SIM-box line: send one, receive one, stored and shown. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    @Before
    public void start() {
        Phone.fresh();
    }

    @After
    public void stop() {
        Phone.cleanUp();
    }

    @Test
    public void sendAndReceiveOverTheRouter() {
        CallPhoneActivity hub = Phone.routerHub("13700280001");
        AppRunner.tap(hub, "短信");
        AppRunner.tap(hub, "新建短信");
        Activity thread = AppRunner.follow(hub);
        assertTrue(thread instanceof MessageActivity);
        ((EditText) thread.findViewById(R.id.et_Phone)).setText("13912340001");
        ((EditText) thread.findViewById(R.id.input_et)).setText("今晚七点见");
        AppRunner.tap(thread, "发送");
        // a draft typed while the text goes out stays a draft
        EditText input = thread.findViewById(R.id.input_et);
        input.setText("草稿");
        assertTrue(Phone.waitFor(() -> Router.sms().stream().anyMatch(m -> m.status == 3
                && m.number.equals("13912340001") && m.text.equals("今晚七点见")), 5000));
        assertTrue(Phone.waitFor(() -> "已发送".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("草稿", input.getText().toString());

        Router.deliverSms("13912340001", "好的，不见不散");
        assertTrue(Phone.waitFor(() -> new DBManager(thread).queryMessageAsAddress("13912340001").size() == 2
                && Phone.texts(thread).contains("好的，不见不散"), 5000));
        List<SMSMessage> stored = new DBManager(thread).queryMessageAsAddress("13912340001");
        assertEquals(2, stored.get(0).getType());
        assertEquals("今晚七点见", stored.get(0).getBody());
        assertEquals(1, stored.get(1).getType());
        // sent on the right (mine), received on the left
        assertEquals(R.id.imifi_message_me_text, AppRunner.find(thread.getWindow().getDecorView(), "今晚七点见").getId());
        assertEquals(R.id.imifi_message_other_text,
                AppRunner.find(thread.getWindow().getDecorView(), "好的，不见不散").getId());
        Notification n = shadowOf((NotificationManager) thread.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(366568);
        assertEquals("13912340001", shadowOf(n).getContentTitle());

        thread.findViewById(R.id.imifi_back_btn).performClick();
        AppRunner.settle();
        assertTrue(Phone.waitFor(() -> Phone.texts(Phone.page(hub, SMSMessageListAdapter.class))
                .containsAll(Arrays.asList("13912340001", "好的，不见不散")), 3000));
    }

    @Test
    public void sendAndReceiveOverTheBoxLine() {
        Phone.contact("李雷", "13987650002");
        CallPhoneActivity hub = Phone.boxHub("13700280002");
        AppRunner.tap(hub, "联系人");
        Phone.tapIn(Phone.page(hub, SortAdapter.class), "短信");
        Activity thread = AppRunner.follow(hub);
        assertTrue(thread instanceof MessageActivity_1);
        ((EditText) thread.findViewById(R.id.input_et)).setText("卡盒短信测试");
        AppRunner.tap(thread, "发送");
        assertTrue(Phone.waitFor(() -> "卡盒短信测试".equals(Relay.getLastSmsText()), 10000));
        assertEquals("13987650002", Relay.getLastSmsTo());

        Relay.deliverSms("13987650002", "收到卡盒短信");
        assertTrue(Phone.waitFor(() -> new DBManager(thread).queryMessageAsAddress("13987650002").size() == 2
                && Phone.texts(thread).contains("收到卡盒短信"), 10000));
        assertEquals(1, new DBManager(thread).queryMessageAsAddress("13987650002").get(1).getType());
        Notification n = shadowOf((NotificationManager) thread.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertEquals("13987650002", shadowOf(n).getContentTitle());
        assertEquals(R.id.imifi_message_me_text, AppRunner.find(thread.getWindow().getDecorView(), "卡盒短信测试").getId());
        assertTrue(Phone.waitFor(() -> Phone.texts(Phone.page(hub, SMSMessageListAdapter.class))
                .containsAll(Arrays.asList("13987650002", "收到卡盒短信")), 3000));

        // a second text is stored once, the first is not stored again, and both leave the SIM
        Relay.deliverSms("13987650002", "第二条卡盒短信");
        assertTrue(Phone.waitFor(() -> Relay.getSmsStored() == 0
                && new DBManager(thread).queryMessageAsAddress("13987650002").size() >= 3, 10000));
        Phone.waitFor(() -> false, 1000);
        List<String> bodies = new java.util.ArrayList<>();
        new DBManager(thread).queryMessageAsAddress("13987650002").forEach(m -> bodies.add(m.getBody()));
        assertEquals(Arrays.asList("卡盒短信测试", "收到卡盒短信", "第二条卡盒短信"), bodies);
    }

    @Test
    public void aMessageNeedsANumberAndAText() {
        CallPhoneActivity hub = Phone.routerHub("13700280003");
        AppRunner.tap(hub, "短信");
        AppRunner.tap(hub, "新建短信");
        Activity thread = AppRunner.follow(hub);
        ((EditText) thread.findViewById(R.id.input_et)).setText("没有收件人");
        AppRunner.tap(thread, "发送");
        assertEquals("输入联系人电话号码", ShadowToast.getTextOfLatestToast());
        ((EditText) thread.findViewById(R.id.et_Phone)).setText("13912340003");
        ((EditText) thread.findViewById(R.id.input_et)).setText(" ");
        AppRunner.tap(thread, "发送");
        assertEquals("请输入短信内容", ShadowToast.getTextOfLatestToast());
        Phone.waitFor(() -> false, 1000);
        assertTrue(new DBManager(thread).queryMessageAsAddress("13912340003").isEmpty());
        assertTrue(Router.sms().stream().noneMatch(m -> m.number.equals("13912340003")));
        thread.findViewById(R.id.imifi_back_btn).performClick();
    }
}
