package net.taltania.imifi.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class SystemUtils {

	/** The screen size in pixels: {width, height}. */
	public static int[] getSystemDisplay(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}
}
