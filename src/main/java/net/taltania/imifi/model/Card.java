package net.taltania.imifi.model;

/**
 * 已绑定的卡盒 (userbindsimboxlist0 的 response)。
 */
public class Card {
	private int id;
	/** 卡盒序列号 */
	private String seq;
	/** 电话号码 */
	private String phone;
	/** 0 停用, 1 启用 */
	private int flag;

	public int getId() {
		return id;
	}

	public String getSeq() {
		return seq;
	}

	public String getPhone() {
		return phone;
	}

	public int getFlag() {
		return flag;
	}
}
