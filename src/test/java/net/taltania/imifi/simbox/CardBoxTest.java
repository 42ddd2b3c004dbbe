package net.taltania.imifi.simbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.BindCardActivity_1;
import net.taltania.imifi.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The card boxes screen (BindCardActivity_1); nothing in the app opens it, so it is started directly. */
@RunWith(RobolectricTestRunner.class)
public class CardBoxTest {
    private String auth;

    /** Logged in from the start, then the screen started by its Intent. */
    private Activity open(String phone) {
        auth = Steps.user(phone);
        MainActivity main = AppRunner.toMain();
        AppRunner.login(main, phone, Steps.PWD);
        return AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), BindCardActivity_1.class));
    }

    private static void add(Activity screen, String seq, String phone) {
        ((EditText) screen.findViewById(R.id.cardbox_seq)).setText(seq);
        ((EditText) screen.findViewById(R.id.cardbox_phone_num)).setText(phone);
        Steps.press(screen, "添加卡盒");
    }

    @Test
    public void bindDisableEnableUnbind() {
        Activity screen = open("13970021001");
        add(screen, "SB2016000007", "13912345678");
        assertTrue(Steps.shows(screen, "序列号：SB2016000007", 5000));
        assertTrue(Steps.shows(screen, "电话号码：13912345678", 5000));

        Steps.press(screen, "停用");
        assertTrue(Steps.shows(screen, "启用", 5000));
        assertEquals(0, Steps.boxes(auth).getAsJsonArray("response").get(0).getAsJsonObject().get("flag").getAsInt());
        Steps.press(screen, "启用");
        assertTrue(Steps.shows(screen, "停用", 5000));

        // an enabled box takes no delete; once disabled it does
        Steps.touch(screen, "删除");
        assertFalse(AppRunner.runUntil(() -> "解绑成功".equals(ShadowToast.getTextOfLatestToast()), 1500));
        assertEquals(200, Steps.boxes(auth).get("code").getAsInt());
        Steps.press(screen, "停用");
        assertTrue(Steps.shows(screen, "启用", 5000));
        Steps.touch(screen, "删除");
        assertTrue(AppRunner.runUntil(() -> "解绑成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(AppRunner.runUntil(() -> AppRunner.find(screen.getWindow().getDecorView(), "删除") == null, 5000));
        assertEquals(404, Steps.boxes(auth).get("code").getAsInt());
        AppRunner.assertNoCleartext();

        // back closes the screen and brings the account screen forward, not a second one
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertTrue((shadowOf(screen).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void addRefusesMissingFieldsAndUnknownSerial() {
        Activity screen = open("13970021002");
        add(screen, "", "13912345678");
        assertEquals("卡盒序列号不能为空", ShadowToast.getTextOfLatestToast());
        add(screen, "SB2016000007", "");
        assertEquals("卡盒的电话号码不能为空", ShadowToast.getTextOfLatestToast());
        add(screen, "SB2099999999", "13912345678");
        assertTrue(AppRunner.runUntil(() -> "卡盒不存在".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(404, Steps.boxes(auth).get("code").getAsInt());
    }
}
