package net.taltania.imifi.model;

import java.util.List;

/**
 * 商品组 (productslist / productslistgroup 的 response)。
 */
public class ProductList {
	/** 同一商品的各颜色 */
	private List<Product> products;

	public List<Product> getProducts() {
		return products;
	}
}
