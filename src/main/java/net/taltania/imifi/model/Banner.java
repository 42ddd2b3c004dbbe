package net.taltania.imifi.model;

/**
 * 轮播图。
 */
public class Banner {
	/** 图片路径, 拼在图片主机之后 */
	private String src;
	/** 标题 */
	private String title;
	/** 点击打开的页面 */
	private String url;

	public Banner() {
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
