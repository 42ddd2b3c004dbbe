package net.taltania.imifi.model;

/**
 * 服务国家/地区。
 */
public class Country {
	private String id;
	/** 中文名称 */
	private String zh_name;
	/** 每天价格 */
	private String price;

	public String getId() {
		return id;
	}

	public String getZh_name() {
		return zh_name;
	}

	public String getPrice() {
		return price;
	}
}
