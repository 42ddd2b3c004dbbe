/*
 * Shows payment rates as rows, each with a button and the rate's name. index holds the chosen
 * position and starts at 0. Tapping a row stores its position, passes that position to the host
 * PaymentActivity through setPayAmount, then redraws so every button's selected state is
 * refreshed.
 */
package net.taltania.imifi.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.activity.PaymentActivity;
import net.taltania.imifi.model.Rate;

public class AdapterRatePayMent extends BaseAdapter {
	private Context context = null;
	private List<Rate> rateList = null;
	/**
	 * Position of the chosen rate. Because it starts at 0, the first rate counts as chosen before
	 * any tap.
	 */
	private int index = 0;
	private PaymentActivity chargeActivity = null;

	public AdapterRatePayMent(Context context, Activity activity,
			List<Rate> rateList) {
		this.context = context;
		this.rateList = rateList;
		// The activity argument must be a PaymentActivity, or this cast throws ClassCastException.
		chargeActivity = (PaymentActivity) activity;
	}

	@Override
	public int getCount() {
		return rateList == null ? 0 : rateList.size();

	}

	@Override
	public Object getItem(int position) {
		return rateList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holderView;
		if (convertView == null) {
			holderView = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.currency_item, parent, false);

			holderView.currency_button = (Button) convertView
					.findViewById(R.id.currency_button);

			holderView.currency_textView = (TextView) convertView
					.findViewById(R.id.currency_textView);
			convertView.setTag(holderView);
		} else {
			holderView = (ViewHolder) convertView.getTag();
		}

		// Both branches set the same name text and differ only in the button state. The row at
		// index gets setSelected(false) and every other row gets true, so the button's
		// state-dependent drawable decides how each row looks.
		if (position == index) {
			holderView.currency_button.setSelected(false);
			holderView.currency_textView.setText(rateList.get(position)
					.getName());
		} else {
			holderView.currency_button.setSelected(true);
			holderView.currency_textView.setText(rateList.get(position)
					.getName());

		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// index is updated before the activity is told, and the rows are redrawn
				// afterwards. Tapping the third row passes 2 to setPayAmount.
				index = position;
				System.out.println("----------------货币--------------------");
				System.out.println("position:" + position);
				System.out.println("-----------------------------------------");
				chargeActivity.setPayAmount(position);
				notifyDataSetChanged();
			}
		});

		return convertView;

	}

	public class ViewHolder {
		public Button currency_button;
		public TextView currency_textView;

	}

}
