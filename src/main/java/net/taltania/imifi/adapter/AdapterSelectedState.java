/*
 * Backs a single-choice list of countries: each row shows the name from getZh_name and a radio
 * icon that is checked only for the row whose ops code equals selectedId. When the constructor
 * gets a non-empty list, the first entry's ops code is preselected. A row click stores that row's
 * code and calls notifyDataSetChanged so every visible row re-evaluates its icon, and
 * getSelectedId returns the current code.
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
import net.taltania.imifi.model.State;

/**
 * 国家选择适配器
 *
 */
public class AdapterSelectedState extends BaseAdapter {

	
	private Context context = null;
	private LayoutInflater mInflater;
	
	/**选择的ID*/
	private String selectedId = null;
	
	/**item列表*/
	private List<State> statesList = null;

	/**
	 * 构造函数
	 * @param statesList
	 */
	public AdapterSelectedState(Context context,List<State> statesList){
		this.context = context;
		this.statesList = statesList;
		// Only the constructor seeds a default. changeData keeps selectedId as it is, so if that
		// code is absent from the new list, no row shows as checked.
		if (statesList != null && statesList.size() > 0){
			this.selectedId = statesList.get(0).getOps_code();
		}
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * 改变数据
	 * @param statesList
	 */
	public void changeData(List<State> statesList){
		this.statesList = statesList;
		notifyDataSetInvalidated();
	}
	
	
	@Override
	public int getCount() {
		return statesList == null ? 0 : statesList.size();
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
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_selected_country_item, null);
			holder.countryName = (TextView) convertView.findViewById(R.id.imifi_country_name);
			holder.mcheckBox = (TextView) convertView.findViewById(R.id.imifi_country_checked);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every row is reset to the unchecked icon before the selection test, since a reused row
		// may still show the checked one.
		Drawable unsettingDrawable = context.getResources().getDrawable(
				R.drawable.radio_unchecked);
		unsettingDrawable.setBounds(0, 0,
				unsettingDrawable.getMinimumWidth(),
				unsettingDrawable.getMinimumHeight());
		holder.mcheckBox.setCompoundDrawables(null, null, unsettingDrawable,
				null);
		
	   	if (statesList != null) {	
	   		final State state = statesList.get(position);
			if (state != null) {
				holder.countryName.setText(state.getZh_name());
				// In this list the right-hand TextView carries only the radio icon, so any text
				// left from a reused row is cleared.
				holder.mcheckBox.setText("");
				
				if (selectedId != null && selectedId.equals(state.getOps_code())) {
					Drawable settingDrawable = context.getResources()
							.getDrawable(R.drawable.radio_checked);
					settingDrawable.setBounds(0, 0,
							settingDrawable.getMinimumWidth(),
							settingDrawable.getMinimumHeight());
					holder.mcheckBox.setCompoundDrawables(null, null,
							settingDrawable, null);
				}
				
				//点击按钮的情况
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Storing the code rather than the position keeps the selection tied to
						// the country after the list is replaced.
						selectedId = state.getOps_code();
						notifyDataSetChanged();
					}
				});
			}
		}
		return convertView;
	}

	/**选中的ID*/
	public String getSelectedId(){
		return selectedId;
	}
	
	class ViewHolder {
		private TextView countryName;
		private TextView mcheckBox;
	}
	
}
