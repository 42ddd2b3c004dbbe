package net.taltania.imifi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.taltania.imifi.fragment.ProductOrderInstanceFragment;

/**
 * 产品订单的两页，页号即订单的业务标签(flag)
 */
public class ProductOrderPagerAdapter extends InstancePagerAdapter<ProductOrderInstanceFragment> {

	public ProductOrderPagerAdapter(FragmentManager fm) {
		super(fm, 2);
	}

	@Override
	public Fragment getItem(int position) {
		return ProductOrderInstanceFragment.getFragmentInstance(position);
	}

	/** 重新加载第item页的订单 */
	public void update(int item) {
		page(item).update(item);
	}
}
