package net.taltania.imifi.view;

import android.app.Dialog;
import android.content.Context;

import net.taltania.imifi.R;

/** The waiting dialog shown while a request or a device command is under way. */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.dialog_progress_layout);
	}
}
