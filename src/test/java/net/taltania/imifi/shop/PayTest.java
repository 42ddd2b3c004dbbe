package net.taltania.imifi.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.activity.PaySelectedActivity;
import net.taltania.imifi.activity.RateMoneyActivity;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Paying by Alipay, WeChat or PayPal (in a chosen currency); the SDKs' stand-ins answer unpaid unless a test says paid. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @After
    public void unpaidAgain() {
        PayTask.answerPaid = false;
        PaymentActivity.answerPaid = false;
        WXAPIFactory.wxAppInstalled = false;
    }

    /** From the order: the pay choice, with the quantity's total; the product is bought as one order per try. */
    private static Activity paySelected(String phone) {
        MainActivity main = ShopSteps.loggedIn(phone);
        ShopSteps.savedAddress("李四", phone, "北京", "北京", "长安街1号");
        Activity detail = ShopSteps.productDetail(main, 0);
        AppRunner.tap(detail, "立即购买");
        AppRunner.tapIn(ShopSteps.popup().getContentView(), "确定");
        Activity order = AppRunner.follow(detail);
        AppRunner.runUntil(() -> "李四".equals(ShopTest.text(order, R.id.imifi_commit_order_user_name)), 10000);
        AppRunner.tap(order, "提交订单");
        Activity pay = AppRunner.follow(order);
        assertEquals(PaySelectedActivity.class, pay.getClass());
        assertEquals("￥399.00", ShopTest.text(pay, R.id.imifi_select_alipay_money_text));
        return pay;
    }

    /** PayPal: the currency picked on RateMoneyActivity, then the PayPal screen; returns it once it has answered. */
    private static Activity payPalIn(Activity pay, String currencyName) {
        AppRunner.tap(pay, "PayPal");
        AppRunner.tap(pay, "确认支付");
        Activity rates = AppRunner.follow(pay);
        assertEquals(RateMoneyActivity.class, rates.getClass());
        assertTrue(AppRunner.runUntil(() -> AppRunner.describe(rates).contains(currencyName), 10000));
        AppRunner.tap(rates, currencyName);
        AppRunner.tap(rates, "确定");
        AppRunner.returnResult(rates, pay);
        AppRunner.settle();
        AppRunner.idleFor(1000);
        Activity[] payPal = new Activity[1];
        assertTrue(AppRunner.runUntil(() -> (payPal[0] = AppRunner.follow(pay)) != null, 10000));
        assertEquals(PaymentActivity.class, payPal[0].getClass());
        AppRunner.returnResult(payPal[0], pay);
        return payPal[0];
    }

    @Test
    public void alipayAndPayPalInChosenCurrencyComeBackUnpaid() throws JSONException {
        Activity pay = paySelected("13800350001");
        AppRunner.tap(pay, "确认支付");
        assertTrue(AppRunner.runUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()), 10000));

        Activity payPal = payPalIn(pay, "美元");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payPal).getResultCode());
        // 399.00 at the server's rate 0.1450, to 2 places
        assertEquals("USD:57.86", ShopTest.text(pay, R.id.imifi_select_alipay_money_text));
        assertEquals(2, ShopSteps.call("app/userproductorderlist?flag=1").getJSONArray("response").length());
        assertEquals(0, ShopSteps.call("app/userproductorderlist?flag=0").getJSONArray("response").length());
    }

    @Test
    public void paidPayPalOrderReachesTheService() throws JSONException {
        Activity pay = paySelected("13800350002");
        PaymentActivity.answerPaid = true;
        payPalIn(pay, "港币");
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());
        // the provider tells the service that the order it was handed is paid
        assertTrue(stubs.web.WebService.notifyPaid(stubs.web.WebService.lastOrder("13800350002")));
        assertEquals("iMiFi M1", ShopSteps.call("app/userproductorderlist?flag=0").getJSONArray("response")
                .getJSONObject(0).getString("model"));
    }

    @Test
    public void weChatAndPayPalOnThePaymentScreen() {
        MainActivity main = ShopSteps.loggedIn("13800350003");
        ShopSteps.call("app/updateuserbindseq?seq=I10DEV350003");
        Activity pay = RechargeTest.topUp(RechargeTest.recharge(main), "充值100元");
        assertEquals("￥ 100.0", ShopTest.text(pay, R.id.pay_money_count));
        AppRunner.tap(pay, "微信支付");
        AppRunner.tap(pay, "确认支付");
        assertTrue(AppRunner.runUntil(() -> "微信客户端未安装,请确认".equals(ShadowToast.getTextOfLatestToast()), 10000));

        WXAPIFactory.wxAppInstalled = true;
        AppRunner.tap(pay, "确认支付");
        assertTrue(AppRunner.runUntil(() -> "正在跳转到支付页面".equals(ShadowToast.getTextOfLatestToast()), 10000));

        AppRunner.tap(pay, "PayPal");
        assertEquals(View.VISIBLE, pay.findViewById(R.id.currency_select).getVisibility());
        AppRunner.tap(pay, "欧元");
        assertEquals("€ 13.3", ShopTest.text(pay, R.id.pay_money_count));
        AppRunner.tap(pay, "确认支付");
        Activity[] payPal = new Activity[1];
        assertTrue(AppRunner.runUntil(() -> (payPal[0] = AppRunner.follow(pay)) != null, 10000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payPal[0]).getResultCode());
    }

    @Test
    public void chargeScreenAlipayComesBackUnpaid() throws JSONException {
        MainActivity main = ShopSteps.loggedIn("13800350004");
        ShopSteps.call("app/updateuserbindseq?seq=I10DEV350004");
        // declared with its action; nothing in the app opens it
        Activity charge = AppRunner.start(new Intent("net.taltania.imifi.activity.ChargeActivity"));
        assertTrue(AppRunner.runUntil(() -> "I10DEV350004".equals(
                ShopTest.text(charge, R.id.imifi_device_code)), 10000));
        AppRunner.tap(charge, "立即充值");
        assertTrue(AppRunner.runUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("0.00", ShopSteps.call("app/getuserstatus").getJSONObject("response").getString("money"));
    }
}
