/*
 * An adapter for a fixed menu of nine rows in a ListView. getView inflates one shared row layout
 * and caches its icon, title and subtitle views in a holder stored in the view tag. Positions 0 to
 * 8 each set their own icon and texts. Each row gets a fresh click listener that holds this
 * adapter and the row position, so click handling depends only on the position. There is no data
 * source: getItem and getItemId return the position, and changeData only asks the list to redraw.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.taltania.imifi.R;

public class AdapterFunction extends BaseAdapter {
	
	Context context = null;
	
	/**获取LayoutInflater对象，作用是将XML中定义的控件 创建为相应的 View对象。*/
	private LayoutInflater inflater;

	public AdapterFunction(Context context){
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * 刷新列表
	 * 
	 */
	public void changeData(){
		// The rows are fixed in getView, so refreshing only makes the list rebind what is on
		// screen.
		this.notifyDataSetChanged();
	}
	/**
	 * 获取条目的总数
	 */
	@Override
	public int getCount() {
		// This must match the switch cases 0 to 8 in getView. A position with no case keeps
		// whatever a recycled view last showed.
		return 9;
	}
	/**
	 *获取相应位置的数据项 
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}
	/**
	 * 获取相应位置数据项的ID
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FunctionViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new FunctionViewHolder(this);
			convertView = inflater.inflate(R.layout.more_mhsf_listview_items, null);
			// Looking the child views up once here saves a findViewById on every later bind of a
			// recycled row.
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.listview_more_mhsf_items_icon);
			viewHolder.title = (TextView) convertView.findViewById(R.id.listview_more_mhsf_items_title);
			viewHolder.subtitle = (TextView) convertView.findViewById(R.id.listview_more_mhsf_items_subtitle);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (FunctionViewHolder) convertView.getTag();
		}
		
		// The case numbers set the menu order, so the click listener gets the same position used
		// to pick the texts here.
		switch(position){
		case 0:
			viewHolder.icon.setImageResource(R.drawable.more_list_user_img);
			viewHolder.title.setText("我的账户");
			viewHolder.subtitle.setText("维护个人信息");
			break;
		case 1:
			viewHolder.icon.setImageResource(R.drawable.more_list_historyorder_img);
			viewHolder.title.setText("我的账单");
			viewHolder.subtitle.setText("查看我的账单");
			break;
		case 2:
			viewHolder.icon.setImageResource(R.drawable.more_list_mine_img);
			viewHolder.title.setText("我的专区");
			viewHolder.subtitle.setText("专用号码管理");
			break;
		case 3:
			viewHolder.icon.setImageResource(R.drawable.more_list_telimg);
			viewHolder.title.setText("预定订单");
			viewHolder.subtitle.setText("查看我的预定订单");
			break;
		case 4:
			viewHolder.icon.setImageResource(R.drawable.more_list_history_img);
			viewHolder.title.setText("流量历史");
			viewHolder.subtitle.setText("查看流量历史");
			break;
		case 5:
			viewHolder.icon.setImageResource(R.drawable.more_list_pear_img);
			viewHolder.title.setText("我的设备");
			viewHolder.subtitle.setText("管理我的设备");
			break;
		case 6:
			viewHolder.icon.setImageResource(R.drawable.more_list_mine_img);
			viewHolder.title.setText("VIP功能");
			viewHolder.subtitle.setText("VIP高级功能");
			break;
		case 7:
			viewHolder.icon.setImageResource(R.drawable.more_list_product_img);
			viewHolder.title.setText("产品购买");
			viewHolder.subtitle.setText("示例品牌产品购买");
			break;
		case 8:
			viewHolder.icon.setImageResource(R.drawable.more_list_order_img);
			viewHolder.title.setText("产品订单");
			viewHolder.subtitle.setText("查看我的产品订单");
			break;
		}
		
		// A new listener is attached on every bind, replacing the one a recycled view carried from
		// its old position.
		convertView.setOnClickListener(new FunctionItemClickListener(this, position));
		
		return convertView;
	}
}
