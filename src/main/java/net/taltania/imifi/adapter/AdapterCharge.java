/*
 * Shows ChargeInfo names as a pick-one list and marks the chosen entry with a different
 * background. The choice lives in selectInfo, which starts as the first entry and is replaced when
 * a row is tapped; the tap then redraws the list. When the host is a
 * ReChargeFrameInstanceFragment, drawing the chosen row pushes its money to it as the price, and a
 * tap pushes the tapped position.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.fragment.ReChargeFrameInstanceFragment;
import net.taltania.imifi.model.ChargeInfo;

public class AdapterCharge extends BaseAdapter {
	private Context context = null;
	private LayoutInflater mInflater;
	private ChargeInfo selectInfo = null;
	private List<ChargeInfo> chargeList = null;
	private ReChargeFrameInstanceFragment chargeActivity = null;

	public AdapterCharge(Context context, Fragment activity,
			List<ChargeInfo> chargeList) {
		super();
		this.context = context;
		// Only ReChargeFrameInstanceFragment shows the chosen price; ChargeFragment reads the choice
		// through getSelectedInfo.
		this.chargeActivity = activity instanceof ReChargeFrameInstanceFragment
				? (ReChargeFrameInstanceFragment) activity : null;
		this.chargeList = chargeList;
		// The list must hold at least one entry here, as get(0) throws on an empty or null list.
		this.selectInfo = chargeList.get(0);
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void changeData(List<ChargeInfo> chargeList) {
		this.chargeList = chargeList;
		// selectInfo is not reset, so a row is still highlighted only if the new list has an entry
		// with the old choice's id.
		this.notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return chargeList == null ? 0 : chargeList.size();
	}

	@Override
	public Object getItem(int position) {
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
			convertView = mInflater
					.inflate(R.layout.activity_charge_item, null);
			holder.countryName = (TextView) convertView
					.findViewById(R.id.imifi_country_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (chargeList != null) {
			final ChargeInfo state = chargeList.get(position);
			if (state != null) {
				holder.countryName.setText(state.getName());

				// The choice is matched by id, not by object identity, so an equal id in a
				// replaced list keeps its highlight.
				if (selectInfo != null && selectInfo.getId() == state.getId()) {
					holder.countryName
							.setBackgroundResource(R.drawable.schedulsure_btn_shape7);
					if (chargeActivity != null)
						chargeActivity.setPrice(Double.parseDouble(state.getMoney()));
				} else {
					holder.countryName
							.setBackgroundResource(R.drawable.schedulsure_btn_shape6);
				}

				// The listener is set again on every bind, because a recycled row may now stand
				// for another position and entry.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (chargeActivity != null)
							chargeActivity.setPosition(position);
						selectInfo = state;
						// The redraw removes the highlight from the old row and draws the new one,
						// which in turn pushes its price.
						AdapterCharge.this.notifyDataSetChanged();
					}

				});
			}
		}

		return convertView;
	}

	public ChargeInfo getSelectedInfo() {
		return selectInfo;
	}

	class ViewHolder {
		private TextView countryName;
	}

}
