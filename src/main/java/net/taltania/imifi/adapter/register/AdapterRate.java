/*
 * Lists Rate entries by name in currency_item rows and tracks one chosen row by index, starting at
 * row 0. A click on a row stores its position, reports it to the owning
 * ReChargeFrameInstanceFragment through setPosition and redraws the list so the marking moves. The
 * constructor casts the given Fragment, so the adapter only works inside that fragment type.
 */
package net.taltania.imifi.adapter.register;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.fragment.ReChargeFrameInstanceFragment;
import net.taltania.imifi.model.Rate;

public class AdapterRate extends BaseAdapter {

	
	private Context context = null;
	private List<Rate> rateList = null;
	/**
	 * Position of the chosen row; it is read on every bind to decide each button's selected state.
	 */
	private int index = 0;
	private ReChargeFrameInstanceFragment chargeActivity = null;

	
	
	public AdapterRate(Context context, Fragment activity,List<Rate> list) {
		this.context = context;
		this.rateList = list;
		// Throws ClassCastException if any other Fragment type is passed.
		this.chargeActivity = (ReChargeFrameInstanceFragment)activity;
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
		View view = convertView;
		ViewHolder holderView = null;
		if (convertView == null) {
			holderView = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.currency_item, parent, false);
			holderView.currency_button = (Button) view.findViewById(R.id.currency_button);
			holderView.currency_textView = (TextView) view.findViewById(R.id.currency_textView);
			view.setTag(holderView);
		} else {
			holderView = (ViewHolder) view.getTag();
		}
		// The chosen row's button gets setSelected(false) and every other row's button gets true,
		// so the selector drawable's selected state marks the rows not chosen.
		if(position == index){
			holderView.currency_button.setSelected(false);
			holderView.currency_textView.setText(rateList.get(position).getName());
		}else{
			holderView.currency_button.setSelected(true);
			holderView.currency_textView.setText(rateList.get(position).getName());
		}
		// A fresh listener is set on every bind so that a recycled view reports its current
		// position and not the one it was first built for.
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				index = position;
				chargeActivity.setPosition(position);
				notifyDataSetChanged();
			}
		});
		return view;
	}

	public class ViewHolder {
		public Button currency_button;
		public TextView currency_textView;
	}

}
