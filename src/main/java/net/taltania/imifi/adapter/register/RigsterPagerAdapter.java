package net.taltania.imifi.adapter.register;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import net.taltania.imifi.fragment.RigsterInstanceFragment;

/**
 * 注册的两页：手机注册、邮箱注册
 */
public class RigsterPagerAdapter extends FragmentPagerAdapter {

	/** The fragment each page really shows, kept when the pager instantiates it. */
	private RigsterInstanceFragment[] fragments = new RigsterInstanceFragment[2];

	public RigsterPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return RigsterInstanceFragment.getFragmentInstance(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		fragments[position] = (RigsterInstanceFragment) super.instantiateItem(container, position);
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	/** 提交第item页的注册 */
	public void update(int item) {
		fragments[item].update(item);
	}

	/** 切换到第item页时重置它的验证码状态 */
	public void resetData(int item) {
		fragments[item].resetData(item);
	}
}
