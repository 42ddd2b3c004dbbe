/*
 * Shows call records in a ListView, each row with a name, a number, a shortened call time, a
 * call-type icon and an info button. getView binds rows through a ViewHolder cached in the row's
 * tag. It also stores the row's CallRecord on the info button, so the adapter, acting as the click
 * listener, can read the record back in onClick and start the detail activity. changeData swaps
 * both the list and the isAll mode, then redraws.
 */
package net.taltania.imifi.adapter.bill;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.activity.CallPhoneActivity;
import net.taltania.imifi.model.CallRecord;

public class CallRecordListAdapter extends BaseAdapter implements
		View.OnClickListener {

	private List<CallRecord> callRecords = null;
	private LayoutInflater mInflater = null;
	private Context context;
	/**
	 * When true, the info button is hidden on every row; when false, it is shown.
	 */
	private boolean isAll;

	public CallRecordListAdapter(Context context,
			List<CallRecord> callRecords, boolean isAll) {

		this.callRecords = callRecords;
		this.context = context;
		this.isAll = isAll;
		this.mInflater = LayoutInflater.from(context);
	}

	public void changeData(List<CallRecord> callRecords, boolean isAll) {
		this.callRecords = callRecords;
		this.isAll = isAll;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return callRecords == null ? 0 : callRecords.size();
	}

	public Object getItem(int position) {
		return callRecords.size() == 0 ? null : callRecords.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_callrecord, null);
			holder.call_Name = (TextView) convertView
					.findViewById(R.id.call_Name);
			holder.call_Number = (TextView) convertView
					.findViewById(R.id.call_Number);
			holder.call_Time = (TextView) convertView
					.findViewById(R.id.call_Time);
			holder.call_Type = (ImageView) convertView
					.findViewById(R.id.call_Type);
			holder.call_Info = (ImageButton) convertView
					.findViewById(R.id.call_Info);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (callRecords != null) {
			CallRecord callRecord = callRecords.get(position);
			if (callRecord != null) {
				if (callRecord.getName().trim().length() > 0) {
					holder.call_Name.setText(callRecord.getName());
				}
				// Type "2" and type "1" each pick an icon; any other type leaves the ImageView's
				// current image in place.
				if (TextUtils.equals(callRecord.getType(), "2")) {
					holder.call_Type.setImageResource(R.drawable.phonecallon);
				} else if(TextUtils.equals(callRecord.getType(), "1")){
					holder.call_Type.setImageResource(R.drawable.phonecalloff);
				}
				if (!isAll) {
					holder.call_Info.setVisibility(View.VISIBLE);
				} else {
					holder.call_Info.setVisibility(View.GONE);
				}

				holder.call_Number.setText(callRecord.getNumber());
				holder.call_Time.setText(getShowTime(callRecord.getTime()));

				// One listener instance serves every row. The CallRecord set as the tag tells
				// onClick which record was tapped, and the tag is reset on each bind so a recycled
				// row points at its new record.
				holder.call_Info.setOnClickListener(this);
				holder.call_Info.setTag(callRecord);
			}
		}
		return convertView;
	}

	/**
	 * Parses tStr with the pattern yyyy年MM月dd日 HH:mm:ss and picks a display form by age. Under an
	 * hour gives seconds or minutes ago, the same day keeps the time, the same year drops the year
	 * and seconds, and older calls return tStr unchanged. Returns null if tStr cannot be parsed.
	 */
	private String getShowTime(String tStr) {
		String dur = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
		SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
		try {
			Date callTime = sdf.parse(tStr);
			Date nowDate = new Date();
			long apart = nowDate.getTime() - callTime.getTime();
			long seconds = apart / 1000;
			long minutes = apart / 1000 / 60;
			long hours = apart / 1000 / 60 / 60;
			// Example: a call 90 s ago gives seconds 90 and minutes 1, so "1分钟前"; a call 45 s ago
			// gives "45秒前". Exactly 60 s still takes the seconds branch.
			if (minutes < 60) {
				if (seconds > 60) {
					dur = minutes + "分钟前";
				} else {
					dur = seconds + "秒前";
				}
				return dur;
			} else {
				String y1 = formatYear.format(callTime);
				String y2 = formatYear.format(nowDate);

				if (!TextUtils.equals(y1, y2)) {
					return tStr;
				} else {
					String d1 = format.format(callTime);
					String d2 = format.format(nowDate);

					if (TextUtils.equals(d1, d2)) {
						// With two-digit fields, index 11 is the space after 日, so this keeps the
						// space and HH:mm:ss.
						return tStr.substring(11, tStr.length());
					} else {
						// Index 5 starts the month and the last three characters are :ss, which
						// leaves MM月dd日 HH:mm.
						return tStr.substring(5, tStr.length() - 3);
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		CallRecord callRecord = (CallRecord) v.getTag();
		Intent in = new Intent(
				"net.taltania.imifi.activity.CallRecordInfoActivity");
		in.putExtra("name", callRecord.getName());
		in.putExtra("number", callRecord.getNumber());
		// The imsi comes from a static field on CallPhoneActivity, read at click time.
		in.putExtra("imsi", CallPhoneActivity.imsi);
		context.startActivity(in);
	}

	class ViewHolder {
		private TextView call_Name;
		private TextView call_Number;
		private TextView call_Time;
		private ImageView call_Type;
		private ImageButton call_Info;
	}
}
