package net.taltania.imifi.model;

/**
 * 流量包 (packdatamall 的 response)。
 */
public class Packdatamall {
	private int id;
	/** 价格 */
	private double price;
	/** 名称 */
	private String title;

	public int getId() {
		return id;
	}

	public double getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}
}
