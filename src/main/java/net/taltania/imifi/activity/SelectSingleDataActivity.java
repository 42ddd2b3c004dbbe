/*
 * Single-date picker: a calendar view opens on the current month, and the previous and next
 * buttons step it a month at a time and rewrite the header. Tapping a day stores it as a
 * yyyy-MM-dd string, which the confirm button returns under downDate with RESULT_OK, or a toast is
 * shown when no day has been tapped. onCreate must run initview before initData, which needs the
 * views and creates format, and addListener last.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.taltania.imifi.R;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.TimeUtil;
import net.taltania.imifi.view.CalendarView;

/**
 * 选择单个日期
 * 
 */
public class SelectSingleDataActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created in initData; the tap listener depends on it, which onCreate guarantees by calling
	 * initData before addListener.
	 */
	private SimpleDateFormat format;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	private ImageButton imagePreviousButton = null, imageNextButton = null;
	/**
	 * Null until a day is tapped; confirm refuses to return while it is null or blank.
	 */
	private String downDateStr = null;
	private TextView dateText = null;
	private CalendarView timeData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_date_layout);
		initview();
		initData();
		addListener();
	}

	private void addListener() {
		// 设置选择事件回掉函数
		timeData.setOnItemClickListener(new CalendarView.OnItemClickListener() {
			@Override
			public void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate) {
				// 判断 是否是多选模式
				if (!timeData.isSelectMore()) {
					downDateStr = format.format(downDate);
				}
			}
		});

	}

	private void initData() {
		saveBtn.setVisibility(View.VISIBLE);
		backBtn.setVisibility(View.VISIBLE);
		// Four-digit year, then zero-padded month and day, separated by dashes.
		format = new SimpleDateFormat("yyyy-MM-dd");
		titleText.setText("预约时间段");
		saveBtn.setText("确定");
		saveBtn.setOnClickListener(this);
		imagePreviousButton.setOnClickListener(this);
		imageNextButton.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		// 禁止多选功能
		timeData.setSelectMore(false);

		// The calendar and the header both start from the current time.
		Calendar calendar = Calendar.getInstance();
		timeData.setCalendarData(calendar.getTime());
		dateText.setText(TimeUtil.TimeStamp2Date4(calendar.getTimeInMillis()));
	}

	private void initview() {
		RelativeLayout actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_selected_date_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		imagePreviousButton = (ImageButton) findViewById(R.id.imifi_selected_date_previous_btn);
		imageNextButton = (ImageButton) findViewById(R.id.imifi_selected_date_next_btn);
		timeData = (CalendarView) findViewById(R.id.imifi_selected_date_calendar);
		dateText = (TextView) findViewById(R.id.imifi_selected_date_time_text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.title_right_btn:
			// Blank and null are treated alike: the toast is shown and the activity stays open.
			if (downDateStr != null && !downDateStr.trim().equals("")) {
				Intent intent = new Intent();
				intent.putExtra("downDate", downDateStr);
				setResult(RESULT_OK, intent);
				myfinish();
			} else {
				MyToastInfo.ShowToast(this, "请选择时间点");
			}
			break;
		case R.id.imifi_selected_date_previous_btn:
			// The returned text is split on dashes and its first two parts are shown as year and
			// month, so it must contain at least one dash.
			String previous = timeData.clickLeftMonth();
			String[] ya = previous.split("-");
			dateText.setText(ya[0] + "年" + ya[1] + "月");
			break;
		case R.id.imifi_selected_date_next_btn:
			String next = timeData.clickRightMonth();
			String[] ya2 = next.split("-");
			dateText.setText(ya2[0] + "年" + ya2[1] + "月");
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Clears view references before finishing; the transition call follows finish directly so the
	 * slide-out animation applies.
	 */
	private void myfinish() {
		backBtn = null;
		saveBtn = null;
		titleText = null;
		imagePreviousButton = null;
		imageNextButton = null;
		dateText = null;
		timeData = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
}
