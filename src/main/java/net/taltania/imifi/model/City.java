package net.taltania.imifi.model;

public class City {
	private String id;
	/** 城市名称 */
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
