package net.taltania.imifi.fragment;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Without an answer the carousel stays as it is.
 */
class BannerErrorListener implements Response.ErrorListener {
	private final FirstPageFragment fragment;

	BannerErrorListener(FirstPageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Log.i("info", "banners: " + error);
	}
}
