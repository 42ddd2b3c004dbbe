package net.taltania.imifi.activity;

import android.view.View;

/**
 * The scan screen's light button: each click switches the camera's torch on or off.
 */
final class LightToggleClickListener implements View.OnClickListener {

	private final CaptureActivity activity;

	LightToggleClickListener(CaptureActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.light();
	}
}
