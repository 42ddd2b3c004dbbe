package net.taltania.imifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import net.taltania.imifi.activity.FirstLauncherActivity;
import net.taltania.imifi.activity.IndexActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.PhoneLoginActivity;
import net.taltania.imifi.fragment.FindFragment;
import net.taltania.imifi.fragment.MyFragment;
import net.taltania.imifi.util.ReadFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start (README): the launcher, the first-run guide, then MainActivity; prints each screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    /** The splash asks the web service, the guide runs once, then MainActivity with the update prompt. */
    @Test
    public void startRunsToMainActivity() {
        AppRunner.prepare();
        Activity screen = AppRunner.launch();
        assertEquals(IndexActivity.class, screen.getClass());
        System.out.println(AppRunner.describe(screen));
        assertTrue(AppRunner.runUntil(() -> MyApplication.getInstance().latestVersion != null
                && ReadFile.getFile("countrys") != null, 10000));
        assertTrue(ReadFile.getFile("countrys").contains("name"));
        Activity next = AppRunner.follow(screen);
        assertEquals(FirstLauncherActivity.class, next.getClass());
        System.out.println(AppRunner.describe(next));
        ((ViewPager) next.findViewById(R.id.viewpager_launcher)).setCurrentItem(2);
        AppRunner.tap(next, "立即体验");
        assertTrue(AppRunner.follow(next) instanceof MainActivity);
        // The guide is the way in on the first run only; the next start goes to MainActivity after 2 s.
        screen = AppRunner.launch();
        AppRunner.idleFor(2000);
        Activity main = AppRunner.follow(screen);
        assertTrue(main instanceof MainActivity);
        AppRunner.runUntil(() -> ShadowDialog.getLatestDialog() != null, 3000);
        Dialog update = ShadowDialog.getLatestDialog();
        assertNotNull(update);
        String prompt = ((TextView) update.findViewById(R.id.dialog_all_message)).getText().toString();
        assertTrue(prompt, prompt.contains(MyApplication.getInstance().latestVersion));
        System.out.println(AppRunner.describe(main));
    }

    /** The four tabs; the shop needs a login; back pressed twice leaves. */
    @Test
    public void mainShellTabs() {
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "商城");
        assertEquals(PhoneLoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        AppRunner.tap(main, "发现");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tab3") instanceof FindFragment);
        AppRunner.tap(main, "我的");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tab4").isVisible());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tab4") instanceof MyFragment);
        System.out.println(AppRunner.describe(main));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
        // the second press leaves the app: it finishes and ends the process, which is caught here
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(main.isFinishing());
    }
}
