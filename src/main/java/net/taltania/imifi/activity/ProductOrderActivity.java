/*
 * Shows two order tabs: a ViewPager backed by ProductOrderPagerAdapter, an underline indicator and
 * a RadioGroup kept in step with it. Radio taps move the pager, and page changes seen by the
 * indicator check the matching radio and ask the adapter to update the current page. Back, from
 * the key or the title button, finishes with a reverse slide.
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
import net.taltania.imifi.adapter.ProductOrderPagerAdapter;
import net.taltania.imifi.view.UnderlinePageIndicator;

/**
 * 进入产品订单界面
 */
public class ProductOrderActivity extends BaseActivity implements View.OnClickListener {
	private RadioGroup productGroup = null;
	private RelativeLayout actionbarLayout = null;
	private RadioButton button1 = null;
	private RadioButton button2 = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private UnderlinePageIndicator indicator = null;
	private ViewPager viewPager = null;
	private ProductOrderPagerAdapter orderPagerAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_order_layout);
		initview();
		initdata();
		addListener();
	}

	private void initdata() {
		titleText.setText("产品订单");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		// The adapter is created only once, even if initdata runs again.
		if (orderPagerAdapter == null) {
			orderPagerAdapter = new ProductOrderPagerAdapter(
					getSupportFragmentManager());
		}
		viewPager.setAdapter(orderPagerAdapter);
		indicator.setViewPager(viewPager);

		// Starts on the first radio and first page. The first update is posted to the pager's
		// message queue, so it runs after onCreate returns.
		productGroup.check(productGroup.getChildAt(0).getId());
		viewPager.setCurrentItem(0);
		viewPager.post(new Runnable() {

			@Override
			public void run() {
				orderPagerAdapter.update(viewPager.getCurrentItem());
			}
		});
		// A limit of 2 keeps up to two pages on each side alive, so with two tabs neither page is
		// destroyed when switching.
		viewPager.setOffscreenPageLimit(2);
	}

	private void addListener() {
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (productGroup != null) {
					// Radio children must follow page order, with child 0 matching page 0 and
					// child 1 matching page 1.
					productGroup.check(productGroup.getChildAt(position)
							.getId());
					orderPagerAdapter.update(viewPager.getCurrentItem());
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void initview() {
		indicator = (UnderlinePageIndicator) findViewById(R.id.imifi_product_order_indicator);
		viewPager = (ViewPager) findViewById(R.id.imifi_product_order_pager);
		productGroup = (RadioGroup) findViewById(R.id.imifi_product_order_radiogroup);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_product_order_action_bar);
		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout
				.findViewById(R.id.imifi_title_str);
		button1 = (RadioButton) findViewById(R.id.imifi_product_order_radio1);
		button2 = (RadioButton) findViewById(R.id.imifi_product_order_radio2);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_product_order_radio1:
			// The check skips calling setCurrentItem when that page is already showing.
			if (viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.imifi_product_order_radio2:
			if (viewPager.getCurrentItem() != 1) {
				viewPager.setCurrentItem(1);
			}
			break;
		default:
			break;
		}
	}

	private void myfinish() {
		// Because productGroup is null after this, a page change that arrives later is ignored by
		// onPageSelected.
		productGroup = null;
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
		// Returning true consumes the key, so only myfinish handles Back and it is not handled a
		// second time by the default code.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
