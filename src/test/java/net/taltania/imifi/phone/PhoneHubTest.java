package net.taltania.imifi.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.CallPhoneActivity;
import net.taltania.imifi.activity.MessageActivity;
import net.taltania.imifi.adapter.SortAdapter;
import net.taltania.imifi.adapter.bill.CallRecordListAdapter;
import net.taltania.imifi.adapter.bill.SMSMessageListAdapter;
import net.taltania.imifi.model.CallRecord;
import net.taltania.imifi.model.SMSMessage;
import net.taltania.imifi.model.SortModel;
import net.taltania.imifi.util.database.DBManager;
import net.taltania.imifi.view.sliderbar.SideBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone hub (我的 → VIP特权 → 卡盒电话): call log with the keypad, contacts, SMS list. */
@RunWith(RobolectricTestRunner.class)
public class PhoneHubTest {

    @Before
    public void start() {
        Phone.fresh();
    }

    @After
    public void stop() {
        Phone.cleanUp();
    }

    private static final String NOW = "2026年01月02日 10:00:00";

    @Test
    public void typedDigitsFilterTheCallLog() {
        // two earlier calls in the app's database
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.insertOnePhone(new CallRecord("13911240001", "2", NOW, "张三", 30));
        db.insertOnePhone(new CallRecord("13822240002", "1", NOW, "", 12));
        CallPhoneActivity hub = Phone.routerHub("13700240001");
        ListView log = Phone.page(hub, CallRecordListAdapter.class);
        assertTrue(Phone.texts(log).containsAll(Arrays.asList("13911240001", "13822240002")));

        for (String d : "1391124".split("")) {
            Phone.tapIn(Phone.popup(), d);
        }
        Phone.waitFor(() -> true, 100);
        assertTrue(Phone.texts(Phone.popup()).contains("1391124"));
        assertTrue(Phone.texts(log).contains("13911240001"));
        assertFalse(Phone.texts(log).contains("13822240002"));
        for (int i = 0; i < 7; i++) {
            Phone.popup().findViewById(R.id.phone_delete).performClick();
        }
        Phone.waitFor(() -> true, 100);
        assertTrue(Phone.texts(log).containsAll(Arrays.asList("13911240001", "13822240002")));
    }

    @Test
    public void contactsAreSortedBySpellingWithSidebarAndFilter() {
        Phone.contact("王小明", "13911112222");
        Phone.contact("李雷", "13922223333");
        Phone.contact("张伟", "13933334444");
        Phone.contact("Anna", "13944445555");
        CallPhoneActivity hub = Phone.routerHub("13700240002");
        AppRunner.tap(hub, "联系人");
        ListView contacts = Phone.page(hub, SortAdapter.class);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < contacts.getCount(); i++) {
            names.add(((SortModel) contacts.getItemAtPosition(i)).getName());
        }
        assertEquals(Arrays.asList("Anna", "李雷", "王小明", "张伟"), names);
        assertEquals(Arrays.asList("A", "Anna", "13944445555", "拨打", "短信", "L", "李雷"),
                Phone.texts(contacts).subList(0, 7));

        // the sidebar's Z jumps to the Z group and shows the letter large
        View page = Phone.pageOf(contacts);
        SideBar bar = page.findViewById(R.id.sidrbar);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5,
                bar.getHeight() * 25.5f / 27, 0));
        Phone.waitFor(() -> true, 100);
        assertTrue(contacts.getFirstVisiblePosition() > 0);
        assertTrue(Phone.texts(contacts).containsAll(Arrays.asList("Z", "张伟")));
        assertEquals("Z", Phone.texts(page.findViewById(R.id.dialog)).get(0));

        EditText filter = page.findViewById(R.id.filter_edit);
        filter.setText("wxm");
        Phone.waitFor(() -> true, 100);
        assertEquals(Arrays.asList("W", "王小明", "13911112222", "拨打", "短信"), Phone.texts(contacts));
        filter.setText("李");
        Phone.waitFor(() -> true, 100);
        assertEquals("李雷", Phone.texts(contacts).get(1));

        Phone.tapIn(contacts, "短信");
        Activity thread = AppRunner.follow(hub);
        assertTrue(thread instanceof MessageActivity);
        assertEquals("13922223333", ((EditText) thread.findViewById(R.id.et_Phone)).getText().toString());
        thread.findViewById(R.id.imifi_back_btn).performClick(); // its link to the router closes
    }

    @Test
    public void smsListOpensDeletesAndComposes() {
        // a received and a sent message in the app's database
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.insertOneMessage(new SMSMessage("", "13955240001", "第一条", NOW, 1));
        db.insertOneMessage(new SMSMessage("", "13955240002", "第二条", NOW, 2));
        CallPhoneActivity hub = Phone.routerHub("13700240003");
        AppRunner.tap(hub, "短信");
        ListView list = Phone.page(hub, SMSMessageListAdapter.class);
        assertTrue(Phone.texts(list).containsAll(Arrays.asList("第一条", "第二条")));

        Phone.tapRow(list, "第一条");
        Activity thread = AppRunner.follow(hub);
        assertTrue(thread instanceof MessageActivity);
        assertEquals("13955240001", ((EditText) thread.findViewById(R.id.et_Phone)).getText().toString());
        assertTrue(Phone.texts(thread).contains("第一条"));
        thread.findViewById(R.id.imifi_back_btn).performClick();
        AppRunner.settle();

        // long press → 刪除短信
        int row = position(list, "第二条");
        list.getOnItemLongClickListener().onItemLongClick(list,
                list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("删除短信记录完成", ShadowToast.getTextOfLatestToast());
        assertTrue(new DBManager(hub).queryMessageAsAddress("13955240002").isEmpty());

        AppRunner.tap(hub, "新建短信");
        Activity compose = AppRunner.follow(hub);
        assertTrue(compose instanceof MessageActivity);
        assertEquals("", ((EditText) compose.findViewById(R.id.et_Phone)).getText().toString());
        compose.findViewById(R.id.imifi_back_btn).performClick();
    }

    private static int position(ListView list, String body) {
        for (int i = 0; i < list.getCount(); i++) {
            if (body.equals(((SMSMessage) list.getItemAtPosition(i)).getBody())) {
                return i;
            }
        }
        throw new AssertionError(body);
    }
}
