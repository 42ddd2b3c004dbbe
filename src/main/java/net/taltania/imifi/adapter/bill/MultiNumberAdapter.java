package net.taltania.imifi.adapter.bill;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * 设备功能的三页：拨号(通话记录)、联系人、短信
 */
public class MultiNumberAdapter extends FragmentPagerAdapter {

	public MultiNumberAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return MultiNumberFragment.getFragmentInstance(position);
	}

	@Override
	public int getCount() {
		return 3;
	}
}
