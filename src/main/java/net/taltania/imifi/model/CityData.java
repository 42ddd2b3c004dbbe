package net.taltania.imifi.model;

import java.util.List;

/**
 * 城市分组。
 */
public class CityData {
	/** 分组标题 */
	private String title;
	/** 该组的城市 */
	private List<City> citys;

	public String getTitle() {
		return title;
	}

	public List<City> getCitys() {
		return citys;
	}
}
