package net.taltania.imifi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import net.taltania.imifi.fragment.ReChargeFrameInstanceFragment;

/**
 * 账户充值的两页：余额充值、流量套餐
 */
public class ReChargeFrameAdapter extends FragmentPagerAdapter {

	/** The fragment each page really shows, kept when the pager instantiates it. */
	private ReChargeFrameInstanceFragment[] fragments = new ReChargeFrameInstanceFragment[2];

	public ReChargeFrameAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return ReChargeFrameInstanceFragment.getFragmentInstance(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		fragments[position] = (ReChargeFrameInstanceFragment) super.instantiateItem(container, position);
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	/** 切换到第item页的充值类型 */
	public void update(int item) {
		fragments[item].update(item);
	}
}
