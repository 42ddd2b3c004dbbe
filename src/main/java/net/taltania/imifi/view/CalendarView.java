package net.taltania.imifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A month calendar: a row of weekday names (Sunday first), then six weeks of days, with the days
 * of the months around it in grey and today in blue. A tap on a day picks it. In select-more mode
 * the first tap starts a range and the next one ends it (either order); the range is filled. Each
 * tap tells the OnItemClickListener the range's start and end and the day tapped.
 */
public class CalendarView extends View {

	public interface OnItemClickListener {
		void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate);
	}

	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	private static final int ROWS = 6;
	private static final float WEEK_ROW = 0.6f;

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** first day of the month shown */
	private final Calendar mMonth = Calendar.getInstance();
	/** the 42 days on the grid, from the Sunday on or before the 1st */
	private final Date[] mDays = new Date[ROWS * 7];
	private Date mToday;
	private Date mDownDate;
	private Date mSelectedStartDate;
	private Date mSelectedEndDate;
	private boolean mSelectMore = false;
	/** in select-more mode: the start is picked and the next tap ends the range */
	private boolean mWaitingForEnd = false;
	private OnItemClickListener mListener;

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		setCalendarData(new Date());
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	public boolean isSelectMore() {
		return mSelectMore;
	}

	public void setSelectMore(boolean selectMore) {
		mSelectMore = selectMore;
		mWaitingForEnd = false;
	}

	/** Shows the month of this date; today is taken anew. */
	public void setCalendarData(Date date) {
		mToday = dayOf(new Date());
		mMonth.setTime(dayOf(date));
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		fillDays();
	}

	/** Goes back one month and returns it as "yyyy-MM". */
	public String clickLeftMonth() {
		mMonth.add(Calendar.MONTH, -1);
		fillDays();
		return getYearAndMonth();
	}

	/** Goes forward one month and returns it as "yyyy-MM". */
	public String clickRightMonth() {
		mMonth.add(Calendar.MONTH, 1);
		fillDays();
		return getYearAndMonth();
	}

	private String getYearAndMonth() {
		return new SimpleDateFormat("yyyy-MM").format(mMonth.getTime());
	}

	private static Date dayOf(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private void fillDays() {
		Calendar c = (Calendar) mMonth.clone();
		c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		for (int i = 0; i < mDays.length; i++) {
			mDays[i] = c.getTime();
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = resolveSize((int) (width / 7f * (ROWS + WEEK_ROW)), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	private float cellHeight() {
		return getHeight() / (ROWS + WEEK_ROW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellW = getWidth() / 7f;
		float cellH = cellHeight();
		float weekH = cellH * WEEK_ROW;
		mTextPaint.setTextSize(Math.min(cellW, cellH) * 0.35f);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		float textOffset = -(fm.ascent + fm.descent) / 2;

		mTextPaint.setColor(0xFF888888);
		for (int i = 0; i < 7; i++) {
			canvas.drawText(WEEK[i], cellW * (i + 0.5f), weekH / 2 + textOffset, mTextPaint);
		}

		int month = mMonth.get(Calendar.MONTH);
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < mDays.length; i++) {
			Date day = mDays[i];
			float left = cellW * (i % 7);
			float top = weekH + cellH * (i / 7);
			boolean selected = isSelected(day);
			if (selected) {
				mBgPaint.setColor(0xFF1E88E5);
				canvas.drawRect(left + 1, top + 1, left + cellW - 1, top + cellH - 1, mBgPaint);
			}
			c.setTime(day);
			if (selected) {
				mTextPaint.setColor(0xFFFFFFFF);
			} else if (day.equals(mToday)) {
				mTextPaint.setColor(0xFF1E88E5);
			} else if (c.get(Calendar.MONTH) != month) {
				mTextPaint.setColor(0xFFCCCCCC);
			} else {
				mTextPaint.setColor(0xFF333333);
			}
			canvas.drawText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), left + cellW / 2,
					top + cellH / 2 + textOffset, mTextPaint);
		}
	}

	private boolean isSelected(Date day) {
		if (mSelectMore) {
			return mSelectedStartDate != null && !day.before(mSelectedStartDate)
					&& !day.after(mSelectedEndDate);
		}
		return day.equals(mDownDate);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP:
			float cellH = cellHeight();
			float y = event.getY() - cellH * WEEK_ROW;
			if (y >= 0) {
				int col = Math.min(6, Math.max(0, (int) (event.getX() / (getWidth() / 7f))));
				int row = Math.min(ROWS - 1, (int) (y / cellH));
				onDayClick(mDays[row * 7 + col]);
			}
			return true;
		default:
			return true;
		}
	}

	private void onDayClick(Date day) {
		mDownDate = day;
		if (mSelectMore && mWaitingForEnd) {
			if (day.before(mSelectedStartDate)) {
				mSelectedEndDate = mSelectedStartDate;
				mSelectedStartDate = day;
			} else {
				mSelectedEndDate = day;
			}
			mWaitingForEnd = false;
		} else {
			mSelectedStartDate = day;
			mSelectedEndDate = day;
			mWaitingForEnd = mSelectMore;
		}
		invalidate();
		if (mListener != null) {
			mListener.OnItemClick(mSelectedStartDate, mSelectedEndDate, mDownDate);
		}
	}
}
