package net.taltania.imifi.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.BannersActivity;
import net.taltania.imifi.activity.ImifiActivity;
import net.taltania.imifi.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The promotions from the web service, and a promotion's page in the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    @Test
    public void promotionsListTheServicesOffersWithPriceAndDates() {
        MainActivity main = AppRunner.toMain();
        AppRunner.tap(main, "发现");
        AppRunner.tap(main, "爱菲活动");
        Activity promos = AppRunner.follow(main);
        assertEquals(ImifiActivity.class, promos.getClass());
        ListView lv = (ListView) promos.findViewById(R.id.lv_imifi_activity);
        assertTrue(AppRunner.runUntil(() -> lv.getChildCount() == 1, 5000));
        View row = lv.getChildAt(0);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String end = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
        assertEquals("Wi-Fi全球月卡 2GB", text(row, R.id.desc_activity));
        assertEquals("价        格:  ￥99", text(row, R.id.price_activity));
        assertEquals("开始时间:  " + day, text(row, R.id.start_time_activity));
        assertEquals("结束时间:   " + end, text(row, R.id.end_time_activity));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aPromotionsPageOpensInTheInAppBrowser() throws Exception {
        AppRunner.prepare();
        // as a banner of the product carousel opens it: its url and title
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BannersActivity.class)
                .putExtra("URL", "promo/1.html").putExtra("title", "日本流量特惠");
        Activity page = AppRunner.start(i);
        assertEquals("日本流量特惠", ((TextView) page.findViewById(R.id.imifi_title_str)).getText().toString());
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.imifi_help_web_view)).getLastLoadedUrl();
        assertEquals("http://www.vendor.example/promo/1.html", url);
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<h1>日本流量特惠</h1>") && html.contains("日本每日套餐30元"));
        }
        page.findViewById(R.id.imifi_back_btn).performClick();
        assertTrue(page.isFinishing());
    }
}
