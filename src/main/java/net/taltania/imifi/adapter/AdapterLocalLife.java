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
import net.taltania.imifi.model.ViewLife;

/**
 * 本地生活列表：景点或美食的图片、名称和介绍
 */
public class AdapterLocalLife extends BaseAdapter {

	private Context context = null;
	private LayoutInflater inflater = null;
	private List<ViewLife> lifes = null;

	public AdapterLocalLife(Context context, List<ViewLife> lifes) {
		this.context = context;
		this.lifes = lifes;
		this.inflater = LayoutInflater.from(context);
	}

	/** 改变数据 */
	public void changeData(List<ViewLife> lifes) {
		this.lifes = lifes;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lifes == null ? 0 : lifes.size();
	}

	@Override
	public Object getItem(int position) {
		return lifes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_local_list_item, parent, false);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.imifi_local_life_img);
			holder.name = (TextView) convertView.findViewById(R.id.imifi_local_life_name);
			holder.content = (TextView) convertView.findViewById(R.id.imifi_local_life_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ViewLife life = lifes.get(position);
		Glide.with(context).load(life.getImg()).into(holder.img);
		holder.name.setText(life.getName());
		holder.content.setText(life.getContent());
		return convertView;
	}

	static class ViewHolder {
		ImageView img;
		TextView name;
		TextView content;
	}
}
