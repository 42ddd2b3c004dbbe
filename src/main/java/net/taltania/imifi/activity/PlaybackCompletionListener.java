package net.taltania.imifi.activity;

import android.app.Activity;
import android.media.MediaPlayer;

/**
 * When the scan beep has played: rewinds it for the next scan, or frees the player once the scan
 * screen is closing.
 */
final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

	private final Activity activity;

	PlaybackCompletionListener(Activity activity) {
		this.activity = activity;
	}

	public void onCompletion(MediaPlayer mediaPlayer) {
		if (activity.isFinishing()) {
			mediaPlayer.release();
		} else {
			mediaPlayer.seekTo(0);
		}
	}
}
