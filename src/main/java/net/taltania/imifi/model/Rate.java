package net.taltania.imifi.model;

/**
 * 币种与汇率 (getallcurrency 的 response)。
 */
public class Rate {
	/** 名称 */
	private String name;
	/** 币种代码 */
	private String currency;
	/** 汇率 */
	private String exchange_rate;
	/** 保留小数位数 */
	private int digit;
	/** 货币符号 */
	private String mark;

	public String getName() {
		return name;
	}

	public String getCurrency() {
		return currency;
	}

	public String getExchange_rate() {
		return exchange_rate;
	}

	public int getDigit() {
		return digit;
	}

	public String getMark() {
		return mark;
	}
}
