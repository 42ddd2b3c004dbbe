package net.taltania.imifi.fragment;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the hotline dialog without calling.
 */
class CallCancelListener implements View.OnClickListener {
	private final SettingsFragment fragment;
	private final Dialog dialog;

	CallCancelListener(SettingsFragment fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
