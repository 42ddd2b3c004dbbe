package net.taltania.imifi.fragment;

import android.os.Handler;

/**
 * The old home page's handler; the page posts nothing to it.
 */
class FirstPageHandler extends Handler {
	final FirstPageFragment fragment;

	FirstPageHandler(FirstPageFragment fragment) {
		this.fragment = fragment;
	}
}
