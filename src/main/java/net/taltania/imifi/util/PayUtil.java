/*
 * Starts a PayPal checkout for a single item. onBuyPressed picks the sandbox or live configuration
 * from its flag and starts PayPalService with it. It then builds a PayPalPayment whose one item
 * and payment details carry the same price, and launches PaymentActivity for a result. The
 * configuration and environment live in static fields that each call overwrites, and within one
 * call the same config object goes to both the service and the activity. unbindService stops the
 * service through an intent for the same class.
 */
package net.taltania.imifi.util;

import android.app.Activity;
import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalPaymentDetails;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;

/**
 * Paypal
 */
public class PayUtil {
    /**
     * Overwritten by every onBuyPressed call with either "sandbox" or "live", the value then given
     * to PayPalConfiguration.environment.
     */
    private static  String CONFIG_ENVIRONMENT = "sandbox";
    // 沙箱环境
    private static final String CONFIG_SANDBOX_CLIENT_ID = "YOUR_SANDBOX_CLIENT_ID";
    // 真实环境
    private static final String CONFIG_LIVE_CLIENT_ID = "YOUR_LIVE_CLIENT_ID";
    /**
     * Null until the first onBuyPressed call, which replaces it each time it runs.
     */
    private static PayPalConfiguration config = null;
    // Paypal请求码:支付
    private static final int REQUEST_CODE_PAYMENT = 107;
    // Paypal请求码:未来支付
    private static final int REQUEST_CODE_FUTURE_PAYMENT = 2;
    // Paypal请求码:认证
    private static final int REQUEST_CODE_PROFILE_SHARING = 3;

    /**
     * Buy
     *
     * @param activity
     */
    public static void onBuyPressed(final Activity activity, String totalPrice,String subject,String currencyType ,String buyGoodsName,int isHappenless) {
    	
    	// Only 0 selects the sandbox; any other value, such as 1 or -1, selects the live
    	// environment.
    	if(isHappenless==0){
    		CONFIG_ENVIRONMENT = "sandbox";
            config = new PayPalConfiguration().environment(CONFIG_ENVIRONMENT)
                    .clientId(CONFIG_SANDBOX_CLIENT_ID);
    	}else{
    		CONFIG_ENVIRONMENT = "live";
            config = new PayPalConfiguration().environment(CONFIG_ENVIRONMENT)
                    .clientId(CONFIG_LIVE_CLIENT_ID);
    	
    	}
       
        // 启动PayPal服务
        Intent intent = new Intent(activity, PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        // The service is started with the same configuration that is later passed to
        // PaymentActivity.
        activity.startService(intent);

        /*
         * 充值
         */
        // 传入发票,然后买的商品
        PayPalPayment thingToBuy = getThingToBuy(PayPalPayment.PAYMENT_INTENT_SALE,
                totalPrice, subject,currencyType);
        
       
        // 构建标准商品项,单位,价格,币种,id
        PayPalItem thisItem = getPayPalItem("充值",1,
                totalPrice, currencyType, buyGoodsName);
        // 可选的:小计,运费,税收,创建paypal细节对象
     
        PayPalItem items[] = {thisItem};

        // With one item of quantity 1, the item total equals totalPrice; for example, "9.99" gives
        // a subtotal of 9.99.
        BigDecimal subtotal = PayPalItem.getItemTotal(items);

        // Shipping and tax are zero, so the details add up to the subtotal, which matches the
        // payment amount built from the same totalPrice.
        BigDecimal shipping = new BigDecimal("0.0");
        BigDecimal tax = new BigDecimal("0.0");

        PayPalPaymentDetails paymentDetails = new PayPalPaymentDetails(
                shipping, subtotal, tax);

        // 设置PayPalPayment 的 items 和 paymentDetails
        thingToBuy.items(items).paymentDetails(paymentDetails);

        // PaymentActivity
        Intent intent2 = new Intent(activity, PaymentActivity.class);

        // 把上个Activity 传过来的,继续传给下个页面...,提交所有支付请求详细
        intent2.putExtra(PaymentActivity.EXTRA_PAYPAL_CONFIGURATION, config);
        intent2.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
        activity.startActivityForResult(intent2, REQUEST_CODE_PAYMENT);
    }

    /**
     * Paypal积键:构建个准备要买的信息 货币种类、销售价格,货币名称, 付款意图
     *
     * @return
     */
    public static PayPalPayment getThingToBuy(String paymentIntent, String totalPrice,String subject,String currencyType) {
        // new BigDecimal throws NumberFormatException when totalPrice is not a decimal string such
        // as "12.50". Nothing here catches it, so it reaches the caller of onBuyPressed.
        return new PayPalPayment(new BigDecimal(totalPrice), currencyType,
                subject, paymentIntent);
    }

    /*
     * PayPal 积键:构建标准商品项 getName 商品名称 getQuantity 购买数量 getPrice 价格 getCurrency
     * 币种 getSku 商品ID
     */
    public static PayPalItem getPayPalItem(String name,int num,String totalPrice,String currencyType,String buyGoodsName) {
        
        
        // The whole totalPrice becomes the unit price and the quantity given to PayPalItem is 1,
        // so the item total equals the payment amount.
        BigDecimal units = new BigDecimal(totalPrice);
        return new PayPalItem(name,1,units, currencyType, buyGoodsName);
    }

    /**
     * 关闭paypal Service 服务
     * 
     * @param activity
     */
    public static void unbindService(Activity activity) {
        // An intent naming the same service class as the one started in onBuyPressed is enough for
        // stopService to stop it.
        Intent unBIntent = new Intent(activity, PayPalService.class);
        activity.stopService(unBIntent);
    }

}
