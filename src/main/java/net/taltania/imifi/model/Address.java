package net.taltania.imifi.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 收货地址 (usergetallmalladdr / usermalladdr 的 response)。
 */
public class Address implements Parcelable {
	private int id;
	/** 收货人 */
	private String name;
	/** 联系电话 */
	private String phone;
	/** 州/省 */
	private String state;
	/** 城市 */
	private String city;
	/** 街道地址 */
	private String street;
	/** 邮编 */
	private String zipcode;
	/** 1 默认地址, 0 否 */
	private int is_default;

	public Address() {
	}

	protected Address(Parcel in) {
		id = in.readInt();
		name = in.readString();
		phone = in.readString();
		state = in.readString();
		city = in.readString();
		street = in.readString();
		zipcode = in.readString();
		is_default = in.readInt();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getState() {
		return state;
	}

	public String getCity() {
		return city;
	}

	public String getStreet() {
		return street;
	}

	public String getZipcode() {
		return zipcode;
	}

	public int getIs_default() {
		return is_default;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(phone);
		dest.writeString(state);
		dest.writeString(city);
		dest.writeString(street);
		dest.writeString(zipcode);
		dest.writeInt(is_default);
	}

	public static final Creator<Address> CREATOR = new Creator<Address>() {
		@Override
		public Address createFromParcel(Parcel in) {
			return new Address(in);
		}

		@Override
		public Address[] newArray(int size) {
			return new Address[size];
		}
	};
}
