/*
 * Shows an SMS conversation. Each SMSMessage row uses one layout with two text bubbles and reveals
 * one of them, chosen by the message type. Rows are recycled through a ViewHolder, and changeData
 * swaps the list and redraws.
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
import net.taltania.imifi.model.SMSMessage;

public class AdapterMessage extends BaseAdapter {
	private List<SMSMessage> smsList = null;
	private Context context = null;
	private LayoutInflater mInflater;

	public AdapterMessage(Context context, List<SMSMessage> smsList) {
		super();
		this.context = context;
		this.smsList = smsList;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void changeData(List<SMSMessage> smsList) {
		this.smsList = smsList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return smsList != null ? smsList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Unlike the other adapters, this returns the message itself. It returns null for an empty
		// list.
		return smsList.size() == 0 ? null : smsList.get(position);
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
			convertView = mInflater.inflate(R.layout.activity_message_list_item,
					null);
			holder.meTextview = (TextView) convertView
					.findViewById(R.id.imifi_message_me_text);
			holder.otherTextView = (TextView) convertView
					.findViewById(R.id.imifi_message_other_text);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The list is read without a null check. ListView asks only for positions below getCount,
		// which is 0 when the list is null.
		SMSMessage info = smsList.get(position);
		if (info != null) {
			// Only type 2 (sent, as every writer stores it; received is 1) uses the "me" bubble;
			// every other type goes to the other side. Both visibilities are set every time because
			// recycled rows may carry the opposite state.
			if (info.getType() == 2) {//自己发送
				holder.meTextview.setVisibility(View.VISIBLE);
				holder.otherTextView.setVisibility(View.GONE);
				holder.meTextview.setText(info.getBody());
			}else {//别人发送
				holder.meTextview.setVisibility(View.GONE);
				holder.otherTextView.setVisibility(View.VISIBLE);
				holder.otherTextView.setText(info.getBody());
			}
		}

		return convertView;
	}

	class ViewHolder {
		private TextView meTextview;
		private TextView otherTextView;
	}
}
