package net.taltania.imifi.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.CommitOrderActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.ProductBuyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shop's catalogue, the product list and detail, colour and quantity to the order with its address and total. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Test
    public void catalogueDetailColourQuantityToOrder() {
        MainActivity main = ShopSteps.loggedIn("13800340001");
        ShopSteps.savedAddress("张三", "13800340001", "广东", "深圳", "科技园1号");
        AppRunner.tap(main, "商城");
        ListView shop = (ListView) main.findViewById(R.id.shop_product_list);
        assertTrue(AppRunner.runUntil(() -> shop.getCount() == 2, 10000));
        String home = AppRunner.describe(main);
        assertTrue(home, home.contains("爱米菲3G随身Wi-Fi") && home.contains("四卡SIM卡盒") && home.contains("￥399"));

        Activity list = AppRunner.start(new Intent(main, ProductBuyActivity.class));
        ListView rows = (ListView) list.findViewById(R.id.imifi_product_buy_list_view);
        assertTrue(AppRunner.runUntil(() -> rows.getCount() == 2, 10000));
        list.finish();

        Activity detail = ShopSteps.productDetail(main, 0);
        // the carousel: one page per image of the first colour
        assertTrue(AppRunner.runUntil(() -> detail.findViewById(R.id.viewPager) != null
                && ((ViewPager) detail.findViewById(R.id.viewPager)).getAdapter().getCount() == 2, 10000));
        assertEquals("iMiFi M1", text(detail, R.id.tv_ProductName));
        AppRunner.tap(detail, "立即购买");
        PopupWindow choose = ShopSteps.popup();
        assertTrue(choose.isShowing());
        AppRunner.tapIn(choose.getContentView(), "黑色 (iMiFi M1) ");
        assertEquals("已选：黑色 (iMiFi M1) ", text(choose.getContentView().findViewById(R.id.tv_ProductConfirm)));
        TextView count = choose.getContentView().findViewById(R.id.tv_ProductCount);
        count.setText("");
        AppRunner.tapIn(choose.getContentView(), "+");
        assertEquals("1", text(count));
        AppRunner.tapIn(choose.getContentView(), "+");
        AppRunner.tapIn(choose.getContentView(), "确定");

        Activity order = AppRunner.follow(detail);
        assertEquals(CommitOrderActivity.class, order.getClass());
        assertTrue(AppRunner.runUntil(() -> "张三".equals(text(order, R.id.imifi_commit_order_user_name)), 10000));
        assertEquals("广东 深圳 科技园1号", text(order, R.id.imifi_commit_order_user_address));
        assertEquals("黑色", text(order, R.id.imifi_commit_order_product_color));
        assertEquals("2", text(order, R.id.imifi_commit_order_product_number));
        assertEquals("需要支付￥798.00元\n(免运费)", text(order, R.id.imifi_commit_order_product_sumprice));
    }

    @Test
    public void orderWithoutAddressIsRefused() {
        MainActivity main = ShopSteps.loggedIn("13800340002");
        Activity detail = ShopSteps.productDetail(main, 1);
        AppRunner.tap(detail, "立即购买");
        AppRunner.tapIn(ShopSteps.popup().getContentView(), "确定");
        Activity order = AppRunner.follow(detail);
        AppRunner.runUntil(() -> false, 1000);
        assertEquals("请输入收货地址", text(order, R.id.imifi_commit_order_user_address));
        AppRunner.tap(order, "提交订单");
        assertEquals("没有填写送货地址，请填写后提交", ShadowToast.getTextOfLatestToast());
        assertNull(AppRunner.follow(order));
    }

    static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    static String text(android.view.View v) {
        return ((TextView) v).getText().toString();
    }
}
