package net.taltania.imifi.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.CallPhoneActivity;
import net.taltania.imifi.activity.CallingActivity;
import net.taltania.imifi.model.CallRecord;
import net.taltania.imifi.util.database.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.router.Router;

/** A call over the router from the hub's keypad: AT dial, voice over UDP, hang up, the record. */
@RunWith(RobolectricTestRunner.class)
public class RouterCallTest {

    @Before
    public void start() {
        Phone.fresh();
    }

    @After
    public void stop() {
        Phone.cleanUp();
    }

    @Test
    public void dialTalkHangUpAndTheCallIsLogged() {
        CallPhoneActivity hub = Phone.routerHub("13700250001");
        long heard = Router.voiceFramesOut();
        for (String d : "13912345678".split("")) {
            Phone.tapIn(Phone.popup(), d);
        }
        AppRunner.tap(hub, "拨打");
        Activity call = AppRunner.follow(hub);
        assertTrue(call instanceof CallingActivity);
        assertTrue(Phone.texts(call).contains("13912345678"));
        // the far side answers; voice goes both ways while the timer runs
        assertTrue(Phone.waitFor(() -> Phone.texts(call).contains("正在通话:00:02")
                && Router.voiceFramesOut() > heard, 10000));
        assertEquals(Router.ACTIVE, Router.callState());
        assertEquals("13912345678", Router.callNumber());

        AppRunner.tap(call, "挂断");
        assertTrue(Phone.waitFor(call::isFinishing, 5000));
        assertEquals(Router.IDLE, Router.callState());
        Activity back = AppRunner.follow(call);
        assertTrue(back instanceof CallPhoneActivity);
        List<CallRecord> saved = new DBManager(back).queryAllByPhone("13912345678");
        assertEquals(1, saved.size());
        assertEquals("2", saved.get(0).getType());
        assertTrue(saved.get(0).getDuration() >= 2);
        Phone.waitFor(() -> true, 200);
        assertTrue(Phone.texts(back.findViewById(R.id.imifi_phone_pager)).contains("13912345678"));
    }

    @Test
    public void theFarSideHangingUpEndsTheCallAndLogsIt() {
        CallPhoneActivity hub = Phone.routerHub("13700250002");
        for (String d : "13912345679".split("")) {
            Phone.tapIn(Phone.popup(), d);
        }
        AppRunner.tap(hub, "拨打");
        Activity call = AppRunner.follow(hub);
        assertTrue(Phone.waitFor(() -> Phone.texts(call).contains("正在通话:00:01"), 10000));
        assertTrue(Router.hangUp());
        assertTrue(Phone.waitFor(call::isFinishing, 5000));
        List<CallRecord> saved = new DBManager(call).queryAllByPhone("13912345679");
        assertEquals(1, saved.size());
        assertEquals("2", saved.get(0).getType());
    }

    @Test
    public void withNothingTypedTheCallButtonDialsTheLatestRecord() {
        new DBManager(RuntimeEnvironment.getApplication())
                .insertOnePhone(new CallRecord("13912340025", "1", "2099年01月01日 08:00:00", "最近", 5));
        CallPhoneActivity hub = Phone.routerHub("13700250003");
        AppRunner.tap(hub, "拨打");
        Activity call = AppRunner.follow(hub);
        assertTrue(call instanceof CallingActivity);
        assertTrue(Phone.texts(call).containsAll(java.util.Arrays.asList("最近", "13912340025")));
        assertTrue(Phone.waitFor(() -> "13912340025".equals(Router.callNumber())
                && !Router.IDLE.equals(Router.callState()), 5000));
        AppRunner.tap(call, "挂断");
        assertTrue(Phone.waitFor(() -> Router.IDLE.equals(Router.callState()), 5000));
    }
}
