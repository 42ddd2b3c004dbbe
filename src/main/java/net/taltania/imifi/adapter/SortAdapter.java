package net.taltania.imifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.SortModel;

/**
 * A list of SortModel rows grouped by their index letter; the first row of each group shows the
 * letter above it. Without a ContactItemClick the rows show names only (R.layout.item, cities);
 * with one they are contacts (R.layout.item_contact) with the number and call and SMS buttons,
 * whose taps go to the ContactItemClick.
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {

	public interface ContactItemClick {
		void click(View v, String phone, String name);
	}

	private List<SortModel> list;
	private final LayoutInflater mInflater;
	private final ContactItemClick mItemClick;

	public SortAdapter(Context context, List<SortModel> list) {
		this(context, list, null);
	}

	public SortAdapter(Context context, List<SortModel> list, ContactItemClick itemClick) {
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		this.mItemClick = itemClick;
	}

	/** Shows this list instead, as when the search box filters the rows. */
	public void updateListView(List<SortModel> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/** The row at this position, or null past the end of the list. */
	@Override
	public Object getItem(int position) {
		return position < list.size() ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			if (mItemClick == null) {
				convertView = mInflater.inflate(R.layout.item, parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.item_contact, parent, false);
				holder.phone = (TextView) convertView.findViewById(R.id.contact_phone);
				holder.call = convertView.findViewById(R.id.contact_Call);
				holder.sms = convertView.findViewById(R.id.contact_SMS);
			}
			holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SortModel model = list.get(position);
		// the letter shows above the first row of its group
		if (position == getPositionForSection(getSectionForPosition(position))) {
			holder.catalog.setVisibility(View.VISIBLE);
			holder.catalog.setText(model.getSortLetters());
		} else {
			holder.catalog.setVisibility(View.GONE);
		}
		holder.title.setText(model.getName());

		if (mItemClick != null) {
			holder.phone.setText(model.getPhoneNumber());
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mItemClick.click(v, model.getPhoneNumber(), model.getName());
				}
			};
			holder.call.setOnClickListener(listener);
			holder.sms.setOnClickListener(listener);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView catalog;
		TextView title;
		TextView phone;
		View call;
		View sms;
	}

	/** The first character of the row's index letter. */
	@Override
	public int getSectionForPosition(int position) {
		return list.get(position).getSortLetters().charAt(0);
	}

	/** The first row whose index letter starts with this character, or -1. */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
