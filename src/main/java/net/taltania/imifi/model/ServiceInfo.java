package net.taltania.imifi.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 已预订的服务。
 */
public class ServiceInfo implements Parcelable {
	private int id;
	/** 国家/地区 id */
	private String ops;
	/** 下单时间 */
	private long date;
	/** 开始时间 */
	private long begin;
	/** 结束时间 */
	private long end;
	/** 预订的日期, 以逗号分隔 */
	private String days;
	/** 金额 */
	private String num;
	/** 1 可取消 */
	private int flag;

	public ServiceInfo() {
	}

	protected ServiceInfo(Parcel in) {
		id = in.readInt();
		ops = in.readString();
		date = in.readLong();
		begin = in.readLong();
		end = in.readLong();
		days = in.readString();
		num = in.readString();
		flag = in.readInt();
	}

	public int getId() {
		return id;
	}

	public String getOps() {
		return ops;
	}

	public long getDate() {
		return date;
	}

	public long getBegin() {
		return begin;
	}

	public long getEnd() {
		return end;
	}

	public String getDays() {
		return days;
	}

	public String getNum() {
		return num;
	}

	public int getFlag() {
		return flag;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(ops);
		dest.writeLong(date);
		dest.writeLong(begin);
		dest.writeLong(end);
		dest.writeString(days);
		dest.writeString(num);
		dest.writeInt(flag);
	}

	public static final Creator<ServiceInfo> CREATOR = new Creator<ServiceInfo>() {
		@Override
		public ServiceInfo createFromParcel(Parcel in) {
			return new ServiceInfo(in);
		}

		@Override
		public ServiceInfo[] newArray(int size) {
			return new ServiceInfo[size];
		}
	};
}
