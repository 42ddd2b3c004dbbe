package net.taltania.imifi.model;

public class PhoneNumber {
	/** 电话号码 */
	private String phone;
	private String imsi;

	public String getPhone() {
		return phone;
	}

	public String getImsi() {
		return imsi;
	}
}
