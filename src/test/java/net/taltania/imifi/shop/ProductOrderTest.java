package net.taltania.imifi.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.alipay.sdk.app.PayTask;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.ProductOrderActivity;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Product orders per tab; cancel an unpaid one, pay one again. */
@RunWith(RobolectricTestRunner.class)
public class ProductOrderTest {

    @After
    public void unpaidAgain() {
        PayTask.answerPaid = false;
    }

    @Test
    public void ordersPerTabCancelAndPayAgain() throws JSONException {
        MainActivity main = ShopSteps.loggedIn("13800370001");
        // two orders the account placed earlier and did not pay
        ShopSteps.call("app/userbuymallbyid?id=101&num=1&type=0");
        ShopSteps.call("app/userbuymallbyid?id=201&num=2&type=0");
        AppRunner.tap(main, "我的");
        AppRunner.tap(main, "订单查询");
        Activity orders = AppRunner.follow(main);
        assertEquals(ProductOrderActivity.class, orders.getClass());
        assertTrue(AppRunner.runUntil(() -> "没有购买产品记录".equals(ShadowToast.getTextOfLatestToast()), 10000));

        AppRunner.tap(orders, "未付款");
        View open = ShopSteps.page(orders, 1);
        assertTrue(AppRunner.runUntil(() -> AppRunner.describe(orders).contains("SIM Box S4")
                && AppRunner.describe(orders).contains("iMiFi M1"), 10000));
        assertTrue(AppRunner.describe(orders).contains("￥598.00"));
        AppRunner.tapIn(open, "删除订单"); // the newest first: the SIM boxes
        assertTrue(AppRunner.runUntil(() -> "删除记录成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(AppRunner.describe(orders).contains("SIM Box S4"));
        assertEquals(1, ShopSteps.call("app/userproductorderlist?flag=1").getJSONArray("response").length());

        AppRunner.tapIn(open, "付款");
        assertTrue(AppRunner.runUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(AppRunner.describe(orders).contains("iMiFi M1"));
        String number = ShopTest.text(open.findViewById(R.id.imifi_product_order_buy_style));
        PayTask.answerPaid = true;
        AppRunner.tapIn(open, "付款");
        assertTrue(AppRunner.runUntil(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(AppRunner.describe(orders).contains("iMiFi M1"));
        // the provider tells the service that the order it was handed is paid
        assertTrue(stubs.web.WebService.notifyPaid(number));

        AppRunner.tap(orders, "已付款");
        assertTrue(AppRunner.runUntil(() -> AppRunner.describe(orders).contains(number), 10000));
        assertTrue(AppRunner.describe(orders).contains("iMiFi M1"));
    }
}
