package net.taltania.imifi.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.CallPhoneActivity;
import net.taltania.imifi.activity.CallRecordInfoActivity;
import net.taltania.imifi.activity.CallingActivity;
import net.taltania.imifi.activity.MessageActivity;
import net.taltania.imifi.adapter.bill.CallRecordListAdapter;
import net.taltania.imifi.model.CallRecord;
import net.taltania.imifi.util.database.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.router.Router;

/** A number's call records (the log row's info button): call back, send an SMS, delete them. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordInfoTest {

    @Before
    public void start() {
        Phone.fresh();
    }

    @After
    public void stop() {
        Phone.cleanUp();
    }

    /** The hub with two calls with number stored, and that number's record screen opened from the log. */
    private static Activity details(String account, String number) {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.insertOnePhone(new CallRecord(number, "1", "2026年01月02日 09:00:00", "周杰", 40));
        db.insertOnePhone(new CallRecord(number, "2", "2026年01月02日 10:00:00", "周杰", 65));
        CallPhoneActivity hub = Phone.routerHub(account);
        ListView log = Phone.page(hub, CallRecordListAdapter.class);
        for (int i = 0; i < log.getChildCount(); i++) {
            if (Phone.texts(log.getChildAt(i)).contains(number)) {
                log.getChildAt(i).findViewById(R.id.call_Info).performClick();
            }
        }
        Activity info = AppRunner.follow(hub);
        assertTrue(info instanceof CallRecordInfoActivity);
        return info;
    }

    @Test
    public void detailsTextAndDeleteTheRecords() {
        Activity info = details("13700290001", "13977290001");
        Phone.waitFor(() -> true, 100);
        assertTrue(Phone.texts(info).containsAll(Arrays.asList("通话详情", "周杰", "13977290001")));
        assertEquals(2, ((ListView) info.findViewById(R.id.lv_call_info)).getCount());

        info.findViewById(R.id.btn_sms).performClick();
        Activity thread = AppRunner.follow(info);
        assertTrue(thread instanceof MessageActivity);
        assertEquals("13977290001", ((EditText) thread.findViewById(R.id.et_Phone)).getText().toString());
        thread.findViewById(R.id.imifi_back_btn).performClick();
        AppRunner.settle();

        AppRunner.tap(info, "删除");
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_all_positive).performClick();
        assertTrue(info.isFinishing());
        assertTrue(new DBManager(info).queryAllByPhone("13977290001").isEmpty());
    }

    @Test
    public void callBackDialsTheNumberOverTheRouter() {
        Activity info = details("13700290002", "13977290002");
        info.findViewById(R.id.btn_call).performClick();
        Activity call = AppRunner.follow(info);
        assertTrue(call instanceof CallingActivity);
        assertTrue(Phone.texts(call).containsAll(Arrays.asList("周杰", "13977290002")));
        assertTrue(Phone.waitFor(() -> "13977290002".equals(Router.callNumber())
                && !Router.IDLE.equals(Router.callState()), 5000));
        AppRunner.tap(call, "挂断");
        assertTrue(Phone.waitFor(() -> Router.IDLE.equals(Router.callState()) && call.isFinishing(), 5000));
    }
}
