package net.taltania.imifi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.util.AppUtils;

/**
 * 第一次启动时的引导界面：左右滑动的几页引导，点击最后一页进入主界面。
 * 进入主界面前记下已经启动过，下次启动不再显示引导。
 */
public class FirstLauncherActivity extends Activity {

	/** 引导页的布局，按显示顺序 */
	private final int[] pageLayouts = { R.layout.fragment_private_message_launcher,
			R.layout.fragment_reward_launcher, R.layout.fragment_stereoscopic_launcher };

	private ViewPager viewPager = null;

	private List<View> pages = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_luancher_main);
		viewPager = (ViewPager) findViewById(R.id.viewpager_launcher);

		LayoutInflater inflater = LayoutInflater.from(this);
		pages = new ArrayList<View>();
		for (int layout : pageLayouts) {
			pages.add(inflater.inflate(layout, viewPager, false));
		}
		// 最后一页：点击进入主界面
		pages.get(pages.size() - 1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toMain();
			}
		});

		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	/** 记下已经看过引导，进入主界面 */
	private void toMain() {
		AppUtils.setFirstLoad(this);
		startActivity(new Intent(this, MainActivity.class));
		finish();
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
}
