/*
 * Shows a two-tab list screen: a ViewPager filled by ClientPagerAdapter, with a radio group and an
 * underline indicator kept in step with it. onCreate looks up views, then configures the action
 * bar and pager, then attaches listeners, and that order matters because each step uses fields the
 * previous one filled. Radio clicks move the pager, and page changes check the matching radio
 * button and ask the adapter to update the selected page. The back button and the hardware back
 * key both close the screen with a slide-out animation.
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
import net.taltania.imifi.adapter.bill.ClientPagerAdapter;
import net.taltania.imifi.view.UnderlinePageIndicator;

public class ClientListActivity_1 extends BaseActivity implements
		View.OnClickListener {
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private RadioGroup userlist_radiogroup = null;
	private RadioButton current_users, forbidden_users;
	private UnderlinePageIndicator users_indicator = null;
	private ViewPager viewPager = null;
	private ClientPagerAdapter clientPagerAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_layout);
		initView();
		initDate();

		setOnClickLisener();
	}

	private void setOnClickLisener() {
		current_users.setOnClickListener(this);
		forbidden_users.setOnClickListener(this);
		// Page changes are observed through the indicator, which initDate has already bound to the
		// pager with setViewPager.
		users_indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Relies on the radio group's child order matching the page order, so page 1
				// checks the group's second child.
				userlist_radiogroup.check(userlist_radiogroup.getChildAt(
						position).getId());
				clientPagerAdapter.update(viewPager.getCurrentItem());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	private void initDate() {
		titleText.setText("客户端列表");

		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		if (clientPagerAdapter == null)
			clientPagerAdapter = new ClientPagerAdapter(
					getSupportFragmentManager());

		viewPager.setAdapter(clientPagerAdapter);
		// Keeps up to three pages on each side of the current one alive, so switching between the
		// tabs does not recreate their fragments.
		viewPager.setOffscreenPageLimit(3);
		users_indicator.setViewPager(viewPager);
		userlist_radiogroup.check(userlist_radiogroup.getChildAt(0).getId());
		viewPager.setCurrentItem(0);
		// Posting defers the first update until the pager's queued work runs, after the adapter
		// and the current item have been set above.
		viewPager.post(new Runnable() {
			@Override
			public void run() {

				clientPagerAdapter.update(viewPager.getCurrentItem());
			}
		});

	}

	private void initView() {
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_client_action_bar);

		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout
				.findViewById(R.id.imifi_title_str);
		userlist_radiogroup = (RadioGroup) findViewById(R.id.userlist_radiogroup);
		current_users = (RadioButton) findViewById(R.id.current_users);
		forbidden_users = (RadioButton) findViewById(R.id.forbidden_users);
		users_indicator = (UnderlinePageIndicator) findViewById(R.id.users_indicator);
		viewPager = (ViewPager) findViewById(R.id.users_list_pager);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.current_users:
			// Only moves the pager when a different page is showing.
			if (viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.forbidden_users:
			if (viewPager.getCurrentItem() != 1) {
				viewPager.setCurrentItem(1);
			}
			break;
		default:
			break;
		}
	}

	private void myfinish() {
		userlist_radiogroup = null;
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
		boolean flag;
		// Key code 4 is the Android back key, and it is consumed here so the custom slide-out
		// close runs instead of the default back handling.
		if (keyCode == 4) {
			myfinish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

}
