/*
 * Shows a list of orders, each with a product image loaded through Universal Image Loader plus the
 * model, order id, formatted time and amount. A type of 0 hides each row's action area; any other
 * value shows it. The delete and pay buttons pass the row's OrderInfo and the button's view id to
 * the ListOnClickListener. The DisplayImageOptions built once in the constructor cache images in
 * memory and on disk for all rows. URIs that loaded successfully are recorded in a static list,
 * which ClearCache empties.
 */
package net.taltania.imifi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.inter.ListOnClickListener;
import net.taltania.imifi.model.OrderInfo;
import net.taltania.imifi.util.TimeUtil;

/**
 * 
 * 订单列表
 * 
 */
@SuppressLint("ResourceAsColor")
public class AdatpterOrder extends BaseAdapter {

	private List<OrderInfo> orders = null;
	private Context context = null;
	private LayoutInflater mInflater;
	private DisplayImageOptions options;
	/**
	 * One listener instance serves all rows. Its record of displayed URIs is static, so it is also
	 * shared across every adapter instance.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	private int type = 0;
	private ListOnClickListener listener = null;
	
	public AdatpterOrder(Context context, List<OrderInfo> orders,int type,ListOnClickListener listener) {
		this.context = context;
		this.orders = orders;
		this.mInflater = LayoutInflater.from(context);
		this.listener = listener;
		this.type = type;
		// 设置配制信息
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).build();
	}

	/** 改变数据 */
	public void changeData(List<OrderInfo> orders) {
		this.orders = orders;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return orders == null ? 0 : orders.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.activity_product_order_list_item, null);
			holder.productImg = (ImageView) convertView
					.findViewById(R.id.imifi_product_order_img);
			
			holder.modelText = (TextView) convertView
					.findViewById(R.id.imifi_product_order_buy_model);
			holder.styleText = (TextView) convertView
					.findViewById(R.id.imifi_product_order_buy_style);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.imifi_product_order_buy_time);
			holder.moneyText = (TextView) convertView
					.findViewById(R.id.imifi_product_order_buy_money);
			holder.deleteBtn = (Button)convertView.findViewById(R.id.imifi_product_order_delet_btn);
			holder.payBtn = (Button)convertView.findViewById(R.id.imifi_product_order_pay_btn);
			holder.hanleLayout = (LinearLayout)convertView.findViewById(R.id.imifi_product_order_handle_layout);
			
		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The image box is resized on every bind to a quarter of the screen width, with height
		// four thirds of the width. For example, a 1080-pixel-wide screen gives 270 by 360. The
		// cast requires the image's parent to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.productImg
				.getLayoutParams();
		params.width = MyApplication.getInstance().screenWidth / 4;
		params.height = params.width * 4 / 3;
		holder.productImg.setLayoutParams(params);

		if (orders != null) {
			
			final OrderInfo info = orders.get(position);
			if (info != null) {
				String icon = info.getPic();
				// A null or blank pic becomes the empty string and takes the else branch. That
				// branch cancels any load still pending for this recycled ImageView, so an old
				// picture cannot land on it later, and then clears the image.
				icon = icon == null ? "" : icon.trim();
				if (icon != null && !icon.equals("")) {
					ImageLoader.getInstance().displayImage(icon,
							holder.productImg, options, animateFirstListener);
				} else {
					ImageLoader.getInstance().cancelDisplayTask(holder.productImg);
					holder.productImg.setImageDrawable(null);
				}
				holder.modelText.setText(info.getModel());
				holder.styleText.setText(info.getOrder_id());
				// The stored time is converted with Long.valueOf and formatted by TimeStamp2Date2
				// before display.
				holder.timeText.setText(TimeUtil.TimeStamp2Date2(Long.valueOf(info.getTime())));
				holder.moneyText.setText("￥" + info.getMoney());
				
				// Both branches set the visibility because a recycled row may hold the other state
				// from its previous order.
				if (type == 0){
					holder.hanleLayout.setVisibility(View.GONE);
				}else{
					holder.hanleLayout.setVisibility(View.VISIBLE);
				}
				
				//我的订单删除的监听
				holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (listener != null){
							listener.listOnClic(R.id.imifi_product_order_delet_btn, info);
						}
					}
				});
				
				// Both button listeners are rebound on every bind, so a recycled row reports its
				// current OrderInfo and not the one it showed before.
				holder.payBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (listener != null){
							listener.listOnClic(R.id.imifi_product_order_pay_btn, info);
						}
					}
				});
			}
		}

		return convertView;
	}

	public void ClearCache() {
		// Only this static URI record is emptied. The image loader's memory and disk caches are
		// left as they are.
		AnimateFirstDisplayListener.displayedImages.clear();
	}

	/**
	 * 图片加载第一次显示监听器
	 * 
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// Only loads that produced a bitmap are recorded, and the contains test keeps a URI
			// from being added a second time.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					displayedImages.add(imageUri);
				}
			}
		}
	}

	class ViewHolder {
		private ImageView productImg;  //商品图标
		
		private TextView modelText;    //型号
		
		private TextView styleText;    //订单号
		
		private TextView timeText;     //时间
		
		private TextView moneyText;    //金钱
		
		private LinearLayout hanleLayout = null;
		
		private Button deleteBtn = null;
		
		private Button payBtn = null;
	}

}
