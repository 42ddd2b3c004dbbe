package net.taltania.imifi.model;

/**
 * 流量包 (packmall 的 response)。
 */
public class PackMall {
	private int id;
	/** 图片路径 */
	private String img;
	/** 价格 */
	private double price;
	/** 结束时间 */
	private long end_date;
	/** 名称 */
	private String title;

	public int getId() {
		return id;
	}

	public String getImg() {
		return img;
	}

	public double getPrice() {
		return price;
	}

	public long getEnd_date() {
		return end_date;
	}

	public String getTitle() {
		return title;
	}
}
