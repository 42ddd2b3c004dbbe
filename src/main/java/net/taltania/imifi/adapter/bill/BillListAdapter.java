/*
 * Binds a list of Bill records to ListView rows, each row showing a title, a formatted time and a
 * signed amount. The list is set in the constructor and replaced through changeData, which also
 * tells the attached view to redraw. getView reuses recycled rows through the ViewHolder stored in
 * each row's tag.
 */
package net.taltania.imifi.adapter.bill;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.Bill;
import net.taltania.imifi.util.TimeUtil;

public class BillListAdapter extends BaseAdapter {

	private List<Bill> bills = null;
	private Context context = null;
	private LayoutInflater mInflater = null;
	
	public BillListAdapter(Context context,List<Bill> bills) {
		this.context = context; 
		this.bills = bills;
		this.mInflater = LayoutInflater.from(context);
	}
	public void changeData(List<Bill> bills) {
		this.bills = bills;
		this.notifyDataSetChanged();
	}
	public int getCount() {
		// A null list counts as empty, so the view shows no rows until data is supplied.
		return bills == null ? 0 : bills.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a fresh row is inflated and has its labels looked up; a recycled row gets its
		// holder back from the tag instead.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_bill_list_item, null);
			holder.titleText = (TextView)convertView.findViewById(R.id.imifi_bill_title);
			holder.timeText = (TextView)convertView.findViewById(R.id.imifi_bill_time);
			holder.moneyText = (TextView)convertView.findViewById(R.id.imifi_bill_money);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		if(bills != null){
			Bill bill = bills.get(position);
			if(bill != null){
				holder.titleText.setText(bill.getTitle());
				// ch_time is parsed with Long.valueOf, so a non-numeric value throws
				// NumberFormatException here.
				holder.timeText.setText(TimeUtil.TimeStamp2Date2(Long.valueOf(bill.getCh_time())));
				// Flag 1 gets a minus sign; any other flag value is shown with a plus sign.
				if(bill.getFlag() == 1){
					holder.moneyText.setText("－￥"+bill.getNum());
				}else{
					holder.moneyText.setText("+￥"+bill.getNum());
				}
				
			}
		}
		return convertView;
	}

	class ViewHolder {
		private TextView titleText;
		private TextView timeText;
		private TextView moneyText;
	}
}
