/*
 * Shows a pager of service-booking query pages under an underline indicator, kept in step with a
 * group of three radio buttons. onCreate must bind views first, then load the "countrys" data
 * through ReadFile and JsonUtil into ScheduleServicePagerAdapter, then attach the page listener,
 * since both later steps use fields that initview sets. A swipe checks the matching radio button
 * and asks the adapter to update the shown page, and a radio click moves the pager. swtichActivity
 * opens ModifyServiceActivity for a chosen ServiceInfo. The back key and the back button both
 * leave through myfinish.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.adapter.ScheduleServicePagerAdapter;
import net.taltania.imifi.model.Country;
import net.taltania.imifi.model.ServiceInfo;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.ReadFile;
import net.taltania.imifi.view.UnderlinePageIndicator;

/**
 * 服务预定查询界面
 */
public class ScheduleServiceActivity extends BaseActivity implements
		View.OnClickListener {
	/** 分类点击的点 **/
	private RadioGroup serviceGroup = null;
	private RelativeLayout actionbarLayout = null;
	/** 分类点击的按钮 **/
	private RadioButton button1 = null, button2 = null, button3 = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private UnderlinePageIndicator indicator = null;
	private ViewPager viewPager = null;
	private List<Country> countrys = null;
	private ScheduleServicePagerAdapter ScheduleServiceAdapter = null;
	private final String BRODCASE_ACTION = "NET.TALTANIA.IMIFI.MAINACTIVITY.SENDBROADCAST";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shedule_service_layout);
		initview();
		initdata();
		addListener();
	}

	/**
	 * 添加监听器
	 */
	private void addListener() {
		// The listener is registered on the indicator, which initdata has already bound to
		// viewPager.
		indicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Radio children must be in page order, so page 1 checks the group's
						// second child.
						serviceGroup.check(serviceGroup.getChildAt(position)
								.getId());
						// Once a page is selected, getCurrentItem equals position, so the adapter
						// updates the newly shown page.
						ScheduleServiceAdapter.update(viewPager
								.getCurrentItem());

					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageScrollStateChanged(int arg0) {

					}
				});

	}

	/**
	 * 初始化数据
	 */
	private void initdata() {
		titleText.setText("服务预定查询");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);

		// If the file read yields null, countrys stays null and the adapter is built with null.
		String res = ReadFile.getFile("countrys");
		System.out.println("res-->" + res);
		if (res != null)
			countrys = JsonUtil.createJsonToListBean(res.toString(),
					Country.class);
		// The adapter is created only once and is reused if initdata runs again.
		if (ScheduleServiceAdapter == null)
			ScheduleServiceAdapter = new ScheduleServicePagerAdapter(
					getSupportFragmentManager(), countrys);
		viewPager.setAdapter(ScheduleServiceAdapter);
		// Keeps up to three pages on each side alive, so moving among the tabs does not rebuild
		// their pages.
		viewPager.setOffscreenPageLimit(3);
		indicator.setViewPager(viewPager);
		// Checks the first radio button so it matches page 0, which is set next.
		serviceGroup.check(serviceGroup.getChildAt(0)
				.getId());
		viewPager.setCurrentItem(0);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		// The update is posted so it runs on a later main-thread turn, after the adapter has been
		// attached to the pager.
		viewPager.post(new Runnable() {

			@Override
			public void run() {
				ScheduleServiceAdapter.update(viewPager.getCurrentItem());
			}
		});
	}

	/**
	 * 初始化view
	 */
	private void initview() {
		indicator = (UnderlinePageIndicator) findViewById(R.id.imifi_schedule_service_indicator);
		viewPager = (ViewPager) findViewById(R.id.imifi_schedule_service_pager);
		serviceGroup = (RadioGroup) findViewById(R.id.imifi_schedule_service_radiogroup);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_schedule_service_action_bar);
		// The back, save and title views are looked up inside the action bar; SelectCityActivity
		// uses the same ids in its own bar.
		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		button1 = (RadioButton) findViewById(R.id.imifi_schedule_service_radio1);
		button2 = (RadioButton) findViewById(R.id.imifi_schedule_service_radio2);
		button3 = (RadioButton) findViewById(R.id.imifi_schedule_service_radio3);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_schedule_service_radio1:
			// The pager moves only when the page differs; the move then fires onPageSelected,
			// which checks the button and updates the page.
			if (viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.imifi_schedule_service_radio2:
			if (viewPager.getCurrentItem() != 1) {
				viewPager.setCurrentItem(1);
			}
			break;
		case R.id.imifi_schedule_service_radio3:
			if (viewPager.getCurrentItem() != 2) {
				viewPager.setCurrentItem(2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Drops view references, finishes with a slide-out-to-the-right transition, and then requests
	 * a garbage collection.
	 */
	private void myfinish() {
		serviceGroup = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * The info object is sent under the "service" extra key.
	 */
	public void swtichActivity(ServiceInfo info){
		Intent ii = new Intent(this,ModifyServiceActivity.class);
		ii.putExtra("service", info);
		startActivity(ii);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
}
