/*
 * Shows usage history on a ViewPager with a radio-button tab row kept in step with the pages.
 * onCreate looks up the views, attaches the FlowPagerAdapter and the indicator, then wires the
 * listeners. A radio tap changes the pager's page. Each page selection, reported through the
 * indicator, checks the matching radio button and asks the adapter to refresh that page.
 */
package net.taltania.imifi.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.taltania.imifi.R;
import net.taltania.imifi.adapter.bill.FlowPagerAdapter;
import net.taltania.imifi.view.UnderlinePageIndicator;

public class FluxHistoryActivity_1 extends BaseActivity implements OnClickListener{
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private RadioGroup flow_history_radiogroup = null;
	private RadioButton flow_history_china;
	private RadioButton flow_history_foreign;
	private UnderlinePageIndicator  indicator = null;
	private ViewPager viewPager = null;
	private FlowPagerAdapter flowPagerAdapter = null;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_flow_history_layout_1);
		initView() ;
		initDate() ;
		setOnClickLisener() ;
	}
	
	private void setOnClickLisener() {
		flow_history_china.setOnClickListener(this);
		flow_history_foreign.setOnClickListener(this);
		indicator.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// Picks the radio button by child position, so the group's children must be in
				// page order. check() does not fire the buttons' click listeners, so this does not
				// loop back into onClick.
				flow_history_radiogroup.check(flow_history_radiogroup.getChildAt(arg0).getId());
				flowPagerAdapter.update(viewPager.getCurrentItem());
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}

	private void initDate() {
		titleText.setText("流量查询");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);

		backBtn.setOnClickListener(this);
		// The adapter is built once against the support fragment manager, which holds the page
		// fragments.
		if(flowPagerAdapter == null){
			flowPagerAdapter = new FlowPagerAdapter(getSupportFragmentManager());
		}
		viewPager.setAdapter(flowPagerAdapter);
		// Keeps up to three pages on each side of the current one alive, so switching tabs does
		// not rebuild them.
		viewPager.setOffscreenPageLimit(3);
		indicator.setViewPager(viewPager);
		flow_history_radiogroup.check(flow_history_radiogroup.getChildAt(0).getId());
		viewPager.setCurrentItem(0);
		// The first refresh is posted rather than called directly, so it runs after the pager's
		// current layout pass.
		viewPager.post(new Runnable() {
			
			@Override
			public void run() {
				flowPagerAdapter.update(viewPager.getCurrentItem());
			}
		});
		
	}

	private void initView() {
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_my_flow_history_action_bar);
		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout
				.findViewById(R.id.imifi_title_str);
		flow_history_radiogroup = (RadioGroup) findViewById(R.id.imifi_my_flow_history_radiogroup);
		flow_history_china = (RadioButton) findViewById(R.id.imifi_my_flow_history_radio1);
		flow_history_foreign = (RadioButton) findViewById(R.id.imifi_my_flow_history_radio2);
		indicator = (UnderlinePageIndicator) findViewById(R.id.imifi_my_flow_history_indicator);
		viewPager = (ViewPager) findViewById(R.id.imifi_my_flow_history_pager);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_my_flow_history_radio1:
			// The guard skips setCurrentItem when the tapped tab's page is already shown.
			if(viewPager.getCurrentItem() != 0){
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.imifi_my_flow_history_radio2:
			if(viewPager.getCurrentItem() != 1){
				viewPager.setCurrentItem(1);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears view references, finishes, then overrides the closing transition;
	 * overridePendingTransition must follow finish to take effect.
	 */
	private void myfinish() {
		flow_history_radiogroup = null;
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
		// Back is consumed and sent through myfinish for the same slide-out animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
