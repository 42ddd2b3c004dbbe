package net.taltania.imifi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * 分页的适配器：记下每一页真正显示的fragment，刷新时交给它
 */
public abstract class InstancePagerAdapter<F extends Fragment> extends FragmentPagerAdapter {

	/** The fragment each page really shows, kept when the pager instantiates it. */
	private final Fragment[] fragments;

	protected InstancePagerAdapter(FragmentManager fm, int pages) {
		super(fm);
		fragments = new Fragment[pages];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		fragments[position] = (Fragment) super.instantiateItem(container, position);
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	/** 第position页显示的fragment */
	@SuppressWarnings("unchecked")
	protected F page(int position) {
		return (F) fragments[position];
	}
}
