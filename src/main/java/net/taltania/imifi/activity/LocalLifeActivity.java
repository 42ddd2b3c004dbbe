/*
 * Shows a two-page ViewPager for the item whose "id" extra arrives in the intent, with a radio
 * group and an underline indicator kept in step with the page. onCreate binds the views, then
 * initdata builds the adapter, links the indicator to the pager and selects page 0, and
 * addListener keeps the radio buttons in sync. Radio clicks move the pager, and each page change
 * checks the matching radio button and calls update on the adapter for that page.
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
import net.taltania.imifi.adapter.LocalLifePagerAdapter;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.UnderlinePageIndicator;

public class LocalLifeActivity extends BaseActivity implements View.OnClickListener{

	private CustomProgressDialog pdialog = null;
	
	private  RadioGroup lifeGroup = null;
	private   RadioButton button1= null, button2 = null;
	
	private RelativeLayout actionbarLayout = null;
	
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	
	
	private UnderlinePageIndicator indicator = null;
	private ViewPager viewPager = null;
	private  LocalLifePagerAdapter localLifePagerAdapter = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_life_layout);
		initview();
		initdata();
		addListener();
	}

	private void initdata(){
		titleText.setText("爱菲活动");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.INVISIBLE);
		backBtn.setOnClickListener(this);
		
		
		// The adapter is built once and needs the intent to carry extras; getExtras() returning
		// null would throw here.
		if( localLifePagerAdapter == null){
			localLifePagerAdapter = new LocalLifePagerAdapter(
					getSupportFragmentManager(), getIntent().getExtras().getString("id"));
		}
		
		viewPager.setAdapter(localLifePagerAdapter); 
		indicator.setViewPager(viewPager); //indicator 也要设置 viewpager
		lifeGroup.check(lifeGroup.getChildAt(0).getId());
		viewPager.setCurrentItem(0);
		
		// update is posted so it runs after the current setup finishes; onPageSelected handles
		// later page changes.
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				localLifePagerAdapter.update(viewPager.getCurrentItem());
			}
		});
		
		// A limit of 2 keeps both pages alive, so switching between them does not rebuild them.
		viewPager.setOffscreenPageLimit(2);
	}
	
	
	private void addListener(){
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Each page position needs a radio child at the same index; position 1 needs at
				// least two children.
				lifeGroup.check(lifeGroup.getChildAt( position ).getId());
				localLifePagerAdapter.update( viewPager.getCurrentItem());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {  }
		});
	}
	
	private void initview(){
		indicator = (UnderlinePageIndicator) findViewById(R.id.imifi_local_life_indicator);
		viewPager = (ViewPager) findViewById(R.id.imifi_local_life_pager);
		lifeGroup = (RadioGroup) findViewById(R.id.imifi_local_life_radiogroup);
		
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_local_life_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		
		button1 = (RadioButton) findViewById(R.id.imifi_local_life_radio1);
		button2 = (RadioButton) findViewById(R.id.imifi_local_life_radio2);
		
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_local_life_radio1:
			// The pager is moved only when the tapped tab differs from the current page, which
			// skips a redundant move.
			if(viewPager.getCurrentItem() != 0 ){
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.imifi_local_life_radio2:
			if(viewPager.getCurrentItem() != 1 ){
				viewPager.setCurrentItem(1);
			}
			break;
		}
	}


	/**
	 * Shared exit path for the back button and the back key: it clears the action-bar references,
	 * finishes with the slide-right animation and requests a GC.
	 */
	private void myfinish(){
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		
		finish();
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		System.gc();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and routed to myfinish, so the custom exit animation is used
		// instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
		return true;   
	    } else {  
	        return super.onKeyDown(keyCode, event);
	 }
	}
}
