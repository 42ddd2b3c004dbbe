/*
 * Binds PackMall entries to rows that show an image loaded by Glide, a price, an end time and a
 * title, reusing convertView through PackageFlowHodler. The row whose position equals the shared
 * static MyApplication.last_item gets a highlighted background, and every other row gets a
 * bordered one. A caller therefore moves the highlight by changing last_item and refreshing the
 * list.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.PackMall;
import net.taltania.imifi.util.TimeUtil;

/**
 * 套餐流量适配器
 */
public class PackageFlowAdapter extends BaseAdapter {

	private List<PackMall> packMalls = null;
	private LayoutInflater inflater;
	private Context context;
	public PackageFlowAdapter(Context context,List<PackMall> packMalls) {
		super();
		this.context = context;
		this.packMalls = packMalls;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return packMalls.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the element at position, or null when that element is null.
		return packMalls != null && packMalls.get(position) != null ? 
				packMalls.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View mView   = convertView;
		PackageFlowHodler hodler = null;
		if(mView == null){
			mView = inflater.inflate(R.layout.activity_packageflow_item, parent, false);
			hodler = new PackageFlowHodler(mView);
			mView.setTag(hodler);
		}else{
			hodler = (PackageFlowHodler) mView.getTag();
		}
		
		// Both branches set a background, because a recycled row may still carry the highlight
		// from another position.
		if(MyApplication.last_item == position)
			mView.setBackgroundResource(R.drawable.actionbar_btn_shape1);
		else
			mView.setBackgroundResource(R.drawable.bg_border);
		
		PackMall packMall = packMalls.get(position);
		// The model's image path is appended to a fixed base URL, and Glide loads it into the
		// holder's icon.
		Glide.with(context)
		.load("http://www.mobile-router.example/" + packMall.getImg())
		.into(hodler.getIcon());
		hodler.getPrice().setText("价        格:  ￥" + packMall.getPrice());
		// end_date is parsed with Long.valueOf, which throws NumberFormatException for a null or
		// non-numeric string, before TimeUtil formats it.
		hodler.getEndtime().setText("结束时间:  " + TimeUtil.TimeStamp2Date5(Long.valueOf(packMall.getEnd_date())));
		hodler.getTitle().setText(packMall.getTitle());
		
		return mView;
	}
	
	/**
	 * Keeps the row view; each getter returns its field if it is set, otherwise it looks the child
	 * up by id in mView.
	 */
	class PackageFlowHodler{
		 private View mView;
		 private ImageView icon;
		 private TextView price;
		 private TextView endtime;
		 private TextView title;		 
		public PackageFlowHodler(View mView) {
			super();
			this.mView = mView;
		}
		public ImageView getIcon() {
			return icon == null? (ImageView) mView.findViewById(R.id.packageflow_icon) : icon;
		}
		public TextView getPrice() {
			return price == null? (TextView) mView.findViewById(R.id.packageflow_price) : price;
		}
		public TextView getEndtime() {
			return endtime == null? (TextView)mView.findViewById(R.id.packageflow_endtime) : endtime;
		}
		public TextView getTitle() {
			return title == null? (TextView)mView.findViewById(R.id.packageflow_title) : title;
		}
		 
	}

}
