package net.taltania.imifi.fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.taltania.imifi.R;
import net.taltania.imifi.util.MyToastInfo;

/**
 * The version check could not reach the server.
 */
class VersionErrorListener implements Response.ErrorListener {
	private final SettingsFragment fragment;

	VersionErrorListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		MyToastInfo.ShowToast(fragment.getActivity(), fragment.getString(R.string.network_wrong_info_1));
	}
}
