package net.taltania.imifi.model;

/**
 * 充值金额选项 (appmallrechargelist 的 response)。
 */
public class ChargeInfo {
	private int id;
	/** 名称 */
	private String name;
	/** 金额 */
	private String money;
	/** 说明 */
	private String info;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getMoney() {
		return money;
	}

	public String getInfo() {
		return info;
	}
}
