package net.taltania.imifi.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.Product;
import net.taltania.imifi.model.ProductList;

/**
 * 产品列表：每行一组产品(同一型号的各种颜色)，显示第一个产品的图片、标题、型号和价格
 */
public class AdapterProduct extends BaseAdapter {

	private Activity activity = null;
	private LayoutInflater inflater = null;
	private List<ProductList> products = null;

	public AdapterProduct(Activity activity, List<ProductList> products) {
		this.activity = activity;
		this.products = products;
		this.inflater = LayoutInflater.from(activity);
	}

	/** 改变数据 */
	public void changeData(List<ProductList> products) {
		this.products = products;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return products == null ? 0 : products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_product_buy_list_item, parent, false);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.imifi_product_item_img);
			holder.title = (TextView) convertView.findViewById(R.id.imifi_product_item_title);
			holder.model = (TextView) convertView.findViewById(R.id.imifi_product_item_model);
			holder.price = (TextView) convertView.findViewById(R.id.imifi_product_item_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ProductList group = products.get(position);
		if (group.getProducts() != null && group.getProducts().size() > 0) {
			Product p = group.getProducts().get(0);
			Glide.with(activity).load(p.getPic()).into(holder.img);
			holder.title.setText(p.getTitle());
			holder.model.setText(p.getModel());
			holder.price.setText("￥" + p.getMoney());
		} else {
			Glide.with(activity).load((String) null).into(holder.img);
			holder.title.setText("");
			holder.model.setText("");
			holder.price.setText("");
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView img;
		TextView title;
		TextView model;
		TextView price;
	}
}
