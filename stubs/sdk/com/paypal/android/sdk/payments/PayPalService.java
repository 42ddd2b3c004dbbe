// Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments): the SDK's background
// service. The stand-in talks to no PayPal server, so the service only runs until it is stopped.
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service {

	public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
