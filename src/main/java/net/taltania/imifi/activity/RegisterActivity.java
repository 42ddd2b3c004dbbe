/*
 * Registration screen whose two-page ViewPager, RadioGroup tabs and underline indicator are kept
 * in step, so that swiping or tapping a tab shows and selects the same page. Submitting asks the
 * pager adapter to update the visible page, and the back button or key closes the screen with a
 * slide animation. A Handler on the UI thread shows or dismisses one shared progress dialog and
 * turns failure or timeout messages into toasts. Views must be looked up before data and listeners
 * are set up.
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.taltania.imifi.R;
import net.taltania.imifi.adapter.register.RigsterPagerAdapter;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.UnderlinePageIndicator;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Created on the first SHOW_DIALOG message and reused after that.
	 */
	private CustomProgressDialog pdialog = null ;
	
	private RadioGroup registerGroup = null ;
	
	private RelativeLayout actionbarLayout = null ;
	
	private ImageButton backBtn = null ;
	
	private Button saveBtn = null ;
	
	private TextView titleText = null ;
	
	private UnderlinePageIndicator indicator = null ;
	
	private ViewPager viewPager = null ;
		
	private RigsterPagerAdapter registerPagerAdapter = null ;
	/**
	 * Message codes read by the handler's switch, which acts only on the show, dismiss, failure
	 * and timeout codes.
	 */
	private final int SHOW_DIALOG = 0x0000;
	private final int DISMISS_DIALOG = 0x0001;
	private final int INT_GET_INFO_FAILED = 0x0002;
	private final int INT_SWITCH_ACTICITY = 0x0003;
	private final int INT_TIME_OUT = 0x0004;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_register_layout);
		// Must run first, because initdata and addListener dereference the views it finds.
		initview();
		initdata();
		addListener();
	}
	private void addListener() {
		// When a page is selected, checking the matching tab fires the RadioGroup listener, which
		// selects the page already shown. Only positions that have a tab are handled, so a swipe
		// to page 1 checks child 1 and calls resetData(1).
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				if(registerGroup != null && registerGroup.getChildCount()>position){
					registerGroup.check(registerGroup.getChildAt(position).getId());
					registerPagerAdapter.resetData(position);
				}
			}
			public void onPageScrolled(int arg0, float arg1, int arg2) {} 
			public void onPageScrollStateChanged(int arg0) { }
		});

		registerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the first two tabs map to pages, and any other id is ignored.
				if(checkedId == group.getChildAt(0).getId()){
					viewPager.setCurrentItem(0);
				}
				else if(checkedId == group.getChildAt(1).getId()){
					viewPager.setCurrentItem(1);
				}
			}
		});
	}

	private void initdata() {
		titleText.setText("注册");
		saveBtn.setText("提交");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		// The adapter is built only when none exists, so a repeated call reuses it.
		if(registerPagerAdapter == null){
			registerPagerAdapter = new RigsterPagerAdapter(getSupportFragmentManager());
		}
		viewPager.setAdapter(registerPagerAdapter);
		indicator.setViewPager(viewPager);
		// Checking the first tab and selecting page 0 gives the tabs and indicator the same
		// starting state.
		registerGroup.check(registerGroup.getChildAt(0).getId());
		viewPager.setCurrentItem(0);
	}

	private void initview() {
		indicator = (UnderlinePageIndicator) findViewById(R.id.imifi_register_indicator);
		viewPager = (ViewPager) findViewById(R.id.imifi_register_pager);
		registerGroup = (RadioGroup) findViewById(R.id.imifi_register_radiogroup);
		
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_register_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn) ;
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.title_right_btn:
			if(registerPagerAdapter != null){	
				// The adapter decides what submitting means for the visible page index.
				registerPagerAdapter.update(viewPager.getCurrentItem());
			}
			break;
		default:
			break;
		}
	}
	public void myfinish() {
		registerGroup = null ;
		actionbarLayout = null ;
		backBtn = null ;
		saveBtn = null ;
		titleText = null ;
		finish();  
        // This runs after finish() so that the slide-out animation replaces the default
        // transition.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right); 
        System.gc();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The back key is consumed, and true is returned so the default handling does not also
		// run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			ret = true;
		}
		else{
			ret =super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages that arrive while the activity is finishing are dropped, so no dialog or
			// toast is shown for a closing screen.
			if(RegisterActivity.this == null || RegisterActivity.this.isFinishing()){
				return;
			}
			
			switch (msg.what) {
			case SHOW_DIALOG:
				if(RegisterActivity.this == null || RegisterActivity.this.isFinishing()){
					return;
				}
				if(pdialog == null){
					pdialog = new CustomProgressDialog(RegisterActivity.this);
				}
				// show() is skipped when the dialog is already visible, so repeated SHOW_DIALOG
				// messages open only one dialog.
				if(pdialog !=null&& !pdialog.isShowing()){
					pdialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (RegisterActivity.this == null || RegisterActivity.this.isFinishing() ) {
					return;
				} 
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(RegisterActivity.this, "无法获取数据");
				// The dismiss is queued as a new message rather than run inline, so it goes
				// through the same finishing check.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(RegisterActivity.this, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			default:
				break;
			}
		}
	};
}
