/*
 * Lets the user pick a date range for data-usage history and opens SelectFluxResultActivity with
 * begin and end extras. A custom range comes from SelectSingleDataActivity. Its picked dates
 * return to onActivityResult under request codes 103 and 104 and are stored in beginTime, endTime
 * and the two labels; the search button then checks and expands them. Five preset buttons instead
 * work out their range with Calendar arithmetic and open the result screen at once. Forward
 * navigation slides in from the right, and leaving through back runs myfinish for the reverse
 * slide.
 */
package net.taltania.imifi.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.taltania.imifi.R;
import net.taltania.imifi.util.TimeUtil;

public class FluxHistoryActivity extends BaseActivity implements
		OnClickListener {
	private LinearLayout comeLayout = null;
	private LinearLayout toLayout = null;
	private TextView comeText = null;
	private TextView toText = null;
	private Button searchBtn = null;
	private Button yesterDayBtn = null;
	private Button currentWeekBtn = null;
	private Button preiousWeekBtn = null;
	private Button currentMonthBtn = null;
	private Button preiousMonthBtn = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	
	/**
	 * Scratch calendar that each preset branch reassigns; no value carries over between taps.
	 */
	private Calendar cal = null;
	
	/**
	 * Selected range as yyyy-MM-dd text. Both start as today and are updated from the picker
	 * results.
	 */
	private String beginTime = null;
	private String endTime = null;
	
	/**
	 * The pattern ends with a space, so preset strings built as date + " 00:00:00" have two spaces
	 * before the time. Those go to TimeUtil.getTime3, while the search path builds single-space
	 * strings for getTime2.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd ");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flux_history_layout);
		initview();
		initdata();
	}

	private void initdata() {
		titleText.setText("详细查询");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);

		backBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		yesterDayBtn.setOnClickListener(this);
		currentWeekBtn.setOnClickListener(this);
		preiousWeekBtn.setOnClickListener(this);
		currentMonthBtn.setOnClickListener(this);
		preiousMonthBtn.setOnClickListener(this);
		comeLayout.setOnClickListener(this);
		toLayout.setOnClickListener(this);
		
		// Both labels and both fields start at today's date, so an immediate search covers just
		// today.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
		comeText.setText(format.format(calendar.getTime()));
		toText.setText(format.format(calendar.getTime()));
		beginTime = format.format(calendar.getTime());
		endTime = format.format(calendar.getTime());
	}

	private void initview() {
		comeLayout = (LinearLayout) findViewById(R.id.imifi_come_layout);
		toLayout = (LinearLayout) findViewById(R.id.imifi_to_layout);
		comeText = (TextView) findViewById(R.id.imifi_come_time);
		toText = (TextView) findViewById(R.id.imifi_to_time);
		searchBtn = (Button) findViewById(R.id.imifi_search_btn);
		yesterDayBtn = (Button) findViewById(R.id.imifi_search_yesterday);
		currentWeekBtn = (Button) findViewById(R.id.imifi_search_currentweek);
		preiousWeekBtn = (Button) findViewById(R.id.imifi_search_preiousweek);
		currentMonthBtn = (Button) findViewById(R.id.imifi_search_currentmonth);
		preiousMonthBtn = (Button) findViewById(R.id.imifi_search_preiousmonth);

		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_flux_history_action_bar);;
		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout
				.findViewById(R.id.imifi_title_str);
	}

	@Override
	public void onClick(View v) {
		Intent i = null;
		Intent ii = null;
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		case R.id.imifi_come_layout: {
			i = new Intent(this, SelectSingleDataActivity.class);
			// Request codes 103 and 104 tell onActivityResult which end of the range the picked
			// date belongs to.
			startActivityForResult(i, 103);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
		break;
		case R.id.imifi_to_layout: {
			i = new Intent(this, SelectSingleDataActivity.class);
			startActivityForResult(i, 104);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
		break;
		case R.id.imifi_search_btn:
			if(beginTime != null && endTime != null
					&& !beginTime.trim().equals("") && !endTime.trim().equals("")){
				// Zero-padded yyyy-MM-dd strings compare lexically in calendar order (month 09
				// sorts before 10), so a start later than the end fails here and the tap does
				// nothing.
				if(beginTime.compareTo(endTime) <= 0){
					ii = new Intent(this, SelectFluxResultActivity.class);
					// Turns the day strings into full-day bounds, from midnight of the first day
					// to the last second of the last day.
					beginTime = beginTime + " 00:00:00";
					endTime = endTime + " 23:59:59";
					ii.putExtra("begin", TimeUtil.getTime2(beginTime));
					ii.putExtra("end", TimeUtil.getTime2(endTime));
					startActivity(ii);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
			break;
		case R.id.imifi_search_yesterday:
			// Yesterday from midnight to 23:59:59, found by stepping today back one day.
			cal = Calendar.getInstance(Locale.CHINA);
			cal.add(Calendar.DAY_OF_MONTH, -1);// 得到前一天日期
			String yesterday = sdf.format(cal.getTime());
			String yesterdayBegin = yesterday + " 00:00:00";
			String yesterdayEnd = yesterday + " 23:59:59";

			ii = new Intent(this, SelectFluxResultActivity.class);
			ii.putExtra("begin", TimeUtil.getTime3(yesterdayBegin));
			ii.putExtra("end", TimeUtil.getTime3(yesterdayEnd));
			startActivity(ii);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imifi_search_currentweek:
			cal = Calendar.getInstance(Locale.CHINA);
			// With weeks starting on Monday, setting DAY_OF_WEEK moves to that week's Monday; on a
			// Sunday it goes back six days rather than forward one. The end is the current moment
			// in milliseconds.
			cal.setFirstDayOfWeek(Calendar.MONDAY);// 一周以周一为第一天
			cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			String weekBegin = sdf.format(cal.getTime()) + " 00:00:00";
			cal = Calendar.getInstance(Locale.CHINA);

			ii = new Intent(this, SelectFluxResultActivity.class);
			ii.putExtra("begin", TimeUtil.getTime3(weekBegin));
			ii.putExtra("end", cal.getTimeInMillis()+"");
			startActivity(ii);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imifi_search_preiousweek:
			// This branch keeps the locale's default first day of week. Traced with Sunday-first
			// weeks on a Sunday: yesterday is Saturday and that week's Sunday is seven days before
			// today, which is the end. One week back, Monday falls thirteen days before today,
			// which is the start, giving a Monday-to-Sunday span.
			cal = Calendar.getInstance(Locale.CHINA);
			cal.add(Calendar.DAY_OF_MONTH, -1);// 周日属于本周：从昨天找上周日
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);// 1是星期天 2是星期一
			String preWeekEnd = sdf.format(cal.getTime()) + " 23:59:59";
			cal.add(Calendar.WEEK_OF_MONTH, -1);// 上一周
			cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			String preWeekBegin = sdf.format(cal.getTime()) + " 00:00:00";

			ii = new Intent(this, SelectFluxResultActivity.class);
			ii.putExtra("begin", TimeUtil.getTime3(preWeekBegin));
			ii.putExtra("end", TimeUtil.getTime3(preWeekEnd));
			startActivity(ii);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imifi_search_currentmonth:
			// Month to date: from midnight on the 1st to the current moment. The calendar is
			// re-created so the end is now, not the 1st.
			cal = Calendar.getInstance(Locale.CHINA);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			String monthBegin = sdf.format(cal.getTime()) + " 00:00:00";
			cal = Calendar.getInstance(Locale.CHINA);

			ii = new Intent(this, SelectFluxResultActivity.class);
			ii.putExtra("begin", TimeUtil.getTime3(monthBegin));
			ii.putExtra("end", cal.getTimeInMillis()+"");
			startActivity(ii);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imifi_search_preiousmonth:
			cal = Calendar.getInstance(Locale.CHINA);
			// The month is stepped back before the day is fixed. Any clamping, such as a 31st
			// moving into a 30-day month, does no harm because the day is then set to 1.
			cal.add(Calendar.MONTH, -1);// 上一个月
			cal.set(Calendar.DAY_OF_MONTH, 1);
			String premonthBegin = sdf.format(cal.getTime()) + " 00:00:00";
			// getActualMaximum gives that month's real length, 28 to 31, so a leap-year February
			// ends on the 29th.
			cal.set(Calendar.DAY_OF_MONTH,
					cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			String premonthEnd = sdf.format(cal.getTime()) + " 23:59:59";

			ii = new Intent(this, SelectFluxResultActivity.class);
			ii.putExtra("begin", TimeUtil.getTime3(premonthBegin));
			ii.putExtra("end", TimeUtil.getTime3(premonthEnd));
			startActivity(ii);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		default:
			break;
		}
	}

	/**
	 * Drops every view reference before finishing. The transition call follows finish so it
	 * applies to the closing animation.
	 */
	private void myfinish() {
		comeLayout = null;
		toLayout = null;
		comeText = null;
		toText = null;
		searchBtn = null;
		yesterDayBtn = null;
		currentWeekBtn = null;
		preiousWeekBtn = null;
		currentMonthBtn = null;
		preiousMonthBtn = null;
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
		// Back is consumed and sent through myfinish so it uses the same exit animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 103) {
			// A cancelled or failed pick reloads the field from its label, keeping the date that
			// was already shown.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// The two-argument getString returns an empty string when downDate is missing, and
				// an empty value later makes the search tap do nothing.
				beginTime = bundle.getString("downDate", "");
				comeText.setText(beginTime);
			}else{
				beginTime = comeText.getText().toString();
			}
		}else if(requestCode == 104){
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				endTime = bundle.getString("downDate", "");
				toText.setText(endTime);
			}else{
				endTime = toText.getText().toString();
			}
		}
	}
}
