/*
 * Plain holder for one bill entry, with a getter and setter per field and no checks. flag
 * separates recharge from consumption by the values in its field comment. ch_time and ops_time are
 * long timestamps, and the amount is kept as the String num, so callers parse it themselves.
 */
package net.taltania.imifi.model;

public class Bill {
	/**
	 * 操作   财务明细||上网流量||短信记录||电话记录
	 */
	private String ops;
	/**
	 * 0充值 1消费
	 */
	private int flag;
	/**
	 * 充值时间
	 */
	private long ch_time;
	/**
	 * 金额
	 */
	private String num;
	/**
	 * 充值事件(预留字段)
	 */
	private String title;
	/**
	 * 操作时间
	 */
	private long ops_time;
	public long getOps_time() {
		return ops_time;
	}
	public void setOps_time(long ops_time) {
		this.ops_time = ops_time;
	}
	public String getOps() {
		return ops;
	}
	public void setOps(String ops) {
		this.ops = ops;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public long getCh_time() {
		return ch_time;
	}
	public void setCh_time(long ch_time) {
		this.ch_time = ch_time;
	}
	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

}
