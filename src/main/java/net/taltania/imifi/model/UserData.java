package net.taltania.imifi.model;

import java.util.List;

/**
 * 登录用户 (login / getuserstatus 的 response, 也存于文件 userdate)。
 */
public class UserData {
	private int id;
	private String authorize_id;
	/** 绑定设备序列号 */
	private String seq;
	/** 余额 */
	private String money;
	/** 账号 */
	private String phone;
	/** 可用流量 */
	private String flow;
	/** 1 VIP */
	private int is_vip;
	/** 套餐 */
	private List<PackageIn> packages_info;

	public int getId() {
		return id;
	}

	public String getAuthorize_id() {
		return authorize_id;
	}

	public String getSeq() {
		return seq;
	}

	public String getMoney() {
		return money;
	}

	public String getPhone() {
		return phone;
	}

	public String getFlow() {
		return flow;
	}

	public int getIs_vip() {
		return is_vip;
	}

	public List<PackageIn> getPackages_info() {
		return packages_info;
	}
}
