package net.taltania.imifi.adapter.bill;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.taltania.imifi.adapter.InstancePagerAdapter;
import net.taltania.imifi.fragment.bill.FlowInstanceFragment;

/**
 * 流量记录的两页：国内、国外
 */
public class FlowPagerAdapter extends InstancePagerAdapter<FlowInstanceFragment> {

	public FlowPagerAdapter(FragmentManager fm) {
		super(fm, 2);
	}

	@Override
	public Fragment getItem(int position) {
		return FlowInstanceFragment.getFragmentInstance(position);
	}

	/** 重新加载第item页的流量记录 */
	public void update(int item) {
		page(item).update(item);
	}
}
