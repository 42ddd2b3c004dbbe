/*
 * An adapter that shows a fixed list of nine menu rows in a ListView, reusing row views through a
 * holder stored in each view's tag. getView inflates the shared item layout once per new view and
 * caches the icon, title and subtitle children. A switch on the position then fills in that row's
 * image and texts. Each bind attaches a new click listener built from this adapter and the
 * position, so the position decides what a tap does. getItem and getItemId just return the
 * position.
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

/**
 * 更多页面ListView的适配器，使用视图持有者加快滑动速度。
 */
public class FunctionListViewAdapter extends BaseAdapter {
	Context context = null;
	/**获取LayoutInflater对象，作用是将XML中定义的控件 创建为相应的 View对象。*/
	private LayoutInflater inflater = null;
	/**构造器*/
	public FunctionListViewAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}
	/**初始化*/
	private void init(){
		
	}
	
	/**获取条目的总数*/
	@Override
	public int getCount() {
		// The count must match the switch cases 0 to 8 in getView; a row past them would keep
		// content from a recycled view.
		return 9;
	}
	/**获取相应位置的数据项 */
	@Override
	public Object getItem(int position) {
		return position;
	}
	/**获取相应位置数据项的ID*/
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * ListView中绘制视图
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FunctionListViewHolder holder;
		if(convertView == null){
			holder = new FunctionListViewHolder(this);
			convertView = inflater.inflate(R.layout.more_mhsf_listview_items, null);
			// The children are found once per new view and kept in the holder, so later binds skip
			// the lookups.
			holder.icon = (ImageView) convertView.findViewById(R.id.listview_more_mhsf_items_icon);
			holder.title = (TextView) convertView.findViewById(R.id.listview_more_mhsf_items_title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.listview_more_mhsf_items_subtitle);
			convertView.setTag(holder);
		}else{
			holder = (FunctionListViewHolder) convertView.getTag();
		}
		
		// A recycled view is overwritten here, so every position that can appear needs its own
		// case.
		switch(position){
			
		case 0:
			holder.icon.setImageResource(R.drawable.more_list_user_img);
			holder.title.setText("我的账户");
			holder.subtitle.setText("维护个人信息");
			break;
		case 1:
			holder.icon.setImageResource(R.drawable.more_list_historyorder_img);
			holder.title.setText("我的账单");
			holder.subtitle.setText("查看我的账单");
			break;
		case 2:
			holder.icon.setImageResource(R.drawable.more_list_mine_img);
			holder.title.setText("我的专区");
			holder.subtitle.setText("专用号码管理");
			break;
		case 3:
			holder.icon.setImageResource(R.drawable.more_list_telimg);
			holder.title.setText("预定订单");
			holder.subtitle.setText("查看我的预定订单");
			break;
		case 4:
			holder.icon.setImageResource(R.drawable.more_list_history_img);
			holder.title.setText("流量历史");
			holder.subtitle.setText("查看流量历史");
			break;
		case 5:
			holder.icon.setImageResource(R.drawable.more_list_pear_img);
			holder.title.setText("我的设备");
			holder.subtitle.setText("管理我的设备");
			break;
		case 6:
			holder.icon.setImageResource(R.drawable.more_list_mine_img);
			holder.title.setText("VIP功能");
			holder.subtitle.setText("VIP高级功能");
			break;
		case 7:
			holder.icon.setImageResource(R.drawable.more_list_product_img);
			holder.title.setText("产品购买");
			holder.subtitle.setText("示例品牌产品购买");
			break;
		case 8:
			holder.icon.setImageResource(R.drawable.more_list_order_img);
			holder.title.setText("产品订单");
			holder.subtitle.setText("查看我的产品订单");
			break;
		}
		
		// Replaced on every bind so a recycled view never keeps the listener from its earlier
		// position.
		convertView.setOnClickListener(new FunctionListItemClickListener(this, position));
		
		return convertView;
	}

	
}
