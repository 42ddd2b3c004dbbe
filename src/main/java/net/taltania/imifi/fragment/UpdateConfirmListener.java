package net.taltania.imifi.fragment;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

/**
 * Accepts the update offer: shows the download dialog and downloads the latest
 * package, its progress shown in a notification too.
 */
class UpdateConfirmListener implements View.OnClickListener {
	private final SettingsFragment fragment;
	private final Dialog dialog;

	UpdateConfirmListener(SettingsFragment fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		fragment.showDownloadDialog();
		fragment.updateManager.downloadPackage((NotificationManager) fragment.getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
