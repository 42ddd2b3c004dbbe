package net.taltania.imifi.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row views of AdapterFunction, looked up once per inflated row.
 */
class FunctionViewHolder {
	final AdapterFunction adapter;
	ImageView icon;
	TextView title;
	TextView subtitle;

	FunctionViewHolder(AdapterFunction adapter) {
		this.adapter = adapter;
	}
}
