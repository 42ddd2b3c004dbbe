package net.taltania.imifi.fragment;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the download-failed dialog without downloading.
 */
class RetryDismissListener implements View.OnClickListener {
	private final SettingsFragment fragment;
	private final Dialog dialog;

	RetryDismissListener(SettingsFragment fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
