/*
 * Hosts a recharge screen made of a ViewPager whose pages come from ReChargeFrameAdapter, an
 * underline indicator bound to that pager, and a radio group used as tab buttons. initView finds
 * the views, initDate binds the adapter, pager and indicator and selects page 0, and only then
 * does setOnClickLisener attach the listeners. A radio click moves the pager. A page change
 * reported through the indicator checks the matching radio button and calls update on the adapter
 * with the current page, so tabs and pages stay in step whichever way the user switches.
 */
package net.taltania.imifi.activity;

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

import net.taltania.imifi.R;
import net.taltania.imifi.adapter.ReChargeFrameAdapter;
import net.taltania.imifi.view.UnderlinePageIndicator;

public class RechargeFrameActivity extends BaseActivity implements
		View.OnClickListener {

	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	
	private Button saveBtn = null;
	private TextView titleText = null;

	private RadioGroup flow_history_radiogroup  = null;
	private RadioButton flow_history_china;
	private RadioButton flow_history_foreign;
	
	private UnderlinePageIndicator indicator = null;
	private ViewPager viewPager = null;  
	private ReChargeFrameAdapter flowPagerAdapter = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rechargeframe);
		initView();
		// initDate must follow initView because it uses the views found there, and must come
		// before setOnClickLisener because that is where the indicator is bound to the pager.
		initDate();
		setOnClickLisener();

	}
	
	/** 
	 * 初始化设置点击事件 
	 * @return void
	 */
	private void setOnClickLisener(){
		flow_history_china.setOnClickListener(this);
		flow_history_foreign.setOnClickListener(this);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {

				// The radio child at the page's index is checked, so the group's children must be
				// in page order; for example, swiping to page 1 checks the second radio. The null
				// check covers the group after myfinish has cleared it.
				if (position >= 0 && flow_history_radiogroup != null) {
					flow_history_radiogroup.check(flow_history_radiogroup.getChildAt(position).getId());
					flowPagerAdapter.update(viewPager.getCurrentItem());				
				}

			}
		});
	}
	
	/**
	 * 用于初始化其他数据
	 * @return void
	 */	
	private void initDate(){
		titleText.setText("账户充值");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		if(flowPagerAdapter==null){
			flowPagerAdapter = new ReChargeFrameAdapter(getSupportFragmentManager());
		}
		viewPager.setAdapter(flowPagerAdapter);
		// Keeps up to three pages on each side of the current one attached, so pages are not torn
		// down when the user switches tabs.
		viewPager.setOffscreenPageLimit(3);				
		indicator.setViewPager(viewPager);
		// The radio group and the pager both start on index 0; the first update call is not left
		// to onPageSelected but is posted below.
		flow_history_radiogroup.check(flow_history_radiogroup.getChildAt(0).getId());
		viewPager.setCurrentItem(0);
		// Posted so it runs after this setup has completed, giving the first page its update call
		// without waiting for a page change.
		viewPager.post(new Runnable() {
			
			@Override
			public void run() {
				flowPagerAdapter.update(viewPager.getCurrentItem());				
			}
		});
	}

	/**
	 * 初始化界面资源
	 * @return void
	 */	
	private void initView(){
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_my_flow_history_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		
		flow_history_radiogroup = (RadioGroup)findViewById(R.id.imifi_my_flow_history_radiogroup);
		flow_history_china = (RadioButton)findViewById(R.id.imifi_my_flow_history_radio1);
		flow_history_foreign = (RadioButton)findViewById(R.id.imifi_my_flow_history_radio2);
		
		indicator = (UnderlinePageIndicator) findViewById(R.id.imifi_my_flow_history_indicator);
		viewPager = (ViewPager) findViewById(R.id.imifi_my_flow_history_pager);
	}
	

	/**
	 * 带resource id的控件的点击事件的监听回调
	 * @param v 控件
	 * @return void
	 */		
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.imifi_back_btn:
				myfinish();
				break;
			case R.id.imifi_my_flow_history_radio1:
				// The guard skips setCurrentItem when the tapped tab is already showing; a real
				// change reaches onPageSelected, which re-checks the radio and updates the
				// adapter.
				if (viewPager.getCurrentItem() != 0) {
					viewPager.setCurrentItem(0);
				}
				break;
			case R.id.imifi_my_flow_history_radio2:
				if (viewPager.getCurrentItem() != 1) {
					viewPager.setCurrentItem(1);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * 释放成员变量并关闭页面
	 * @return void
	 */	
	private void myfinish() {

		// Only the radio group and the action bar views are released here; the pager, indicator
		// and adapter stay referenced.
		flow_history_radiogroup = null;
		actionbarLayout = null;
		backBtn = null;
		
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
	
	/**
	 * 控制用户点击返回按钮事件
	 * @param keyCode
	 * @param event 
	 * @return boolean
	 */	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Consumes the back key so that closing the page happens only through myfinish and its
		// slide-out transition.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

}
