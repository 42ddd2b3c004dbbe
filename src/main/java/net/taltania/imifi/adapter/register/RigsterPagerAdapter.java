package net.taltania.imifi.adapter.register;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.taltania.imifi.adapter.InstancePagerAdapter;
import net.taltania.imifi.fragment.RigsterInstanceFragment;

/**
 * 注册的两页：手机注册、邮箱注册
 */
public class RigsterPagerAdapter extends InstancePagerAdapter<RigsterInstanceFragment> {

	public RigsterPagerAdapter(FragmentManager fm) {
		super(fm, 2);
	}

	@Override
	public Fragment getItem(int position) {
		return RigsterInstanceFragment.getFragmentInstance(position);
	}

	/** 提交第item页的注册 */
	public void update(int item) {
		page(item).update(item);
	}

	/** 切换到第item页时重置它的验证码状态 */
	public void resetData(int item) {
		page(item).resetData(item);
	}
}
