package net.taltania.imifi.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 个人资料 (appuserinfo 的 response)。
 */
public class UserInfo implements Parcelable {
	private int id;
	/** 邮箱账号 */
	private String account;
	/** 名 */
	private String name_before;
	/** 姓 */
	private String name_after;
	/** 1 男, 0 女 */
	private int sex;
	/** 联系电话 */
	private String contact;
	/** 地址 */
	private String addr;
	/** 身份证号 */
	private String selfCode;

	public UserInfo() {
	}

	protected UserInfo(Parcel in) {
		id = in.readInt();
		account = in.readString();
		name_before = in.readString();
		name_after = in.readString();
		sex = in.readInt();
		contact = in.readString();
		addr = in.readString();
		selfCode = in.readString();
	}

	public int getId() {
		return id;
	}

	public String getAccount() {
		return account;
	}

	public String getName_before() {
		return name_before;
	}

	public void setName_before(String name_before) {
		this.name_before = name_before;
	}

	public String getName_after() {
		return name_after;
	}

	public void setName_after(String name_after) {
		this.name_after = name_after;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getSelfCode() {
		return selfCode;
	}

	public void setSelfCode(String selfCode) {
		this.selfCode = selfCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(account);
		dest.writeString(name_before);
		dest.writeString(name_after);
		dest.writeInt(sex);
		dest.writeString(contact);
		dest.writeString(addr);
		dest.writeString(selfCode);
	}

	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel in) {
			return new UserInfo(in);
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};
}
