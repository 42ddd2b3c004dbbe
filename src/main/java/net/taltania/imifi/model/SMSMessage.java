package net.taltania.imifi.model;

import android.graphics.Bitmap;

/**
 * 短信 (本地数据库 imifi_message)。
 */
public class SMSMessage {
	/** 联系人 */
	private String person;
	/** 号码 */
	private String address;
	/** 内容 */
	private String body;
	/** 时间 */
	private String date;
	/** 收发类型 (1 或 2) */
	private int type;
	/** 联系人头像 */
	private Bitmap contactPhoto;

	public SMSMessage() {
	}

	public SMSMessage(String person, String address, String body, String date, int type) {
		this.person = person;
		this.address = address;
		this.body = body;
		this.date = date;
		this.type = type;
	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setContactPhoto(Bitmap contactPhoto) {
		this.contactPhoto = contactPhoto;
	}
}
