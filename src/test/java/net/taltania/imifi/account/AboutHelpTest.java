package net.taltania.imifi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.AboutActivity;
import net.taltania.imifi.activity.HelpActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.ProtocalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About with the agreement, and help, from the me tab. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    private static String page(Activity a) {
        WebView web = (WebView) a.findViewById(R.id.imifi_help_web_view);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aboutOpensTheAgreementAndHelpShowsItsPage() {
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "我的");
        AppRunner.tap(main, "关于我们");
        Activity about = Acc.open(main, AboutActivity.class);
        assertEquals("关于我们", ((TextView) about.findViewById(R.id.imifi_title_str)).getText().toString());
        AppRunner.tap(about, "用户协议");
        Activity agreement = Acc.open(about, ProtocalActivity.class);
        assertEquals("用户协议", ((TextView) agreement.findViewById(R.id.imifi_title_str)).getText().toString());
        assertTrue(page(agreement).contains("我们保证不会出售或者分享您的个人信息给第三方"));
        agreement.findViewById(R.id.imifi_back_btn).performClick();
        AppRunner.settle();
        about.findViewById(R.id.imifi_back_btn).performClick();
        AppRunner.settle();

        AppRunner.tap(main, "问题帮助");
        Activity help = Acc.open(main, HelpActivity.class);
        assertEquals("帮助", ((TextView) help.findViewById(R.id.imifi_title_str)).getText().toString());
        assertTrue(page(help).contains("爱米菲3G无线上网宝是为了方便出游人士打造的路由器"));
    }
}
