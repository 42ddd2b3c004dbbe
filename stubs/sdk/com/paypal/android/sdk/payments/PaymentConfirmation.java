// Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments): the proof of a completed
// payment that PaymentActivity returns with RESULT_OK.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {

	private final PayPalPayment payment;
	private final String state;

	PaymentConfirmation(PayPalPayment payment, String state) {
		this.payment = payment;
		this.state = state;
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject response = new JSONObject();
		response.put("state", state);
		response.put("intent", payment.paymentIntent);
		response.put("amount", payment.amount.toPlainString());
		response.put("currency_code", payment.currencyCode);
		response.put("short_description", payment.shortDescription);
		JSONObject json = new JSONObject();
		json.put("response_type", "payment");
		json.put("response", response);
		return json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(payment);
		dest.writeString(state);
	}

	public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
		public PaymentConfirmation createFromParcel(Parcel source) {
			return new PaymentConfirmation((PayPalPayment) source.readSerializable(), source.readString());
		}

		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}
