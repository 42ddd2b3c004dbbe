/*
 * Supplies the home screen menu, where each cell shows an icon and text from an IndexMenuItem and
 * is sized from the height of the enclosing LinearLayout. The first time a cell can be measured,
 * getView works out the blank gap inside it and passes it to
 * MenuItemClickListener.obainItemHeight, then flag stops further reports. Taps on an icon come
 * back through onClick with the item's intent string taken from the icon's tag.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.model.IndexMenuItem;

/**
 * 功能描述：首页菜单适配器。<br/>
 *           设置首页菜单栏高度。<br/>
 */
public class IndexAdapter extends BaseAdapter implements View.OnClickListener {
	private List<IndexMenuItem> menuItems;
	private LayoutInflater inflater;
	private Context context;
	private LinearLayout index_menu_layout;
	private MenuItemClickListener menuItemClickListener;
	/**
	 * Set once the gap has been reported, and never cleared afterwards.
	 */
	private boolean flag = false;

	/**
	 * 功能描述：首页菜单项点击监听回调接口。<br/>
	 */
	public static interface MenuItemClickListener {
		/**
		 * 功能描述：单个item项中的空白间隔高度。<br/>
		 * 
		 * @param height
		 *            空白间隔的高度。
		 */
		void obainItemHeight(int height);

		/**
		 * 功能描述：getView中监听点击事件回调。<br/>
		 * 
		 * @param v
		 *            View
		 * @param tag
		 *            Tag标记
		 */
		void onClick(View v, String tag);
	}

	/**
	 * @param index_menu_layout
	 *            xml布局中菜单总的LinearLayout
	 * @param menuItems
	 *            List<IndexMenuItem>
	 * @param context
	 *            Context
	 * @param menuItemClickListener
	 *            点击监听回调接口
	 */
	public IndexAdapter(LinearLayout index_menu_layout,
			List<IndexMenuItem> menuItems, Context context,
			MenuItemClickListener menuItemClickListener) {
		super();
		this.index_menu_layout = index_menu_layout;
		this.menuItems = menuItems;
		this.context = context;
		this.menuItemClickListener = menuItemClickListener;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.size() > 0 ? menuItems.get(position) : null;
		
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * getView 每次都新建View，不复用convertView。
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.index_menu_item, parent, false);
		ImageView icon = (ImageView) view.findViewById(R.id.index_menu_icon);
		TextView text = (TextView) view.findViewById(R.id.index_menu_text);

		IndexMenuItem menuItem = menuItems.get(position);

		icon.setImageResource(menuItem.getIcon());
		text.setText(menuItem.getText());
		icon.setOnClickListener(this);
		// onClick passes this tag to the listener as a string.
		icon.setTag(menuItem.getIntent());

		/**
		 * item的高度为 index_menu_layout.getHeight() * 120 / 249
		 */
		AbsListView.LayoutParams param = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, index_menu_layout.getHeight() * 120
						/ 249);
		// Example: if index_menu_layout is 498 px high, each cell is 498 * 120 / 249 = 240 px,
		// with integer division dropping any remainder; before that layout has a height, cells get
		// height 0.
		view.setLayoutParams(param);
		if (!flag) {
			/**
			 * 强制测量此item及其中的ImageView和TextView，以取得它们的高度。
			 */
			view.measure(0, View.MeasureSpec.makeMeasureSpec(param.height,
					View.MeasureSpec.EXACTLY));
			// The row is measured at the height set above; a MeasureSpec of 0 is UNSPECIFIED, so
			// the icon and text report their natural heights.
			icon.measure(0, 0);
			text.measure(0, 0);
			int h1 = icon.getMeasuredHeight();
			int h2 = text.getMeasuredHeight();

			/**
			 * item高度减去图标与文字的高度，再除以2得到item中的空白间隔高度
			 */
			int h = view.getMeasuredHeight();
			// A result only counts when both the row and the icon measure above zero; otherwise
			// flag stays false and the next getView tries again.
			if (h > 0 && h1 > 0) {
				// Example: h = 240, h1 = 100 and h2 = 40 give (240 - 100 - 40) / 2 = 50 px above
				// and below the content.
				int height = (h - h1 - h2) / 2;
				menuItemClickListener.obainItemHeight(height);
				flag = true;
			}
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		// Only icons get this listener, so v is an icon whose tag was set in getView to the item's
		// intent.
		menuItemClickListener.onClick(v, v.getTag().toString());
	}

}
