// Stand-in for the Alipay SDK (com.alipay.sdk.app): the pay task that takes a signed order and
// returns the outcome as "resultStatus={...};memo={...};result={...}". No Alipay is reachable here,
// so it answers cancelled (6001), unpaid. Only a test may set answerPaid, to have it pay (9000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	/** Test hook: when true, the order is paid. Nothing in the app sets it. */
	public static boolean answerPaid = false;

	/** The SDK shows its pay screens over this activity; the stand-in shows none. */
	public PayTask(Activity activity) {
	}

	/** Blocks until the payment ends; call it off the main thread. */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		if (answerPaid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
