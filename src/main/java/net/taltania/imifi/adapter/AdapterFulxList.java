/*
 * Shows Flux records in groups, one row per inner list. Each row holds a nested MyListView whose
 * header shows the group's begin time and whose adapter is an AdapterFulxListItme for that group.
 * The inner adapter is stored as the nested list view's tag. A recycled row finds it there and
 * rebinds it through changeData, instead of building a new adapter and adding a second header.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.Flux;
import net.taltania.imifi.util.TimeUtil;
import net.taltania.imifi.view.MyListView;

public class AdapterFulxList extends BaseAdapter {
	private Context context = null;
	/**
	 * Set anew in every getView call, so it holds only the adapter of the row drawn last.
	 */
	private AdapterFulxListItme itemAdapter = null;

	private List<List<Flux>> allList = null;

	public AdapterFulxList(Context context, List<List<Flux>> allList) {
		super();
		this.context = context;
		this.allList = allList;
	}

	public void changeData(List<List<Flux>> allList) {
		this.allList = allList;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return allList == null ? 0 : allList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_flux_list_item, null);
			viewHolder.unListView = (MyListView) convertView
					.findViewById(R.id.imifi_flux_result_listview);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (allList != null) {
			// Each inner list must be non-empty, because its first record's begin time fills the
			// header.
			List<Flux> itemList = allList.get(position);
			itemAdapter = (AdapterFulxListItme) viewHolder.unListView.getTag();

			if (itemAdapter == null) {
				itemAdapter = new AdapterFulxListItme(context, itemList);
				View view = LayoutInflater.from(context).inflate(
						R.layout.activity_flux_list_item_header, null);
				TextView viewTime = (TextView) view
						.findViewById(R.id.imifi_flux_result_time);

				long dataTime = itemList.get(0).getDate_begin();
				String data = TimeUtil.TimeStamp2Date(dataTime);
				viewTime.setText(data);
				// The header is added before setAdapter, which older Android versions require for
				// list headers.
				viewHolder.unListView.addHeaderView(view);
				viewHolder.unListView.setAdapter(itemAdapter);
				viewHolder.unListView.setTag(itemAdapter);
			} else {
				// A recycled row takes the nested list's first child as the header added when that
				// row was built, and rewrites its time.
				View view = viewHolder.unListView.getChildAt(0);
				TextView viewTime = (TextView) view
						.findViewById(R.id.imifi_flux_result_time);
				long dataTime = itemList.get(0).getDate_begin();
				String data = TimeUtil.TimeStamp2Date(dataTime);
				viewTime.setText(data);
				itemAdapter.changeData(itemList);
			}
		}

		return convertView;
	}

	class ViewHolder {
		private MyListView unListView;
	}
}
