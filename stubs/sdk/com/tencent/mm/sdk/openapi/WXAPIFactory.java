// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi): makes IWXAPI handles. There is no
// WeChat app here, so a handle answers "not installed" and hands no request on: nothing is paid.
// Only a test may set wxAppInstalled, to have the handles answer as if WeChat were there.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	/** Test hook: when true, WeChat counts as installed. Nothing in the app sets it. */
	public static boolean wxAppInstalled = false;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return wxAppInstalled;
			}

			public boolean isWXAppInstalled() {
				return wxAppInstalled;
			}

			public boolean isWXAppSupportAPI() {
				return wxAppInstalled;
			}

			public boolean sendReq(PayReq req) {
				return wxAppInstalled;
			}
		};
	}
}
