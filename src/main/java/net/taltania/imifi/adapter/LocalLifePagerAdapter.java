package net.taltania.imifi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.taltania.imifi.fragment.LocalLifeInstanceFragment;

/**
 * 本地生活的两页：景点、美食，都属于同一个城市
 */
public class LocalLifePagerAdapter extends InstancePagerAdapter<LocalLifeInstanceFragment> {

	/** 城市id */
	private String id = null;

	public LocalLifePagerAdapter(FragmentManager fm, String id) {
		super(fm, 2);
		this.id = id;
	}

	@Override
	public Fragment getItem(int position) {
		return LocalLifeInstanceFragment.getFragmentInstance(position, id);
	}

	/** 重新加载第item页 */
	public void update(int item) {
		page(item).update(item, id);
	}
}
