/*
 * Lists product variants as rows labelled with color and model, and highlights the chosen one with
 * a different background shape. The initial highlight comes from the products' show flags. Tapping
 * a row first reports the product to ChooseProductColorsListener, then moves the highlight and
 * redraws the rows.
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
import net.taltania.imifi.model.Product;

public class AdapterProductChooseColors extends BaseAdapter{
	private LayoutInflater mInflater;
	private Context context = null;
	private Product product = null;
	private List<Product> products = null;
	private ChooseProductColorsListener listener = null;
	
	class ViewHolder {		
		private TextView productColor;
	}
	
	public AdapterProductChooseColors(Context context,List<Product> products,ChooseProductColorsListener listener){
		this.context = context;
		this.products = products;
		this.listener = listener;
		// The loop has no break, so the last product whose show flag is 1 wins. Flags [1, 0, 1]
		// select the third product. If no flag is 1, product stays null and no row is highlighted.
		for (Product pro:products){
			if (pro.getShow() == 1){
				product = pro;
			}
		}
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Keeps the current product, so the highlight carries over to a new list only where an id
	 * matches.
	 */
	public void changeData(List<Product> products){
		this.products = products;
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return products == null ? 0 : products.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_charge_item, null);
			holder.productColor = (TextView) convertView.findViewById(R.id.imifi_country_name);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		if (products != null){
			final Product state = products.get(position);
			if (state != null){
				// Builds the label from color and model. Color "Red" with model "X1" gives "Red
				// (X1) ".
				holder.productColor.setText(state.getDetail().getProduct_color() + " ("+state.getModel()+") ");
				
				// Both branches set a background, so a recycled row never keeps the highlight of
				// the row it last showed.
				if (product != null && product.getId() == state.getId()){
					holder.productColor.setBackgroundResource(R.drawable.schedulsure_btn_shape7);
				}else{
					holder.productColor.setBackgroundResource(R.drawable.schedulsure_btn_shape6);
				}
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener runs before product is updated, so during the callback the
						// adapter still holds the previous choice.
						listener.onClickChooseColor(state);
						product = state;
						notifyDataSetChanged();
					}
				});
			}
		}
		return convertView;
	}
	
	public interface ChooseProductColorsListener{
		public void onClickChooseColor(Product product);
	}

}
