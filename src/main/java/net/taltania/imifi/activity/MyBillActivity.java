/*
 * Shows the bill query screen as a ViewPager of pages built by BillPagerAdapter on the support
 * fragment manager, with a radio group and an underline indicator kept in step with it. Tapping a
 * radio button moves the pager to pages 0, 1 or 2. Selecting a page, reported through the
 * indicator, checks the radio at the same index and calls the adapter's update for that page. The
 * first page is updated once through a posted Runnable after setup. The back button and the back
 * key both end the screen through myfinish.
 */
package net.taltania.imifi.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import net.taltania.imifi.adapter.bill.BillPagerAdapter;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.UnderlinePageIndicator;

/**
 * 账单查询
 * 
 */
public class MyBillActivity extends BaseActivity implements View.OnClickListener {
	/** 进度对话框 */
	private CustomProgressDialog pdialog = null;

	/** 账单类型单选按钮组 */
	private RadioGroup billGroup = null;
	
	/*账单查询界面中显示所有账单的按钮*/
	private RadioButton allBitllBtn = null;
	/*账单查询界面中显示消费账单的按钮*/
	private RadioButton consumeBillBtn = null;
	/*账单查询界面中显示充值账单的按钮*/
	private RadioButton chargeBillBtn = null;

	/** actionbar布局 */
	private RelativeLayout actionbarLayout = null;
	/** 返回键 */
	private ImageButton backBtn = null;
	/** 保存 */
	private Button saveBtn = null;
	/** 标题栏标题 */
	private TextView titleText = null;

	/** 页面指示器，监听页面切换 */
	private UnderlinePageIndicator indicator = null;
	/** 用来显示碎片内容的ViewPager */
	private ViewPager viewPager = null;
	
	/** 显示进度对话框 */
	private final int SHOW_DIALOG = 0;
	/** 取消进度对话框 */
	private final int DISMISS_DIALOG = 1;
	/** 获取账户信息非成功 */
	private final int INT_GET_INFO_FAILED = 2;
	
	/** 切换界面 */
	private final int INT_SWITCH_ACTICITY = 3;
	/**连接超时*/
	private final int INT_TIME_OUT = 4;
	
	/**
	 * Created once in initdata. onPageSelected and the posted Runnable depend on it being set
	 * before they run.
	 */
	private BillPagerAdapter billPagerAdapter = null;

	/**
	 * The order matters: initview finds the views, initdata binds the adapter and indicator, and
	 * addListener then needs the indicator already bound to the pager.
	 */
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.activity_my_bill_layout);
		initview();
		initdata();
		addListener();
	}

	/** 滑动监听 */
	private void addListener() {
		// The listener is set on the indicator, which was bound to the pager in initdata, so page
		// changes reach it through the indicator.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {		
				System.out.println("onPageSelected:" + pos);
				// 视图控件切换的时候，同时让对应的单选按钮选中
				if (billGroup != null) {
					// The radio buttons must be in the group in the same order as the pages: page
					// 1 checks the group's second child. A page index with no matching child would
					// make getChildAt return null.
					billGroup.check(billGroup.getChildAt(pos).getId());
				}
				// The current item equals pos here, so the page just selected is the one
				// refreshed.
				billPagerAdapter.update(viewPager.getCurrentItem());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		
	}

	/** 初始化控件数据 */
	private void initdata() {
		
		// 标题栏信息的设置
		titleText.setText("账单查询");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);

		// 适配器
		if (billPagerAdapter == null) {
			billPagerAdapter = new BillPagerAdapter(getSupportFragmentManager());
		}
		viewPager.setAdapter(billPagerAdapter);
		indicator.setViewPager(viewPager);
		// A limit of 3 keeps up to three pages on each side of the current one, which covers pages
		// 0 to 2, so switching tabs does not recreate them.
		viewPager.setOffscreenPageLimit(3);

		// The first radio button and page 0 are selected by hand, because setting the initial item
		// does not go through onPageSelected here.
		billGroup.check(billGroup.getChildAt(0).getId());
		viewPager.setCurrentItem(0);

		// 设置监听，真正实现监听的是对应的viewpager，因为单选按钮的切换最后还是会使得viewpager发生切换。
		allBitllBtn.setOnClickListener(this);
		consumeBillBtn.setOnClickListener(this);
		chargeBillBtn.setOnClickListener(this);
		
		// The update for page 0 is queued to run after the current setup finishes instead of being
		// called directly at this point.
		viewPager.post(new Runnable() {
			
			@Override
			public void run() {
				billPagerAdapter.update(viewPager.getCurrentItem());
			}
		});
	}

	/** 初始化控件 */
	private void initview() {

		indicator = (UnderlinePageIndicator) findViewById(R.id.imifi_my_bill_indicator);
		viewPager = (ViewPager) findViewById(R.id.imifi_my_bill_pager);
		billGroup = (RadioGroup) findViewById(R.id.imifi_my_bill_radiogroup);
		
		// actionbar:标题栏,返回按钮
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_my_bill_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);

		allBitllBtn = (RadioButton) findViewById(R.id.imifi_my_bill_radio1);
		consumeBillBtn = (RadioButton) findViewById(R.id.imifi_my_bill_radio2);
		chargeBillBtn = (RadioButton) findViewById(R.id.imifi_my_bill_radio3);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;

		// 选择按钮对应的事件
		case R.id.imifi_my_bill_radio1:
			// Tapping the button for the page already shown does nothing. Otherwise the page
			// change triggers onPageSelected, which checks the radio button and updates the page.
			if (viewPager.getCurrentItem() == 0) {			
			} else {
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.imifi_my_bill_radio2:
			if (viewPager.getCurrentItem() == 1) {
			} else {
				viewPager.setCurrentItem(1);
			}
			break;
		case R.id.imifi_my_bill_radio3:  //充值账单
			if (viewPager.getCurrentItem() == 2) {
			} else {
				viewPager.setCurrentItem(2);
			}
			break;
		}
	}

	/** 结束程序 */
	private void myfinish() {
		// The fields are cleared before finish(). The handler ignores messages once isFinishing is
		// true.
		billGroup = null;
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
		// The back key is consumed so the screen closes through myfinish and its reverse slide
		// animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/** 处理进度对话框和提示消息 */
	private Handler handler = new Handler() {
		// Each message is handled only while the activity is not finishing. The two failure cases
		// show a toast and then post DISMISS_DIALOG to this same handler, which closes the lazily
		// created dialog if it is showing.
		public void handleMessage(Message msg) {
			// 进度对话框
			if (MyBillActivity.this != null
					&& MyBillActivity.this.isFinishing() == false) {
				switch (msg.what) {
				case SHOW_DIALOG:
					// 显示进度对话框
					if (MyBillActivity.this != null
							&& MyBillActivity.this.isFinishing() == false) {
						if (pdialog == null) {
							pdialog = new CustomProgressDialog(
									MyBillActivity.this);
						}
						if (pdialog != null && pdialog.isShowing() == false) {
							pdialog.show();
						}
					}
					break;
				case DISMISS_DIALOG:
					if (MyBillActivity.this != null
							&& MyBillActivity.this.isFinishing() == false) {
						if (pdialog != null && pdialog.isShowing()) {
							pdialog.dismiss();
						}
					}
					break;
				case INT_SWITCH_ACTICITY:
					break;
				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(MyBillActivity.this, "无法获取数据");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case INT_TIME_OUT:
					MyToastInfo.ShowToast(MyBillActivity.this, "连接超时！");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				default:
					break;
				}
			}
		}
	};

}
