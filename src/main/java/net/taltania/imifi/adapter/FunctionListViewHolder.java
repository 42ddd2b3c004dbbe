package net.taltania.imifi.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row views of FunctionListViewAdapter, looked up once per inflated row.
 */
class FunctionListViewHolder {
	final FunctionListViewAdapter adapter;
	ImageView icon;
	TextView title;
	TextView subtitle;

	FunctionListViewHolder(FunctionListViewAdapter adapter) {
		this.adapter = adapter;
	}
}
