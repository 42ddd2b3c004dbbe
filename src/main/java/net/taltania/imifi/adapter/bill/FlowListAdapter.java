/*
 * Binds Flow records to list rows, each showing a country, a formatted date and a data size in
 * megabytes. changeData replaces the list and redraws, and getView reuses recycled rows through a
 * ViewHolder kept in the row's tag.
 */
package net.taltania.imifi.adapter.bill;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.Flow;
import net.taltania.imifi.util.TimeUtil;

public class FlowListAdapter extends BaseAdapter {

	private List<Flow> flows = null;
	private Context context = null;
	private LayoutInflater mInflater = null;
	
	public FlowListAdapter(Context context,List<Flow> flows) {
		this.context = context; 
		this.flows = flows;
		this.mInflater = LayoutInflater.from(context);
	}
	public void changeData(List<Flow> flows) {
		this.flows = flows;
		this.notifyDataSetChanged();
	}
	public int getCount() {
		// A null list counts as zero rows.
		return flows == null ? 0 : flows.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_flow_list_item, null);
			holder.countryText = (TextView)convertView.findViewById(R.id.imifi_flow_country);
			holder.timeText = (TextView)convertView.findViewById(R.id.imifi_flow_time);
			holder.moneyText = (TextView)convertView.findViewById(R.id.imifi_flow_money);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		if(flows != null){
			Flow flow = flows.get(position);
			if(flow != null){
				holder.countryText.setText(flow.getCountry());
				// getDate must hold a numeric string, because Long.valueOf throws
				// NumberFormatException otherwise.
				holder.timeText.setText(TimeUtil.TimeStamp2Date(Long.valueOf(flow.getDate())));
				
				// Bytes become MB by dividing by 1024*1024 and rounding half-up to two places. For
				// example, size 1234567 gives 1.17737… and shows as "1.18MB", while 2097152 gives
				// "2.0MB" because doubleValue drops the trailing zero.
				BigDecimal b = new BigDecimal( 
		                (double)Double.valueOf(flow.getSize())/(1024 * 1024)); 
		        holder.moneyText.setText((double)b.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue()+"MB"); 
				
			}
		}
		return convertView;
	}

	class ViewHolder {
		private TextView countryText;
		private TextView timeText;
		private TextView moneyText;
	}
}
