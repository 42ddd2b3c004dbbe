/*
 * Adapts a list of SortModel entries to call-record style rows and fills in only the name field of
 * each row. The list can be swapped with changeData, which triggers a redraw. Rows are recycled
 * through a ViewHolder kept in each row's tag, so the findViewById lookups run once per inflated
 * row.
 */
package net.taltania.imifi.adapter.bill;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.SortModel;

public class CallNumberAsContactsAdapter extends BaseAdapter {

	private List<SortModel> callNumbers = null;
	private LayoutInflater mInflater = null;
	private Context mContext;

	public CallNumberAsContactsAdapter(Context context, List<SortModel> callNumbers) {
		this.callNumbers = callNumbers;
		this.mInflater = LayoutInflater.from(context);
	}

	public void changeData(List<SortModel> callNumbers) {
		this.callNumbers = callNumbers;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		// A null list yields zero rows, so getView is not asked for rows while no data is set.
		return callNumbers == null ? 0 : callNumbers.size();
	}

	public Object getItem(int position) {
		// Returns the SortModel at the position, or null when the list is empty.
		return callNumbers.size() == 0 ? null : callNumbers.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a fresh row is inflated and searched for its child views; the holder is then
		// attached as the tag, so later reuses of the same View skip those lookups.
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
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (callNumbers != null) {
			SortModel callNumber = callNumbers.get(position);
			// The name is written only when it has non-blank text, and getName must not return
			// null because trim is called on it directly.
			if (callNumber != null
					&& callNumber.getName().trim().length() > 0) {
				holder.call_Name.setText(callNumber.getName());
			}
		}
		return convertView;
	}

	/**
	 * Caches the child views of one row, so a recycled row can be rebound without searching its
	 * view tree again.
	 */
	class ViewHolder {
		private TextView call_Name;
		private TextView call_Number;
		private TextView call_Time;
		private ImageView call_Type;
	}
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
		          
		        if(!TextUtils.equals(y1, y2)){  
		            return tStr;
		        }else{  
		            String d1 = format.format(callTime);  
		            String d2 = format.format(nowDate);  
		              
		            if(TextUtils.equals(d1, d2)){  
		            	return tStr.substring(11, tStr.length());
		            }else{  
		                return tStr.substring(5, tStr.length()-3);
		            }  
		        }  
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
}
