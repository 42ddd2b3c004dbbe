// Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments): a payment to ask the payer
// for, handed to PaymentActivity.
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {

	public static final String PAYMENT_INTENT_SALE = "sale";

	final BigDecimal amount;
	final String currencyCode;
	final String shortDescription;
	final String paymentIntent;
	private PayPalItem[] items;
	private PayPalPaymentDetails paymentDetails;

	public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.shortDescription = shortDescription;
		this.paymentIntent = paymentIntent;
	}

	public PayPalPayment items(PayPalItem[] items) {
		this.items = items;
		return this;
	}

	public PayPalPayment paymentDetails(PayPalPaymentDetails paymentDetails) {
		this.paymentDetails = paymentDetails;
		return this;
	}
}
