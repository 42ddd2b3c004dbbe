package net.taltania.imifi.fragment;

import android.util.Log;

import com.android.volley.Response;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.UpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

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
				if (UpdateManager.compareVersions(fragment.versionName, MyApplication.getInstance().latestVersion) < 0) {
					fragment.startUpdate();
				} else {
					MyToastInfo.ShowToast(fragment.getActivity(), "当前版本已是最新版本");
				}
			}
		} catch (JSONException e) {
			Log.i("info", e.getMessage());
		}
	}
}
