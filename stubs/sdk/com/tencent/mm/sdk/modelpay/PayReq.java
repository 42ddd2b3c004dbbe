// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.modelpay): a pay request handed to the
// WeChat app through IWXAPI.sendReq.
package com.tencent.mm.sdk.modelpay;

public class PayReq {

	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;
	public String extData;
}
