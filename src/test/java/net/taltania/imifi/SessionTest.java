package net.taltania.imifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every request rests on: the server's cookie is kept and sent back, its JSON becomes beans. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test
    public void cookieIsKeptAndUserJsonMapsToTheBean() {
        AppRunner.account("13800000002", "abc123");
        MainActivity main = AppRunner.toMain();
        String cookie = AppUtils.getLocalCookie(main);
        assertTrue(cookie, cookie.startsWith("JSESSIONID="));
        assertNull(MyApplication.getInstance().getUserData());
        AppRunner.login(main, "13800000002", "abc123");
        // the login went out with the kept cookie, so the server's session is the same one
        assertEquals(cookie.split(";")[0], AppUtils.getLocalCookie(main).split(";")[0]);
        assertTrue(MyApplication.getInstance().getAuthorize_id().length() > 0);
        assertEquals(MyApplication.getInstance().getUserData().getAuthorize_id(),
                MyApplication.getInstance().getAuthorize_id());
    }
}
