package net.taltania.imifi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

import net.taltania.imifi.fragment.ScheduleServiceInstanceFragment;
import net.taltania.imifi.model.Country;

/**
 * 服务预定查询的三页，页号即预定的类型(type)
 */
public class ScheduleServicePagerAdapter extends InstancePagerAdapter<ScheduleServiceInstanceFragment> {

	/** 国家列表，每次刷新时交给页面 */
	private List<Country> countrys = null;

	public ScheduleServicePagerAdapter(FragmentManager fm, List<Country> countrys) {
		super(fm, 3);
		this.countrys = countrys;
	}

	@Override
	public Fragment getItem(int position) {
		return ScheduleServiceInstanceFragment.getFragmentInstance(position);
	}

	/** 重新加载第item页的预定 */
	public void update(int item) {
		page(item).update(item, countrys);
	}
}
