// Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments): the screen where the payer
// approves a payment. No PayPal account is reachable here, so it finishes at once unpaid
// (RESULT_CANCELED). Only a test may set answerPaid, to have it approve the payment it was given.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

	public static final String EXTRA_PAYPAL_CONFIGURATION = PayPalService.EXTRA_PAYPAL_CONFIGURATION;
	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
	public static final int RESULT_EXTRAS_INVALID = 2;

	/** Test hook: when true, the payment is approved. Nothing in the app sets it. */
	public static boolean answerPaid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayPalPayment payment = (PayPalPayment) getIntent().getSerializableExtra(EXTRA_PAYMENT);
		if (payment == null || getIntent().getSerializableExtra(EXTRA_PAYPAL_CONFIGURATION) == null) {
			setResult(RESULT_EXTRAS_INVALID);
		} else if (answerPaid) {
			Intent data = new Intent();
			data.putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(payment, "approved"));
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
