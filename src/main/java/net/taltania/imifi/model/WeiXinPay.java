package net.taltania.imifi.model;

/**
 * 微信支付参数 (wx/pay 的 response)。
 */
public class WeiXinPay {
	private String appId;
	private String partnerId;
	private String prepayId;
	private String nonce_str;
	private long timeStamp;
	private String sign;

	public String getAppId() {
		return appId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public String getPrepayId() {
		return prepayId;
	}

	public String getNonce_str() {
		return nonce_str;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public String getSign() {
		return sign;
	}
}
