package net.taltania.imifi.model;

/**
 * 服务地区 (srvarea 的 response)。
 */
public class State {
	/** 国家/地区代码 */
	private String ops_code;
	/** 中文名称 */
	private String zh_name;

	public String getOps_code() {
		return ops_code;
	}

	public String getZh_name() {
		return zh_name;
	}
}
