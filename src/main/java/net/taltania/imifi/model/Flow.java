package net.taltania.imifi.model;

/**
 * 每日流量记录 (data/day/history/nodate 的 response)。
 */
public class Flow {
	/** 国家 */
	private String country;
	/** 日期 (毫秒时间戳) */
	private String date;
	/** 使用量 (字节) */
	private String size;

	public String getCountry() {
		return country;
	}

	public String getDate() {
		return date;
	}

	public String getSize() {
		return size;
	}
}
