package net.taltania.imifi.model;

/**
 * 用户的套餐 (UserData.packages_info 的项)。
 */
public class PackageIn {
	/** 套餐类型 */
	private String type;
	/** 激活时间 */
	private long active_time;
	/** 总量 */
	private String size;
	/** 已用 */
	private String used;
	/** 到期时间 */
	private long end_time;
	/** 0 未激活, 1 已激活 */
	private String active;

	public String getType() {
		return type;
	}

	public long getActive_time() {
		return active_time;
	}

	public String getSize() {
		return size;
	}

	public String getUsed() {
		return used;
	}

	public long getEnd_time() {
		return end_time;
	}

	public String getActive() {
		return active;
	}
}
