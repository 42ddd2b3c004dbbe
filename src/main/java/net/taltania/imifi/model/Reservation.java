package net.taltania.imifi.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 预约 (app/listorder 的 response)。
 */
public class Reservation implements Parcelable {
	private int id;
	/** 开始时间 */
	private long begin;
	/** 结束时间 */
	private long end;
	private String imsi;
	/** 电话号码 */
	private String phoneNum;
	/** 国家/地区代码 */
	private String ops_code;
	/** 1 开通电话 */
	private int phone;
	/** 1 开通数据 */
	private int data;

	public Reservation() {
	}

	protected Reservation(Parcel in) {
		id = in.readInt();
		begin = in.readLong();
		end = in.readLong();
		imsi = in.readString();
		phoneNum = in.readString();
		ops_code = in.readString();
		phone = in.readInt();
		data = in.readInt();
	}

	public int getId() {
		return id;
	}

	public long getBegin() {
		return begin;
	}

	public long getEnd() {
		return end;
	}

	public String getImsi() {
		return imsi;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getOps_code() {
		return ops_code;
	}

	public int getPhone() {
		return phone;
	}

	public int getData() {
		return data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeLong(begin);
		dest.writeLong(end);
		dest.writeString(imsi);
		dest.writeString(phoneNum);
		dest.writeString(ops_code);
		dest.writeInt(phone);
		dest.writeInt(data);
	}

	public static final Creator<Reservation> CREATOR = new Creator<Reservation>() {
		@Override
		public Reservation createFromParcel(Parcel in) {
			return new Reservation(in);
		}

		@Override
		public Reservation[] newArray(int size) {
			return new Reservation[size];
		}
	};
}
