/*
 * A password reset screen that keeps a three-tab RadioGroup, an underline indicator and a
 * ViewPager in step. onCreate runs initview to look up the views, then initdata to fill the action
 * bar, attach the pager adapter and select the first page, then addListener to link page changes
 * and radio checks both ways. The submit button passes the visible page index to the adapter's
 * update, and the back button or back key goes through myfinish. A Handler shows or dismisses a
 * shared progress dialog and shows toasts for failure and timeout messages.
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
import net.taltania.imifi.adapter.ResetPwdPagerAdapter;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.UnderlinePageIndicator;

/**
 * 重置密码
 */
public class ResetPwdActivity extends BaseActivity implements View.OnClickListener 
{
	/**
	 * Created lazily by the first SHOW_DIALOG message and reused after that, so only one dialog
	 * instance is shown or dismissed.
	 */
	private CustomProgressDialog pdialog = null;
    private RadioGroup resetGroup = null;
    private RelativeLayout actionbarLayout = null;
    private ImageButton backBtn = null;
    private Button saveBtn = null;
    private TextView titleText = null;
    private UnderlinePageIndicator indicator = null;// 指标
    private ViewPager viewPager = null;
    private ResetPwdPagerAdapter resetPwdPagerAdapter = null;
    
	/**
	 * Message codes for the handler below; the failure and timeout codes end by posting
	 * DISMISS_DIALOG.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
    private final int INT_GET_INFO_FAILED = 2;
    private final int INT_SWITCH_ACTICITY = 3;
    private final int INT_TIME_OUT = 4;
    
	/**
	 * The order matters: initdata and addListener use fields that initview sets, and initdata
	 * checks the first radio before any listener exists.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpwd_layout);
        this.initview();
        this.initdata();
        this.addListener();
    }

    private void addListener() {
    	// Registered on the indicator, which initdata bound to the pager.
    	this.indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                if (resetGroup != null) {
                    // The page index is used as the radio child index, e.g. swiping to page 1
                    // checks the second radio and resets page 1's data; the check also fires
                    // onCheckedChanged, which sets the pager to the page already shown.
                    resetGroup.check(resetGroup.getChildAt(arg0).getId());
                    resetPwdPagerAdapter.resetData(arg0);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        this.resetGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Only the first three children map to pages 0 to 2; any other checked id
                        // leaves the pager where it is.
                        if (checkedId == group.getChildAt(0).getId()) {
                            viewPager.setCurrentItem(0);
                        } else if (checkedId == group.getChildAt(1).getId()) {
                            viewPager.setCurrentItem(1);
                        } else if (checkedId == group.getChildAt(2).getId()) {
                            viewPager.setCurrentItem(2);
                        }
                    }
                });
    }

    private void initdata() {
    	this.titleText.setText("重置密码");
    	this.saveBtn.setText("提交");
    	this.backBtn.setVisibility(View.VISIBLE);
    	this.saveBtn.setVisibility(View.VISIBLE);
    	this.backBtn.setOnClickListener(this);
    	this.saveBtn.setOnClickListener(this);
        // The adapter is built only once, so a second initdata call would reuse it.
        if (this.resetPwdPagerAdapter == null) {
            this.resetPwdPagerAdapter = new ResetPwdPagerAdapter(
                    getSupportFragmentManager());
        }
        this.viewPager.setAdapter(resetPwdPagerAdapter);
        this.indicator.setViewPager(viewPager);
        // 指标1
        this.resetGroup.check(this.resetGroup.getChildAt(0).getId());
        this.viewPager.setCurrentItem(0);
	}

	private void initview() {
		this.indicator = (UnderlinePageIndicator) findViewById(R.id.imifi_restpwd_indicator);
		this.viewPager = (ViewPager) findViewById(R.id.imifi_restpwd_pager);
		this.resetGroup = (RadioGroup) findViewById(R.id.imifi_restpwd_radiogroup);
    	this.actionbarLayout = (RelativeLayout)findViewById(R.id.imifi_restpwd_action_bar);
    	this.backBtn = (ImageButton)actionbarLayout.findViewById(R.id.imifi_back_btn);
    	this.saveBtn = (Button)actionbarLayout.findViewById(R.id.title_right_btn);
    	this.titleText = (TextView)actionbarLayout.findViewById(R.id.imifi_title_str);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.title_right_btn:
			if (this.resetPwdPagerAdapter!=null) {
				// Submission acts on whichever page is showing, e.g. on page 2 this calls
				// update(2).
				this.resetPwdPagerAdapter.update(this.viewPager.getCurrentItem());
			}
			break;
		default:
			break;
		}
	}
	
	private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive once the activity is finishing are dropped, so no dialog or
            // toast is shown on a closing screen.
            if (ResetPwdActivity.this == null || ResetPwdActivity.this.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case SHOW_DIALOG: {
                    if (ResetPwdActivity.this == null || ResetPwdActivity.this.isFinishing()) {
                        return;
                    }
                    if (pdialog == null) {
                        pdialog = new CustomProgressDialog(ResetPwdActivity.this);
                    }
                    // A repeated SHOW_DIALOG while the dialog is already visible does nothing.
                    if (pdialog != null && !pdialog.isShowing()) {
                        pdialog.show();
                    }
                    break;
                }
                case DISMISS_DIALOG: {
                    if (ResetPwdActivity.this == null || ResetPwdActivity.this.isFinishing()) {
                        return;
                    }
                    if (pdialog != null && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    break;
                }
                case INT_GET_INFO_FAILED: {
                    MyToastInfo.ShowToast(ResetPwdActivity.this, "无法获取数据");
                    // The dialog is not closed here; a DISMISS_DIALOG message is queued and
                    // handled on a later pass.
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    break;
                }
                case INT_TIME_OUT: {
                    MyToastInfo.ShowToast(ResetPwdActivity.this, "连接超时！");
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    break;
                }
            }
        }

    };

    public void myfinish() {
		// View references are cleared before finish, so after this the action bar fields and the
		// radio group are null.
		resetGroup = null;
    	this.actionbarLayout = null;
    	this.backBtn = null;
    	this.saveBtn = null;
    	this.titleText = null;
		finish();
		// Called right after finish to replace the default exit animation with a slide to the
		// right.
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and returns true, so the platform's default back handling
		// does not run; other keys go to the superclass.
		boolean f = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			myfinish();
			break;
		default:
			f = super.onKeyDown(keyCode, event);
			break;
		}
		return f;
	}
}
