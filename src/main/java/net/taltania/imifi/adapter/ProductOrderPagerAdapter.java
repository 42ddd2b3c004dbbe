package net.taltania.imifi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import net.taltania.imifi.fragment.ProductOrderInstanceFragment;

/**
 * 产品订单的两页，页号即订单的业务标签(flag)
 */
public class ProductOrderPagerAdapter extends FragmentPagerAdapter {

	/** The fragment each page really shows, kept when the pager instantiates it. */
	private ProductOrderInstanceFragment[] fragments = new ProductOrderInstanceFragment[2];

	public ProductOrderPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return ProductOrderInstanceFragment.getFragmentInstance(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		fragments[position] = (ProductOrderInstanceFragment) super.instantiateItem(container, position);
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	/** 重新加载第item页的订单 */
	public void update(int item) {
		fragments[item].update(item);
	}
}
