package net.taltania.imifi.fragment;

import android.os.Handler;

/**
 * The settings page's handler; the page posts nothing to it.
 */
class SettingsHandler extends Handler {
	final SettingsFragment fragment;

	SettingsHandler(SettingsFragment fragment) {
		this.fragment = fragment;
	}
}
