/*
 * Renders each Flux record of one group as a single line. The line holds the begin–end time range,
 * the country and the size passed through ByteUtils.bytes2kb, with the money shown beside it after
 * a yuan sign. It serves as the inner adapter of the grouped flux list, which rebinds it through
 * changeData when a row is recycled.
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
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.TimeUtil;

public class AdapterFulxListItme extends BaseAdapter {
	private Context context = null;
	private List<Flux> unList = null;
	private AdapterFulxListItme practiceIndexAdapter = null;

	public AdapterFulxListItme(Context context, List<Flux> unList) {
		super();
		this.context = context;
		this.unList = unList;
	}

	public void changeData(List<Flux> unList) {
		this.unList = unList;
		this.notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return unList == null ? 0 : unList.size();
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_flux_list_list_item, null);
			holder.fluxInfo = (TextView) convertView
					.findViewById(R.id.imifi_flux_result_info);
			holder.money = (TextView) convertView
					.findViewById(R.id.imifi_flux_result_money);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The position is checked against the size, so a list replaced with a shorter one draws
		// nothing instead of throwing.
		if (unList != null && unList.size() > position) {
			Flux item = unList.get(position);
			if (item != null) {
				
				// Every ASCII letter is removed before parsing, so "1024KB" becomes "1024". A size
				// with no digits left throws NumberFormatException.
				String bytes = ByteUtils.bytes2kb(Double.valueOf(item.getSize().replaceAll( "[a-zA-Z]" , "" )));
				
				// Both ends of the time range are formatted the same way and are joined with the
				// country and size by commas.
				holder.fluxInfo.setText(TimeUtil.TimeStamp2Date3(Long
						.valueOf(item.getDate_begin()))
						+ "-"
						+ TimeUtil.TimeStamp2Date3(Long
								.valueOf(item.getDate_end()))
						+ ","
						+ item.getZ_country() + "," + bytes);
				holder.money.setText("￥" + item.getMoney());
			}
		}

		return convertView;
	}

	class ViewHolder {
		private TextView fluxInfo;
		private TextView money;
	}
}
