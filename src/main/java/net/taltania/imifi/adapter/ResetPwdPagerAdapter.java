package net.taltania.imifi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.taltania.imifi.fragment.ResetPwdInstanceFragment;

/**
 * 重置密码的两页：手机找回、邮箱找回
 */
public class ResetPwdPagerAdapter extends InstancePagerAdapter<ResetPwdInstanceFragment> {

	public ResetPwdPagerAdapter(FragmentManager fm) {
		super(fm, 2);
	}

	@Override
	public Fragment getItem(int position) {
		return ResetPwdInstanceFragment.getFragmentInstance(position);
	}

	/** 提交第item页的重置密码 */
	public void update(int item) {
		page(item).update(item);
	}

	/** 切换到第item页时重置它的验证码状态 */
	public void resetData(int item) {
		page(item).resetData(item);
	}
}
