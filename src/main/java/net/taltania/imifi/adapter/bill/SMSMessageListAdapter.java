/*
 * Binds a list of SMSMessage objects to item_sms rows. Each row shows the sender name, or the
 * address when the name is empty, plus the body and a timestamp made readable. getView reuses row
 * views through a ViewHolder stored in the view tag, and changeData swaps the whole list and
 * redraws. getShowTime parses the stored date string in the "yyyy年MM月dd日 HH:mm:ss" pattern and, by
 * the message's age and calendar match with now, chooses seconds-ago, minutes-ago, time-only,
 * month-day-time or the full string.
 */
package net.taltania.imifi.adapter.bill;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.SMSMessage;

public class SMSMessageListAdapter extends BaseAdapter{
	
	private List<SMSMessage> smsMessages = null;
	
	private LayoutInflater mInflater = null;

	public SMSMessageListAdapter(Context context,List<SMSMessage> smsMessages){
		this.smsMessages = smsMessages;
		mInflater = LayoutInflater.from(context);
	}
	
	public void changeData(List<SMSMessage> smsMessages){
		this.smsMessages = smsMessages;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list gives zero rows instead of failing.
		return smsMessages == null ? 0 : smsMessages.size();
	}

	@Override
	public Object getItem(int position) {
		// An empty list returns null; otherwise the item at the index is returned directly.
		return smsMessages.size() == 0 ? null : smsMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so ids follow list order and change when changeData
		// replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when there is no recycled view; the holder kept in the tag
		// means findViewById runs once per row view.
		if(view == null){
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.item_sms,null);
			holder.sms_Name = (TextView) view.findViewById(R.id.sms_Name);
			holder.sms_Body = (TextView) view.findViewById(R.id.sms_Body);
			holder.sms_Time = (TextView) view.findViewById(R.id.sms_Time);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		if(smsMessages != null){
			SMSMessage smsMessage = smsMessages.get(position);
			if(smsMessage != null){
				// Falls back to the raw address when the person field is null or has zero length.
				if(smsMessage.getPerson() == null || smsMessage.getPerson().length() == 0){
					holder.sms_Name.setText(smsMessage.getAddress());
				}else{
					holder.sms_Name.setText(smsMessage.getPerson());
				}
				holder.sms_Body.setText(smsMessage.getBody());
				holder.sms_Time.setText(getShowTime(smsMessage.getDate()));
			}
		}
		return view;
	}
	
	/**
	 * The age comes from the difference in milliseconds from now. For example, 45 s gives "45秒前"
	 * and 90 s gives minute=1, second=90, so "1分钟前". At one hour or more the time-of-day or date
	 * form is used.
	 */
	private String getShowTime(String tStr) {
		String tRet = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
			SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
			Date mDate = sdf.parse(tStr);
			Date nowDate = new Date();
			long diff = nowDate.getTime() - mDate.getTime();
			long second = diff / 1000;
			long minute = diff / 1000 / 60;
			long hour = diff / 1000 / 60 / 60;
			if (minute < 60) {
				if (second > 60)
					tRet = minute + "分钟前";
				else
					tRet = second + "秒前";
			} else {
				// The full string is the default and is shortened only when the year matches the
				// current year.
				tRet = tStr;
				// 年
				if (TextUtils.equals(formatYear.format(mDate),formatYear.format(nowDate))) {
					//年月日
					if(TextUtils.equals(format.format(mDate),format.format(nowDate))){//如果只时分秒
						// On the same day, substring(11) starts at the space after "日" and keeps
						// only " HH:mm:ss"; in the same year but on another day, substring(5)
						// drops "yyyy年".
						tRet = tStr.substring(11, tStr.length());
					}else{
						tRet = tStr.substring(5, tStr.length());
					}
				}
			}
		} catch (ParseException e) {
			// A date that does not match the pattern yields null, so the row gets null for its
			// time text.
			e.printStackTrace();
			tRet = null;
		}
		return tRet;
	}
	
	/**
	 * Caches the three text views of one row so recycled views skip the lookups.
	 */
	class ViewHolder{
		private TextView sms_Name;
		private TextView sms_Body;
		private TextView sms_Time;
	}
}
