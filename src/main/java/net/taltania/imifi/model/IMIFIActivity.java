package net.taltania.imifi.model;

/**
 * 活动 (packmonthmall 的 response)。
 */
public class IMIFIActivity {
	/** 图片路径 */
	private String img;
	/** 价格 */
	private String price;
	/** 开始时间 */
	private long begin_date;
	/** 结束时间 */
	private long end_date;
	/** 描述 */
	private String title;

	public String getImg() {
		return img;
	}

	public String getPrice() {
		return price;
	}

	public long getBegin_date() {
		return begin_date;
	}

	public long getEnd_date() {
		return end_date;
	}

	public String getTitle() {
		return title;
	}
}
