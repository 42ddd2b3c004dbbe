package net.taltania.imifi.adapter.bill;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import net.taltania.imifi.fragment.bill.ClientInstanceFragment;

/**
 * 设备用户的两页：当前用户、禁止用户
 */
public class ClientPagerAdapter extends FragmentPagerAdapter {

	/** The fragment each page really shows, kept when the pager instantiates it. */
	private ClientInstanceFragment[] fragments = new ClientInstanceFragment[2];

	public ClientPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return ClientInstanceFragment.getFragmentInstance(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		fragments[position] = (ClientInstanceFragment) super.instantiateItem(container, position);
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	/** 重新加载第item页的用户列表 */
	public void update(int item) {
		fragments[item].update(item);
	}
}
