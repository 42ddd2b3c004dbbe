package net.taltania.imifi.fragment;

import android.util.Log;

import com.android.volley.Response;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.util.MyToastInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;

/**
 * Keeps the latest version and its download address (response.version, response.url); a newer
 * version than the app's starts the update, otherwise the user is told the app is up to date.
 */
class VersionSuccessListener implements Response.Listener<JSONObject> {
	private final SettingsFragment fragment;

	VersionSuccessListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			if (response.has("code") && response.getInt("code") == 200) {
				JSONObject version = response.getJSONObject("response");
				MyApplication.getInstance().latestVersion = version.getString("version");
				MyApplication.getInstance().latestVersionUrl = version.getString("url");
				if (compareVersions(fragment.versionName, MyApplication.getInstance().latestVersion) < 0) {
					fragment.startUpdate();
				} else {
					MyToastInfo.ShowToast(fragment.getActivity(), "当前版本已是最新版本");
				}
			}
		} catch (JSONException e) {
			Log.i("info", e.getMessage());
		}
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			int c;
			if (p.matches("\\d+") && q.matches("\\d+")) {
				c = new BigInteger(p).compareTo(new BigInteger(q));
			} else {
				c = p.compareToIgnoreCase(q);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
