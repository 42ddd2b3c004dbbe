package net.taltania.imifi.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 卡盒中的 SIM 卡。
 */
public class Sim implements Parcelable {
	private int id;
	/** 状态 (0 或 1) */
	private int flag;
	/** 电话号码 */
	private String phone;
	private String imsi;
	/** 语音服务已启用 */
	private boolean voice;
	/** 数据服务已启用 */
	private boolean data;

	public Sim() {
	}

	protected Sim(Parcel in) {
		id = in.readInt();
		flag = in.readInt();
		phone = in.readString();
		imsi = in.readString();
		voice = in.readByte() != 0;
		data = in.readByte() != 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public boolean isVoice() {
		return voice;
	}

	public void setVoice(boolean voice) {
		this.voice = voice;
	}

	public boolean isData() {
		return data;
	}

	public void setData(boolean data) {
		this.data = data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(flag);
		dest.writeString(phone);
		dest.writeString(imsi);
		dest.writeByte((byte) (voice ? 1 : 0));
		dest.writeByte((byte) (data ? 1 : 0));
	}

	public static final Creator<Sim> CREATOR = new Creator<Sim>() {
		@Override
		public Sim createFromParcel(Parcel in) {
			return new Sim(in);
		}

		@Override
		public Sim[] newArray(int size) {
			return new Sim[size];
		}
	};
}
