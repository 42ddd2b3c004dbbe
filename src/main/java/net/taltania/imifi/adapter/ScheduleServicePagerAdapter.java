package net.taltania.imifi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

import net.taltania.imifi.fragment.ScheduleServiceInstanceFragment;
import net.taltania.imifi.model.Country;

/**
 * 服务预定查询的三页，页号即预定的类型(type)
 */
public class ScheduleServicePagerAdapter extends FragmentPagerAdapter {

	/** The fragment each page really shows, kept when the pager instantiates it. */
	private ScheduleServiceInstanceFragment[] fragments = new ScheduleServiceInstanceFragment[3];

	/** 国家列表，每次刷新时交给页面 */
	private List<Country> countrys = null;

	public ScheduleServicePagerAdapter(FragmentManager fm, List<Country> countrys) {
		super(fm);
		this.countrys = countrys;
	}

	@Override
	public Fragment getItem(int position) {
		return ScheduleServiceInstanceFragment.getFragmentInstance(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		fragments[position] = (ScheduleServiceInstanceFragment) super.instantiateItem(container, position);
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	/** 重新加载第item页的预定 */
	public void update(int item) {
		fragments[item].update(item, countrys);
	}
}
