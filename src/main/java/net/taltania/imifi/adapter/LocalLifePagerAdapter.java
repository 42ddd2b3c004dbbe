package net.taltania.imifi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import net.taltania.imifi.fragment.LocalLifeInstanceFragment;

/**
 * 本地生活的两页：景点、美食，都属于同一个城市
 */
public class LocalLifePagerAdapter extends FragmentPagerAdapter {

	/** The fragment each page really shows, kept when the pager instantiates it. */
	private LocalLifeInstanceFragment[] fragments = new LocalLifeInstanceFragment[2];

	/** 城市id */
	private String id = null;

	public LocalLifePagerAdapter(FragmentManager fm, String id) {
		super(fm);
		this.id = id;
	}

	@Override
	public Fragment getItem(int position) {
		return LocalLifeInstanceFragment.getFragmentInstance(position, id);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		fragments[position] = (LocalLifeInstanceFragment) super.instantiateItem(container, position);
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	/** 重新加载第item页 */
	public void update(int item) {
		fragments[item].update(item, id);
	}
}
