/*
 * Shows `days` consecutive dates from startTime (yyyy-MM-dd), each with a weekday label and a
 * toggle button. The selected days are kept in two parallel lists: timeList holds positions as
 * strings and timeStrList holds the matching formatted dates. A click toggles both lists, redraws
 * and tells the listener. getListStr joins the chosen dates for callers, setTimeList restores a
 * selection from positions, and changeData moves the range and rebuilds the dates from the kept
 * positions.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.inter.ListOnClickListener;
import net.taltania.imifi.util.TimeUtil;

public class AdapterDate extends BaseAdapter {
	private Context context = null;
	private LayoutInflater mInflater;
	private SimpleDateFormat sdf = null;
	/**
	 * While this is null, rows are drawn with no date text and no click handler.
	 */
	private String startTime = null;
	/**
	 * Used directly as the row count.
	 */
	private int days = 0;
	private ArrayList<String> timeList = null;
	private ArrayList<String> timeStrList = null;
	private Calendar cd = null;
	private ListOnClickListener listener = null;

	public AdapterDate(Context context, String startTime, int days,
			ListOnClickListener listener) {
		super();
		this.context = context;
		this.sdf = new SimpleDateFormat("yyyy-MM-dd");
		this.startTime = startTime;
		this.days = days;
		this.listener = listener;
		this.timeList = new ArrayList<String>();
		this.timeStrList = new ArrayList<String>();

		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void changeData(String startTime, int days) {
		this.startTime = startTime;
		this.days = days;
		// Positions are kept and only their dates are rebuilt, so position 3 becomes the new start
		// plus three days.
		timeStrList.clear();
		if (startTime != null) {
			try {
				for (String item : timeList) {
					timeStrList.add(dateOf(item));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		this.notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return days;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.fragment_schedule_date_item, null);
			holder.dateText = (TextView) convertView
					.findViewById(R.id.schedule_date_text);
			holder.scheduBtn = (Button) convertView
					.findViewById(R.id.schedule_date_btn);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (null != startTime) {
			try {

				// A new Calendar is made per row, and the shared cd field is overwritten, so rows
				// do not add up their offsets.
				cd = Calendar.getInstance();
				cd.setTime(sdf.parse(startTime));
				cd.add(Calendar.DAY_OF_MONTH, position); // 起始日期加上position天

				// Calendar numbers Sunday as 1 through Saturday as 7, so 1 maps to 日 and 2 through
				// 7 map to 一 through 六.
				String mWay = String.valueOf(cd.get(Calendar.DAY_OF_WEEK));

				if ("1".equals(mWay)) {
					mWay = "日";
				} else if ("2".equals(mWay)) {
					mWay = "一";
				} else if ("3".equals(mWay)) {
					mWay = "二";
				} else if ("4".equals(mWay)) {
					mWay = "三";
				} else if ("5".equals(mWay)) {
					mWay = "四";
				} else if ("6".equals(mWay)) {
					mWay = "五";
				} else if ("7".equals(mWay)) {
					mWay = "六";
				}

				final String date = sdf.format(cd.getTime());
				holder.dateText.setText("周" + mWay + "\n" + date);
				final String time = TimeUtil.getTime2(date);

				// The selected state is set on every bind, because a recycled button may still
				// show the state of another row.
				if (timeList.contains(String.valueOf(position))) {
					holder.scheduBtn.setSelected(true);
				} else {
					holder.scheduBtn.setSelected(false);
				}

				holder.scheduBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						System.out.println("position" + position);
						// Positions are stored as strings, so contains and remove compare with
						// equals on text such as "3". Removing the date takes out the first equal
						// entry in timeStrList.
						if (!timeList.contains(String.valueOf(position))) {
							timeList.add(String.valueOf(position));
							timeStrList.add(date);
							System.out.println("time:" + String.valueOf(time));
							System.out.println("timeStrList:"
									+ timeStrList.size());
						} else {
							System.out.println("---time---:" + String.valueOf(time));
							System.out.println("---timeStrList---前:" + timeStrList.size());
							timeList.remove(String.valueOf(position));
							timeStrList.remove(date);
							System.out.println("---timeStrList---后:" + timeStrList.size());
						}

						// The list redraws before the listener runs, so the listener sees the
						// updated lists. It gets the button id and no data.
						AdapterDate.this.notifyDataSetChanged();
						if (listener != null) {
							listener.listOnClic(R.id.schedule_date_btn, null);
						}
					}

				});
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * Resets both timeList and timeStrList.
	 */
	public void clearList() {
		if (timeList != null) {
			timeList.clear();
		} else {
			timeList = new ArrayList<String>();
		}
		// timeStrList is built in the constructor and never set to null, so it is cleared without
		// a check.
		timeStrList.clear();

		this.notifyDataSetInvalidated();
	}

	/**
	 * This returns the live list, not a copy, so changes a caller makes change the selection this
	 * adapter draws.
	 */
	public List<String> getList() {
		return this.timeList;
	}

	/**
	 * Returns null when nothing is selected. Otherwise the dates are joined in the order they were
	 * chosen: for dates a and b the builder holds "a,b,", and the last comma is cut to give "a,b".
	 */
	public String getListStr() {
		String string = null;

		if (timeStrList != null && timeStrList.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (String time : timeStrList) {
				builder.append(time).append(",");
			}
			string = builder.toString();
			string = string.substring(0, string.length() - 1);
		}
		return string;
	}

	/**
	 * Fills timeList with the positions and timeStrList with their dates (startTime plus position).
	 */
	public void setTimeList(List<String> timeList) {
		clearList();

		if (timeList != null) {
			for (String item : timeList) {
				// A single leading zero is dropped, so "05" becomes "5" and matches the unpadded
				// positions that clicks store. Only one zero goes, so "007" becomes "07".
				if (item.indexOf("0") == 0) {
					item = item.substring(1, item.length());
				}
				this.timeList.add(item);
				try {
					// This needs startTime already set, because dateOf parses it.
					timeStrList.add(dateOf(item));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** The date of the day cell at the given position: startTime plus that many days. */
	private String dateOf(String position) throws ParseException {
		cd = Calendar.getInstance();
		cd.setTime(sdf.parse(startTime));
		// Calendar.add rolls over into the next month and year, so the last day of a month plus
		// one gives the first of the next.
		cd.add(Calendar.DAY_OF_MONTH, Integer.parseInt(position));
		return sdf.format(cd.getTime());
	}

	class ViewHolder {
		private TextView dateText;
		private Button scheduBtn;
	}
}
