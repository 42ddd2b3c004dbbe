package net.taltania.imifi.model;

import java.util.List;

/**
 * g3history 的 response。
 */
public class FluxInfo {
	/** 流量记录 */
	private List<Flux> list;

	public List<Flux> getList() {
		return list;
	}
}
