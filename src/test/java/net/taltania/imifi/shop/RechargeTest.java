package net.taltania.imifi.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.alipay.sdk.app.PayTask;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.PaymentActivity;
import net.taltania.imifi.activity.RechargeFrameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Top-up amounts to the payment screen; a data package paid from the balance. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    @After
    public void unpaidAgain() {
        PayTask.answerPaid = false;
    }

    /** The home tab's 充值 icon: the recharge screen, once the account's balance and the amounts have loaded. */
    static Activity recharge(MainActivity main) {
        main.getWindow().getDecorView().findViewWithTag("net.taltania.imifi.activity.RechargeFrameActivity").performClick();
        Activity frame = AppRunner.follow(main);
        assertEquals(RechargeFrameActivity.class, frame.getClass());
        assertTrue(AppRunner.runUntil(() -> AppRunner.describe(frame).contains("充值50元")
                && !AppRunner.describe(frame).contains("尚未登录账户"), 10000));
        return frame;
    }

    /** An amount on the balance page, 立即充值: the payment screen. */
    static Activity topUp(Activity frame, String amount) {
        AppRunner.tapIn(ShopSteps.page(frame, 0), amount);
        loaded(ShopSteps.page(frame, 0));
        AppRunner.tapIn(ShopSteps.page(frame, 0), "立即充值");
        Activity pay = AppRunner.follow(frame);
        assertEquals(PaymentActivity.class, pay.getClass());
        return pay;
    }

    /** 立即充值 takes no tap while the page's package list loads under its progress dialog. */
    private static void loaded(View page) {
        assertTrue(AppRunner.runUntil(() -> page.findViewById(R.id.imifi_charge_btn).isClickable(), 10000));
    }

    private static String balance(Activity frame, int page) {
        return ShopTest.text(ShopSteps.page(frame, page).findViewById(R.id.imifi_current_money));
    }

    /** The data packages page: a package, 立即充值, and yes to paying it from the balance. */
    private static void buyPackage(Activity frame, String title) {
        AppRunner.tap(frame, "流量套餐");
        View flow = ShopSteps.page(frame, 1);
        assertTrue(AppRunner.runUntil(() -> AppRunner.find(flow, title) != null, 10000));
        AppRunner.tapIn(flow, title);
        loaded(flow);
        AppRunner.tapIn(flow, "立即充值");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("购买套餐溫馨提醒", ShopTest.text(ask.findViewById(R.id.dialog_all_title)));
        AppRunner.tapIn(ask.getWindow().getDecorView(), "确定");
    }

    @Test
    public void topUpThenDataPackageFromTheBalance() {
        MainActivity main = ShopSteps.loggedIn("13800360001");
        ShopSteps.call("app/updateuserbindseq?seq=I10DEV360001");
        Activity frame = recharge(main);
        assertEquals("I10DEV360001", ShopTest.text(ShopSteps.page(frame, 0).findViewById(R.id.imifi_device_code)));
        assertEquals("账户余额：￥0.00元RMB", balance(frame, 0));
        Activity pay = topUp(frame, "充值100元");
        assertEquals("￥ 100.0", ShopTest.text(pay, R.id.pay_money_count));
        PayTask.answerPaid = true;
        AppRunner.tap(pay, "确认支付");
        assertTrue(AppRunner.runUntil(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(pay.isFinishing());
        // the provider tells the service that the top-up it was handed is paid
        assertTrue(stubs.web.WebService.notifyPaid(stubs.web.WebService.lastOrder("13800360001")));

        buyPackage(frame, "100M");
        assertTrue(AppRunner.runUntil(() -> "购买成功，100M已到账".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(AppRunner.runUntil(() -> "账户余额：￥90.00元RMB".equals(balance(frame, 1)), 10000));
        AppRunner.assertNoCleartext();
    }

    @Test
    public void shortBalanceOffersPayingThePackageElsewhere() {
        MainActivity main = ShopSteps.loggedIn("13800360002");
        ShopSteps.call("app/updateuserbindseq?seq=I10DEV360002");
        Activity frame = recharge(main);
        buyPackage(frame, "500M");
        assertTrue(AppRunner.runUntil(() -> "购买异常提醒".equals(
                ShopTest.text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_all_title))), 10000));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("余额不足，需支付￥45.00,是否使用第三方支付？", ShopTest.text(offer.findViewById(R.id.dialog_all_message)));
        AppRunner.tapIn(offer.getWindow().getDecorView(), "确定");
        Activity pay = AppRunner.follow(frame);
        assertEquals(PaymentActivity.class, pay.getClass());
        assertEquals("￥ 45.0", ShopTest.text(pay, R.id.pay_money_count));
        AppRunner.tap(pay, "确认支付");
        assertTrue(AppRunner.runUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("账户余额：￥0.00元RMB", balance(frame, 1));
    }
}
