// Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments): the merchant configuration
// handed to PayPalService and PaymentActivity.
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PayPalConfiguration implements Serializable {

	private String environment;
	private String clientId;

	public PayPalConfiguration environment(String environment) {
		this.environment = environment;
		return this;
	}

	public PayPalConfiguration clientId(String clientId) {
		this.clientId = clientId;
		return this;
	}
}
