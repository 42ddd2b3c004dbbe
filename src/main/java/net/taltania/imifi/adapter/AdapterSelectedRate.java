/*
 * Backs a single-choice list of currencies in which each row shows a rate's name and the fixed
 * amount converted into that currency. A radio icon marks the row whose mark equals the selected
 * rate's mark. Clicking a row stores its Rate and calls notifyDataSetChanged, so every visible row
 * is redrawn and the icon moves. Callers read the choice through getSelectedId, which stays null
 * until the first click.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.Rate;

/**
 * 汇率选择适配器
 *
 */
public class AdapterSelectedRate extends BaseAdapter {

	
	private Context context = null;
	private LayoutInflater mInflater;
	
	/**选择的汇率*/
	private Rate selectedObject = null;
	
	/**item列表*/
	private List<Rate> ratesList = null;
	
	/**默认的金额*/
	private String money = null;
	
	/**
	 * 构造函数
	 * @param ratesList
	 */
	public AdapterSelectedRate(Context context,List<Rate> ratesList,String money){
		this.context = context;
		this.ratesList = ratesList;
		this.money = money;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * 改变数据
	 * @param ratesList
	 */
	public void changeData(List<Rate> ratesList){
		this.ratesList = ratesList;
		// The stored selection is kept across data changes, even if its rate is absent from the
		// new list.
		notifyDataSetInvalidated();
	}
	
	
	@Override
	public int getCount() {
		return ratesList == null ? 0 : ratesList.size();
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
		
		// Each bind starts from the unchecked icon because a recycled row may still carry the
		// checked one. The bounds are needed because setCompoundDrawables draws nothing without
		// them.
		Drawable unsettingDrawable = context.getResources().getDrawable(
				R.drawable.radio_unchecked);
		unsettingDrawable.setBounds(0, 0,
				unsettingDrawable.getMinimumWidth(),
				unsettingDrawable.getMinimumHeight());
		holder.mcheckBox.setCompoundDrawables(null, null, unsettingDrawable,
				null);
		
	   	if (ratesList != null) {	
	   		final Rate rate = ratesList.get(position);
			if (rate != null) {
				holder.countryName.setText(rate.getName());
				// Example: money "100" times exchange_rate "0.1523" gives 15.2300, and with digit
				// 2 setScale rounds half up to 15.23. money must be a decimal string, or the
				// BigDecimal constructor throws NumberFormatException.
				BigDecimal bigDecimal1 = new BigDecimal(money);
				BigDecimal bigDecimal2 = new BigDecimal(rate.getExchange_rate());
				BigDecimal total = bigDecimal1.multiply(bigDecimal2);
				
				BigDecimal moneyNew = total.setScale(rate.getDigit(), BigDecimal.ROUND_HALF_UP);
			   
				// With digit 0 the value is printed as an int, so 15 shows as "15" rather than
				// "15.0". With digits above zero doubleValue drops trailing zeros, so 15.20 shows
				// as 15.2.
				if (rate.getDigit() > 0){
					holder.mcheckBox.setText("支付" + rate.getMark() + moneyNew.doubleValue());
				}else{
					holder.mcheckBox.setText("支付" + rate.getMark() + moneyNew.intValue());
				}
				
				// Matching by mark rather than by identity keeps a row checked after changeData
				// supplies new Rate objects with the same mark.
				if (selectedObject != null && selectedObject.getMark().equals(rate.getMark())) {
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
						selectedObject = rate;
						notifyDataSetChanged();
					}
				});
			}
		}
		return convertView;
	}

	/**选中的汇率*/
	public Rate getSelectedId(){
		return selectedObject;
	}
	
	class ViewHolder {
		private TextView countryName;
		private TextView mcheckBox;
	}
	
}
