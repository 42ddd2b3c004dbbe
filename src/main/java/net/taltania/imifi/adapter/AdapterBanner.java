/*
 * Feeds an endlessly scrolling banner strip: with at least one banner the reported count is
 * Integer.MAX_VALUE, and each position wraps onto the real list by modulo. Each row loads its
 * image from a fixed host plus the banner's trimmed src, and a tap opens BannersActivity with the
 * banner's url and title. Rows are recycled through a ViewHolder.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.BannersActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.model.Banner;
import net.taltania.imifi.util.BitmapUtil;

public class AdapterBanner extends BaseAdapter {

	private Context context = null;

	private LayoutInflater mInflater;

	private List<Banner> ads = null;

	public void changeData(List<Banner> ads) {
		this.ads = ads;
		AdapterBanner.this.notifyDataSetInvalidated();
	}

	public AdapterBanner(Context context, List<Banner> mDatas){
		super();
		
		this.context = context;
		this.ads = mDatas;
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// A null or empty list gives 0, so getView is never asked for a row and its modulo never
		// divides by a zero size.
		return ads != null && ads.size() > 0 ? Integer.MAX_VALUE : 0;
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

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_firstpager_header_item, null);

			holder.bannerImg = (ImageView) convertView.findViewById(
					R.id.imifi_firstpager_banner_img);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Wraps the virtual position; with 3 banners, position 7 shows 7 % 3 = 1, the second
		// banner.
		final Banner ad = ads.get(position % ads.size());
		
		if(null != ad) {
			
			if(null != ad.getSrc() && !ad.getSrc().trim().equals("")) {
				// 加载图片
				MyApplication.getInstance();
				String icon = "http://www.app-host.example/" + ad.getSrc().trim();
				
				// The target size is the ImageView's current measured width and height.
				BitmapUtil.loadImageByVolley(
						icon, 
						holder.bannerImg, 
						holder.bannerImg.getMeasuredWidth(), 
						holder.bannerImg.getMeasuredHeight());
			}
			
			// The listener is replaced on each bind, so a recycled row opens the banner it now
			// shows. The context must be a MainActivity, because the cast is needed to apply the
			// right-in, left-out transition.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					Intent ii = new Intent(context, BannersActivity.class);
					ii.putExtra("URL", ad.getUrl());
					ii.putExtra("title", ad.getTitle());
					context.startActivity(ii);
					((MainActivity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			});
		}
		
		return convertView;
	}

	class ViewHolder {
		private ImageView bannerImg;
	}

}
