package net.taltania.imifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import net.taltania.imifi.activity.FirstLauncherActivity;
import net.taltania.imifi.activity.IndexActivity;
import net.taltania.imifi.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (README): the launcher, the first-run guide, then MainActivity; prints each screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void startRunsToMainActivity() {
        AppRunner.prepare();
        Activity screen = AppRunner.launch();
        assertEquals(IndexActivity.class, screen.getClass());
        System.out.println(AppRunner.describe(screen));
        Activity next = AppRunner.follow(screen);
        assertNotNull(next);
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
        System.out.println(AppRunner.describe(main));
    }
}
