package net.taltania.imifi.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.activity.AnswerPhoneActivity_1;
import net.taltania.imifi.activity.CallPhoneActivity;
import net.taltania.imifi.model.CallRecord;
import net.taltania.imifi.util.database.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.router.Router;

/** An incoming call over the router: the phone service opens the answer screen. */
@RunWith(RobolectricTestRunner.class)
public class RouterIncomingCallTest {

    @Before
    public void start() {
        Phone.fresh();
    }

    @After
    public void stop() {
        Phone.cleanUp();
    }

    @Test
    public void ringAnswerAndHangUp() {
        CallPhoneActivity hub = Phone.routerHub("13700260001");
        long heard = Router.voiceFramesOut();
        // the router rings the links that asked for notices: until the phone service's has, again
        assertTrue(Phone.waitFor(() -> Router.ring("13822226666") > 0 || !Router.hangUp(), 5000));
        Activity[] answer = new Activity[1];
        assertTrue(Phone.waitFor(() -> (answer[0] = AppRunner.follow(hub)) != null, 5000));
        Activity screen = answer[0];
        assertTrue(screen instanceof AnswerPhoneActivity_1);
        assertTrue(Phone.texts(screen).contains("13822226666"));

        AppRunner.tap(screen, "接听");
        assertTrue(Phone.waitFor(() -> Router.ACTIVE.equals(Router.callState())
                && Router.voiceFramesOut() > heard && Phone.texts(screen).contains("正在通话:00:02"), 10000));
        AppRunner.tap(screen, "挂断");
        assertTrue(Phone.waitFor(() -> Router.IDLE.equals(Router.callState()), 5000));
        assertTrue(screen.isFinishing());
        List<CallRecord> saved = new DBManager(screen).queryAllByPhone("13822226666");
        assertEquals(1, saved.size());
        assertEquals("1", saved.get(0).getType());
    }

    @Test
    public void rejectingARingingCallEndsItAtTheRouter() {
        CallPhoneActivity hub = Phone.routerHub("13700260002");
        assertTrue(Phone.waitFor(() -> Router.ring("13822227777") > 0 || !Router.hangUp(), 5000));
        Activity[] answer = new Activity[1];
        assertTrue(Phone.waitFor(() -> (answer[0] = AppRunner.follow(hub)) != null, 5000));
        AppRunner.tap(answer[0], "挂断");
        assertTrue(answer[0].isFinishing());
        assertTrue(Phone.waitFor(() -> Router.IDLE.equals(Router.callState()), 5000));
        assertEquals(1, new DBManager(hub).queryAllByPhone("13822227777").size());
    }
}
