/*
 * Shows phone numbers as a single-choice list, with a radio drawable at the right of each row. The
 * selection is held as the phone string in selectedId and starts at the first entry. Each getView
 * compares a row's number against it to pick the checked or unchecked drawable. Tapping a row
 * stores that row's number and calls notifyDataSetChanged, so the visible rows are rebound and the
 * check moves. The host reads the result through getSelectedId.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.PhoneNumber;

public class AdapterPhoneState extends BaseAdapter{
	private LayoutInflater mInflater;
	private Context context = null;
	/**
	 * Compared with equals against each row's phone string. It stays null when the constructor
	 * receives a null or empty list, and then no row is checked until one is tapped.
	 */
	private String selectedId = null;
	private List<PhoneNumber> phoneList = null;
	
	class ViewHolder {		
		private TextView countryName;
		private TextView mcheckBox;
	}
	
	public AdapterPhoneState(Context context,List<PhoneNumber> phoneList){
		this.context = context;
		this.phoneList = phoneList;
		// Defaults the choice to the first entry, so a selection exists before any tap. For
		// example, the numbers [A, B] start with A checked.
		if (phoneList != null && phoneList.size() > 0){
			selectedId = phoneList.get(0).getPhone();
		}
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Replaces the list but keeps selectedId, so the earlier choice stays checked only if the new
	 * list holds the same number.
	 */
	public void changeData(List<PhoneNumber> phoneList){
		this.phoneList = phoneList;
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return phoneList == null ? 0 : phoneList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_selected_country_item, null);
			holder.countryName = (TextView) convertView.findViewById(R.id.imifi_country_name);
			holder.mcheckBox = (TextView) convertView.findViewById(R.id.imifi_country_checked);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every row is first reset to the unchecked drawable, because a recycled convertView may
		// carry the checked one from another row. setCompoundDrawables uses the bounds already set
		// on the drawable, which is why setBounds comes first.
		Drawable unsettingDrawable = context.getResources().getDrawable(R.drawable.radio_unchecked);
		unsettingDrawable.setBounds(0, 0, unsettingDrawable.getMinimumWidth(), unsettingDrawable.getMinimumHeight());
		holder.mcheckBox.setCompoundDrawables(null, null, unsettingDrawable, null);
		
		if (phoneList != null){
			final PhoneNumber phone = phoneList.get(position);
			if (phone != null){
				holder.countryName.setText(phone.getPhone());
				holder.mcheckBox.setText("");
				
				// Matching is by phone value, so two entries with the same number would both
				// appear checked.
				if (selectedId != null && selectedId.equals(phone.getPhone())){
					Drawable settingDrawable = context.getResources().getDrawable(R.drawable.radio_checked);
					settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
					holder.mcheckBox.setCompoundDrawables(null, null, settingDrawable, null);
				}
				
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The handler captures this row's item. Rebinding after
						// notifyDataSetChanged clears the old check and draws the new one.
						selectedId = phone.getPhone();
						notifyDataSetChanged();
					}
				});
			}
		}
		return convertView;
	}
	
	public String getSelectedId(){
		return selectedId;
	}

}
