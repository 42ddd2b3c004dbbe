package net.taltania.imifi.fragment;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the update offer without downloading.
 */
class UpdateDismissListener implements View.OnClickListener {
	private final SettingsFragment fragment;
	private final Dialog dialog;

	UpdateDismissListener(SettingsFragment fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
