package net.taltania.imifi.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import net.taltania.imifi.R;

/**
 * Calls the hotline number that the dialog shows as its title.
 */
class CallConfirmListener implements View.OnClickListener {
	private final SettingsFragment fragment;
	private final Dialog dialog;

	CallConfirmListener(SettingsFragment fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		CharSequence number = ((TextView) dialog.findViewById(R.id.textview_dialog_notitle__title)).getText();
		dialog.dismiss();
		fragment.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
	}
}
