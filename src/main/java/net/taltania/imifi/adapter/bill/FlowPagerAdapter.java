package net.taltania.imifi.adapter.bill;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import net.taltania.imifi.fragment.bill.FlowInstanceFragment;

/**
 * 流量记录的两页：国内、国外
 */
public class FlowPagerAdapter extends FragmentPagerAdapter {

	/** The fragment each page really shows, kept when the pager instantiates it. */
	private FlowInstanceFragment[] fragments = new FlowInstanceFragment[2];

	public FlowPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return FlowInstanceFragment.getFragmentInstance(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		fragments[position] = (FlowInstanceFragment) super.instantiateItem(container, position);
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	/** 重新加载第item页的流量记录 */
	public void update(int item) {
		fragments[item].update(item);
	}
}
