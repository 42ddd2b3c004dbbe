package net.taltania.imifi.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.media.AudioManager;
import android.os.Vibrator;

import java.util.List;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.activity.AnswerPhoneActivity;
import net.taltania.imifi.activity.CallPhoneActivity;
import net.taltania.imifi.activity.CallingActivity_1;
import net.taltania.imifi.model.CallRecord;
import net.taltania.imifi.service.IMIFIPhoneService;
import net.taltania.imifi.util.database.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.relay.Relay;

/** Calls over the SIM-box line, through the relay. */
@RunWith(RobolectricTestRunner.class)
public class SimBoxCallTest {

    @Before
    public void start() {
        Phone.fresh();
    }

    @After
    public void stop() {
        Phone.cleanUp();
    }

    @Test
    public void dialOverTheBoxLine() {
        CallPhoneActivity hub = Phone.boxHub("13700270001");
        int heard = Relay.getVoiceFramesOut();
        for (String d : "13955556666".split("")) {
            Phone.tapIn(Phone.popup(), d);
        }
        AppRunner.tap(hub, "拨打");
        Activity call = AppRunner.follow(hub);
        assertTrue(call instanceof CallingActivity_1);
        assertTrue(Phone.waitFor(() -> "active".equals(Relay.getCallState())
                && Phone.texts(call).contains("正在通话:00:02") && Relay.getVoiceFramesOut() > heard, 15000));
        assertEquals("13955556666", Relay.getLastDialled());
        // a second connected code leaves the running call as it is
        call.sendBroadcast(new Intent(((CallingActivity_1) call).ACTION_NAME).putExtra("msg", 100));
        Phone.waitFor(() -> false, 200);
        AppRunner.tap(call, "挂断");
        assertTrue(Phone.waitFor(call::isFinishing, 5000));
        assertEquals("idle", Relay.getCallState());
        // the line's voice threads end with the call
        assertTrue(Phone.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t.isAlive() && t.getClass().getName().startsWith(IMIFIPhoneService.class.getName() + "$")), 5000));
        List<CallRecord> saved = new DBManager(call).queryAllByPhone("13955556666");
        assertEquals(1, saved.size());
        assertEquals("2", saved.get(0).getType());
    }

    @Test
    public void theLineServiceTakesARestartWithoutIntentAndAPhoneWithoutMobileData() {
        Application app = RuntimeEnvironment.getApplication();
        IMIFIPhoneService service = Robolectric.buildService(IMIFIPhoneService.class).create().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(null, 0, 2);
        service.onDestroy();
    }

    @Test
    public void answerAnIncomingCallWithKeypadAndSpeaker() {
        CallPhoneActivity hub = Phone.boxHub("13700270002");
        int heard = Relay.getVoiceFramesOut();
        assertTrue(Relay.ring("13833337777"));
        Activity[] answer = new Activity[1];
        assertTrue(Phone.waitFor(() -> (answer[0] = AppRunner.follow(hub)) != null, 10000));
        Activity screen = answer[0];
        assertTrue(screen instanceof AnswerPhoneActivity);
        assertTrue(Phone.texts(screen).contains("13833337777"));
        Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        AppRunner.tap(screen, "接听");
        assertTrue(Phone.waitFor(() -> "active".equals(Relay.getCallState())
                && Phone.texts(screen).contains("正在通话:00:01") && Relay.getVoiceFramesOut() > heard, 10000));
        assertFalse(shadowOf(vibrator).isVibrating());
        AppRunner.tap(screen, "键盘");
        for (String d : "12#".split("")) {
            Phone.tapIn(Phone.popup(), d);
        }
        AppRunner.tap(screen, "免提");
        assertTrue(((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertTrue(Phone.waitFor(() -> Relay.getDtmf().endsWith("12#"), 5000));

        AppRunner.tap(screen, "挂断");
        assertTrue(Phone.waitFor(() -> "idle".equals(Relay.getCallState()) && screen.isFinishing(), 5000));
        List<CallRecord> saved = new DBManager(screen).queryAllByPhone("13833337777");
        assertEquals(1, saved.size());
        assertEquals("1", saved.get(0).getType());
        assertTrue(saved.get(0).getDuration() >= 1);
        // an answered call leaves no missed-call notice
        assertNull(shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(9));
    }

    @Test
    public void aCallerWhoHangsUpFirstLeavesAMissedCall() {
        CallPhoneActivity hub = Phone.boxHub("13700270003");
        KeyguardManager.KeyguardLock lockScreen = ((KeyguardManager) hub.getSystemService(Context.KEYGUARD_SERVICE))
                .newKeyguardLock("test");
        assertTrue(Relay.ring("13844448888"));
        Activity[] answer = new Activity[1];
        assertTrue(Phone.waitFor(() -> (answer[0] = AppRunner.follow(hub)) != null, 10000));
        assertFalse(shadowOf(lockScreen).isEnabled());
        assertTrue(Relay.remoteHangUp());
        assertTrue(Phone.waitFor(answer[0]::isFinishing, 5000));
        // the lock screen lifted for the ringing call is back
        assertTrue(shadowOf(lockScreen).isEnabled());
        Notification missed = shadowOf((NotificationManager) hub.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(9);
        assertEquals("未接来电", shadowOf(missed).getContentTitle());
        assertEquals("13844448888", shadowOf(missed).getContentText());
        assertEquals(1, new DBManager(hub).queryAllByPhone("13844448888").size());
    }

    @Test
    public void rejectingARingingCallEndsItAtTheRelay() {
        CallPhoneActivity hub = Phone.boxHub("13700270004");
        assertTrue(Relay.ring("13866669999"));
        Activity[] answer = new Activity[1];
        assertTrue(Phone.waitFor(() -> (answer[0] = AppRunner.follow(hub)) != null, 10000));
        AppRunner.tap(answer[0], "挂断");
        assertTrue(Phone.waitFor(() -> "idle".equals(Relay.getCallState()), 5000));
        assertTrue(answer[0].isFinishing());
    }
}
