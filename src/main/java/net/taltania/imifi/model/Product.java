package net.taltania.imifi.model;

/**
 * 商品。
 */
public class Product {
	private int id;
	/** 标题 */
	private String title;
	/** 型号 */
	private String model;
	/** 价格 */
	private String money;
	/** 图片地址 */
	private String pic;
	/** 1 默认显示 */
	private int show;
	/** 详细参数 */
	private ProductDetail detail;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getModel() {
		return model;
	}

	public String getMoney() {
		return money;
	}

	public String getPic() {
		return pic;
	}

	public int getShow() {
		return show;
	}

	public ProductDetail getDetail() {
		return detail;
	}
}
