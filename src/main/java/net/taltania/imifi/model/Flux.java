/*
 * Plain holder for one data-usage package record: origin and destination country, begin and end
 * times as longs, and usage size and fee as Strings. Each field has a simple getter and setter
 * with no validation or conversion. The size and fee strings are returned exactly as stored, so
 * callers must parse them themselves before doing any arithmetic or comparison.
 */
package net.taltania.imifi.model;

public class Flux {
	/**
	 * 套餐出发国家
	 */
	private String z_country;
	/**
	 * 开始时间
	 */
	private long date_begin;
	/**
	 * 使用量
	 */
	private String size;
	/**
	 * 费用
	 */
	private String money;
	/**
	 * 结束时间
	 */
	private long date_end;
	/**
	 * 套餐到达国家
	 */
	private String e_country;

	public String getZ_country() {
		return z_country;
	}

	public void setZ_country(String z_country) {
		this.z_country = z_country;
	}

	public long getDate_begin() {
		return date_begin;
	}

	public void setDate_begin(long date_begin) {
		this.date_begin = date_begin;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public long getDate_end() {
		return date_end;
	}

	public void setDate_end(long date_end) {
		this.date_end = date_end;
	}

	public String getE_country() {
		return e_country;
	}

	public void setE_country(String e_country) {
		this.e_country = e_country;
	}
	
}
