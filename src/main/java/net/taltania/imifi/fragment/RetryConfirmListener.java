package net.taltania.imifi.fragment;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

/**
 * Tries the failed download again: shows the download dialog and downloads the latest
 * package, its progress shown in a notification too.
 */
class RetryConfirmListener implements View.OnClickListener {
	private final SettingsFragment fragment;
	private final Dialog dialog;

	RetryConfirmListener(SettingsFragment fragment, Dialog dialog) {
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
