/*
 * Finishes the given activity when a dialog button is clicked, when a dialog is cancelled, or when
 * run as a task; all three paths go through run().
 */
package net.taltania.imifi.codescan.decode;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishListener implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener, Runnable {

	private final Activity activity;

	public FinishListener(Activity activityToFinish) {
		this.activity = activityToFinish;
	}

	public void onCancel(DialogInterface dialogInterface) {
		run();
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		run();
	}

	public void run() {
		activity.finish();
	}

}
