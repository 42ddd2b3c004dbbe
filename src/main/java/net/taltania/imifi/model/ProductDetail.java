package net.taltania.imifi.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品详细参数。
 */
public class ProductDetail implements Parcelable {
	/** 型号 */
	private String model;
	/** 价格 */
	private String money;
	/** 描述 */
	private String product_info;
	/** 颜色 */
	private String product_color;
	/** 品牌 */
	private String product_brand;
	/** 型号 */
	private String product_model;
	/** 电池 */
	private String product_battery;
	/** 待机时间 */
	private String product_stand_by_time;
	/** 尺寸 */
	private String product_size;
	/** 重量 */
	private String product_weight;

	public ProductDetail() {
	}

	protected ProductDetail(Parcel in) {
		model = in.readString();
		money = in.readString();
		product_info = in.readString();
		product_color = in.readString();
		product_brand = in.readString();
		product_model = in.readString();
		product_battery = in.readString();
		product_stand_by_time = in.readString();
		product_size = in.readString();
		product_weight = in.readString();
	}

	public String getModel() {
		return model;
	}

	public String getMoney() {
		return money;
	}

	public String getProduct_info() {
		return product_info;
	}

	public String getProduct_color() {
		return product_color;
	}

	public String getProduct_brand() {
		return product_brand;
	}

	public String getProduct_model() {
		return product_model;
	}

	public String getProduct_battery() {
		return product_battery;
	}

	public String getProduct_stand_by_time() {
		return product_stand_by_time;
	}

	public String getProduct_size() {
		return product_size;
	}

	public String getProduct_weight() {
		return product_weight;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(model);
		dest.writeString(money);
		dest.writeString(product_info);
		dest.writeString(product_color);
		dest.writeString(product_brand);
		dest.writeString(product_model);
		dest.writeString(product_battery);
		dest.writeString(product_stand_by_time);
		dest.writeString(product_size);
		dest.writeString(product_weight);
	}

	public static final Creator<ProductDetail> CREATOR = new Creator<ProductDetail>() {
		@Override
		public ProductDetail createFromParcel(Parcel in) {
			return new ProductDetail(in);
		}

		@Override
		public ProductDetail[] newArray(int size) {
			return new ProductDetail[size];
		}
	};
}
