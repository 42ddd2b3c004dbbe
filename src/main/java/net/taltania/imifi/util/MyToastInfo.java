package net.taltania.imifi.util;

import android.content.Context;
import android.widget.Toast;

/** One toast at a time: a new text replaces the one still shown. */
public class MyToastInfo {
	private static Toast toast = null;

	public static void ShowToast(Context context, String text) {
		CancelToast();
		toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void CancelToast() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}
}
