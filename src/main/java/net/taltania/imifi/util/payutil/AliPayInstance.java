package net.taltania.imifi.util.payutil;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

import net.taltania.imifi.MyApplication;

/**
 * 支付宝支付: hands an order to the Alipay SDK and posts its result string to the caller's handler
 * as what = MyApplication.SDK_PAY_FLAG (11); PayResult reads it.
 */
public class AliPayInstance {

	private static AliPayInstance instance = null;

	public static synchronized AliPayInstance getInstance() {
		if (instance == null) {
			instance = new AliPayInstance();
		}
		return instance;
	}

	/**
	 * PayTask.pay blocks until the payment ends, so it runs on its own thread.
	 */
	public void pay(final Activity activity, final String orderInfo, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				PayTask payTask = new PayTask(activity);
				String result = payTask.pay(orderInfo, true);
				Message msg = new Message();
				msg.what = MyApplication.SDK_PAY_FLAG;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}
}
