package net.taltania.imifi.adapter.bill;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.taltania.imifi.adapter.InstancePagerAdapter;
import net.taltania.imifi.fragment.bill.BillInstanceFragment;

/**
 * 账单查询的三页：全部账单、消费账单、充值账单
 */
public class BillPagerAdapter extends InstancePagerAdapter<BillInstanceFragment> {

	public BillPagerAdapter(FragmentManager fm) {
		super(fm, 3);
	}

	@Override
	public Fragment getItem(int position) {
		return BillInstanceFragment.getFragmentInstance(position);
	}

	/** 重新加载第item页的账单 */
	public void update(int item) {
		page(item).update(item);
	}
}
