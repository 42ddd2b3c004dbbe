package net.taltania.imifi.fragment;

import android.util.Log;

import com.android.volley.Response;

import net.taltania.imifi.model.Banner;
import net.taltania.imifi.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The banner list (code 200, response[] of src, title, url) goes to the page's carousel.
 */
class BannerSuccessListener implements Response.Listener<JSONObject> {
	private final FirstPageFragment fragment;

	BannerSuccessListener(FirstPageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			if (response.has("code") && response.getInt("code") == 200) {
				fragment.banners = JsonUtil.createJsonToListBean(
						response.getJSONArray("response").toString(), Banner.class);
				fragment.bannerCount = fragment.banners == null ? 0 : fragment.banners.size();
				fragment.refreshBanners();
			}
		} catch (JSONException e) {
			Log.i("info", e.getMessage());
		}
	}
}
