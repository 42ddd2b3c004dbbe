package net.taltania.imifi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.taltania.imifi.fragment.ReChargeFrameInstanceFragment;

/**
 * 账户充值的两页：余额充值、流量套餐
 */
public class ReChargeFrameAdapter extends InstancePagerAdapter<ReChargeFrameInstanceFragment> {

	public ReChargeFrameAdapter(FragmentManager fm) {
		super(fm, 2);
	}

	@Override
	public Fragment getItem(int position) {
		return ReChargeFrameInstanceFragment.getFragmentInstance(position);
	}

	/** 切换到第item页的充值类型 */
	public void update(int item) {
		page(item).update(item);
	}
}
