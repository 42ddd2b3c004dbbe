package net.taltania.imifi.model;

/**
 * 订单 (userproductorderlist 的 response)。
 */
public class OrderInfo {
	private int id;
	/** 订单号 */
	private String order_id;
	/** 型号 */
	private String model;
	/** 图片地址 */
	private String pic;
	/** 下单时间 */
	private long time;
	/** 金额 */
	private String money;

	public OrderInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOrder_id() {
		return order_id;
	}

	public String getModel() {
		return model;
	}

	public String getPic() {
		return pic;
	}

	public long getTime() {
		return time;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}
}
