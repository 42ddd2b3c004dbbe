/*
 * Lists PackageIn entries, one row each, with the type, the activation time, the size, the amount
 * used, the end time and the activation status. Rows are recycled through a ViewHolder, so every
 * field is written on each bind. Missing text becomes empty and a zero time becomes "--".
 * changeData replaces the list and redraws.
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
import net.taltania.imifi.model.PackageIn;
import net.taltania.imifi.util.TimeUtil;

public class AdapterPackage extends BaseAdapter {
	private List<PackageIn> packages = null;
	private Context context = null;
	private LayoutInflater mInflater;

	public AdapterPackage(Context context, List<PackageIn> packages) {
		super();
		this.context = context;
		this.packages = packages;
		this.mInflater = LayoutInflater.from(this.context);
	}

	public void changeData(List<PackageIn> packages) {
		this.packages = packages;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return packages == null ? 0 : packages.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the PackageIn, so callers must index the list themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_package_list_item,
					null);
			holder.typeText = (TextView) convertView
					.findViewById(R.id.package_type);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.package_time);
			holder.sizeText = (TextView) convertView
					.findViewById(R.id.package_size);
			holder.usedText = (TextView) convertView
					.findViewById(R.id.package_used);
			holder.endText = (TextView) convertView
					.findViewById(R.id.package_end_time);
			holder.package_status = (TextView) convertView.findViewById(R.id.package_status);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (packages != null) {
			// ListView asks only for positions below getCount, so the list is non-null here
			// whenever rows exist.
			PackageIn packageItem = packages.get(position);

			if (packageItem != null) {

				// Null fields are cleared, so a recycled row does not keep the previous
				// package's text for that field.
				if (packageItem.getType() != null) {
					holder.typeText.setText(packageItem.getType());
				} else {
					holder.typeText.setText("");
				}
				// A time of 0 counts as unset and shows "--". Any other value is formatted by
				// TimeUtil.TimeStamp2Date5.
				if (packageItem.getActive_time() != 0) {
					holder.timeText.setText(TimeUtil.TimeStamp2Date5(packageItem
							.getActive_time()));
				} else {
					holder.timeText.setText("--");
				}
				if (packageItem.getSize() != null) {
					holder.sizeText.setText(packageItem.getSize());
				} else {
					holder.sizeText.setText("");
				}
				if (packageItem.getUsed() != null) {
					holder.usedText.setText(packageItem.getUsed());
				} else {
					holder.usedText.setText("");
				}
				// The end time follows the same rule as the activation time: 0 shows "--".
				if (packageItem.getEnd_time() != 0) {
					holder.endText.setText(TimeUtil.TimeStamp2Date5(packageItem
							.getEnd_time()));
				} else {
					holder.endText.setText("--");
				}

				// "0" shows 否 and "1" shows 是. Any other value clears the status text, so the
				// recycled row's text is not kept.
				holder.package_status.setText("");
				// The checks compare exact strings, so values such as " 1" or "true" leave the
				// status empty.
				if (packageItem.getActive() != null) {
					if (packageItem.getActive().equals("0")) {
						holder.package_status.setText("否");
					} else if (packageItem.getActive().equals("1")) {
						holder.package_status.setText("是");
					}
				}
			}

		}

		return convertView;
	}

	class ViewHolder {
		private TextView typeText;
		private TextView timeText;
		private TextView sizeText;
		private TextView usedText;
		private TextView endText;
		private TextView package_status;
	}

}
