package net.taltania.imifi.adapter.bill;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.taltania.imifi.adapter.InstancePagerAdapter;
import net.taltania.imifi.fragment.bill.ClientInstanceFragment;

/**
 * 设备用户的两页：当前用户、禁止用户
 */
public class ClientPagerAdapter extends InstancePagerAdapter<ClientInstanceFragment> {

	public ClientPagerAdapter(FragmentManager fm) {
		super(fm, 2);
	}

	@Override
	public Fragment getItem(int position) {
		return ClientInstanceFragment.getFragmentInstance(position);
	}

	/** 重新加载第item页的用户列表 */
	public void update(int item) {
		page(item).update(item);
	}
}
