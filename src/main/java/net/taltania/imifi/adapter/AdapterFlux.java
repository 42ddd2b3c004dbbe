/*
 * An adapter that feeds a ListView from a replaceable list of Flux records. The row count follows
 * the list, and a null list shows no rows. Rows are inflated from a shared item layout and reused
 * through a holder kept in each view's tag. getItem and getItemId both return the position rather
 * than a Flux.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.Flux;

/**
 * 流量使用列表适配器
 */
public class AdapterFlux extends BaseAdapter {
	/**获取LayoutInflater对象，作用是将XML中定义的控件 创建为相应的 View对象。*/
	private LayoutInflater inflater;
	/**上下文*/
	private Context context = null;
	/**数据源*/
	private List<Flux> fluxes = null;
	
	public AdapterFlux(Context context, List<Flux> fluxes){
		this.context = context;
		this.fluxes = fluxes;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * 改变数据源
	 * @param fluxes
	 */
	public void changeData(List<Flux> fluxes){
		this.fluxes = fluxes;
		this.notifyDataSetChanged();
	}

	/**
	 * 获取条目的总数
	 */
	@Override
	public int getCount() {
		// A null list counts as empty, so changeData(null) clears the list view.
		return (this.fluxes == null) ? 0 : this.fluxes.size();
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
		FluxViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new FluxViewHolder(this);
			convertView = inflater.inflate(R.layout.more_mhsf_listview_items, null);

			// The holder is stored in the tag so recycled views can fetch it without another
			// inflate.
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (FluxViewHolder) convertView.getTag();
		}
		
		
		
		return convertView;
	}
}
