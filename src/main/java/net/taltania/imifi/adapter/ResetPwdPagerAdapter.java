package net.taltania.imifi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import net.taltania.imifi.fragment.ResetPwdInstanceFragment;

/**
 * 重置密码的两页：手机找回、邮箱找回
 */
public class ResetPwdPagerAdapter extends FragmentPagerAdapter {

	/** The fragment each page really shows, kept when the pager instantiates it. */
	private ResetPwdInstanceFragment[] fragments = new ResetPwdInstanceFragment[2];

	public ResetPwdPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return ResetPwdInstanceFragment.getFragmentInstance(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		fragments[position] = (ResetPwdInstanceFragment) super.instantiateItem(container, position);
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	/** 提交第item页的重置密码 */
	public void update(int item) {
		fragments[item].update(item);
	}

	/** 切换到第item页时重置它的验证码状态 */
	public void resetData(int item) {
		fragments[item].resetData(item);
	}
}
