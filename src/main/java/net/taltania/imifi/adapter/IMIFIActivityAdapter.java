/*
 * Binds a list of promotional activities to rows that show an image loaded by Glide, a price,
 * start and end times, and a title. getView reuses convertView with a ViewHolder stored as its
 * tag. On every call it fills the row again from the IMIFIActivity at that position.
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

import net.taltania.imifi.R;
import net.taltania.imifi.model.IMIFIActivity;
import net.taltania.imifi.util.TimeUtil;

public class IMIFIActivityAdapter extends BaseAdapter {

	private Context context = null;
	private LayoutInflater inflater;
	private List<IMIFIActivity> imifiActivities = null;

	public IMIFIActivityAdapter(Context content,
			List<IMIFIActivity> imifiActivities) {
		this.context = content;
		this.imifiActivities = imifiActivities;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return imifiActivities.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the element at position, which is null only if the stored element is null; an
		// out-of-range position throws from List.get.
		return imifiActivities.get(position)!=null ? imifiActivities.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated with a null parent, so layout_ attributes on the item layout's root are not
			// applied.
			convertView = inflater.inflate(R.layout.imifi_activity_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		IMIFIActivity activity = imifiActivities.get(position);
		// The model's image path is appended to a fixed base URL, and Glide loads it into the
		// holder's image view, replacing whatever a recycled row showed.
		Glide.with(context)
		.load("http://www.mobile-router.example/" + activity.getImg())
		.into(holder.getImage_activity());
		
		holder.getPrice_activity().setText("价        格:  ￥"+activity.getPrice());
		// begin_date and end_date are parsed with Long.valueOf, which throws NumberFormatException
		// for a null or non-numeric string, before TimeUtil formats them.
		holder.getStart_time_activity().setText("开始时间:  "+TimeUtil.TimeStamp2Date5(Long.valueOf(activity.getBegin_date())));
		holder.getEnd_time_activity().setText("结束时间:   "+TimeUtil.TimeStamp2Date5(Long.valueOf(activity.getEnd_date())));
		holder.getDesc_activity().setText(activity.getTitle());

		return convertView;
	}

	/**
	 * Keeps the row view; each getter returns its field if it is set, otherwise it looks the child
	 * up by id in mView.
	 */
	class ViewHolder {
		private View mView;
		private ImageView image_activity;
		private TextView price_activity;
		private TextView start_time_activity;
		private TextView end_time_activity;
		private TextView desc_activity;

		public ViewHolder(View v) {
			mView = v;
		}

		public ImageView getImage_activity() {
			return image_activity==null? (ImageView) mView.findViewById(R.id.image_activity) : image_activity;
		}

		public TextView getPrice_activity() {
			return price_activity==null? (TextView) mView.findViewById(R.id.price_activity) : price_activity;
		}

		public TextView getStart_time_activity() {
			return start_time_activity==null? (TextView) mView.findViewById(R.id.start_time_activity) : start_time_activity;
		}

		public TextView getEnd_time_activity() {
			return end_time_activity==null? (TextView) mView.findViewById(R.id.end_time_activity) : end_time_activity;
		}

		public TextView getDesc_activity() {
			return desc_activity==null? (TextView) mView.findViewById(R.id.desc_activity) : desc_activity;
		}
		
		
	}
}
