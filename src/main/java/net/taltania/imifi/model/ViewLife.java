package net.taltania.imifi.model;

/**
 * 本地生活的景点或美食 (citySub 的项)。
 */
public class ViewLife {
	/** 名称 */
	private String name;
	/** 图片地址 */
	private String img;
	/** 介绍 */
	private String content;

	public String getName() {
		return name;
	}

	public String getImg() {
		return img;
	}

	public String getContent() {
		return content;
	}
}
