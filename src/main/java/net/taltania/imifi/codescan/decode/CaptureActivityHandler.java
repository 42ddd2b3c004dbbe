package net.taltania.imifi.codescan.decode;

import android.os.Handler;
import android.os.Message;

import net.taltania.imifi.R;
import net.taltania.imifi.activity.CaptureActivity;
import net.taltania.imifi.codescan.camera.CameraManager;

/**
 * CaptureActivityHandler controll the decode process for activity, handle the
 * message from UI activity and Decoder child thread, convey the message to
 * decoder
 * 
 */
public final class CaptureActivityHandler extends Handler {

	private DecodeState state;

	DecodeThread decodeThread = null;
	CaptureActivity activity = null;

	/**
	 * Activity call back handler to do decoder
	 * 
	 * @param activity
	 *            : activity must be the UI component
	 */
	public CaptureActivityHandler(CaptureActivity activity) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity);
		decodeThread.start();
		// Starting in SUCCESS lets the requestDecode call below pass its guard and ask for the
		// first frame.
		state = DecodeState.SUCCESS;
		// The preview must be running before requestDecode asks the camera for frames.
		CameraManager.get().startPreview();
		requestDecode();
	}

	/**
	 * Request handler to prepare start decode process
	 * 
	 */
	private void requestDecode() {
		// A new cycle starts only after a success, so a restart message while a frame is pending
		// or after quitting does nothing.
		if (state == DecodeState.SUCCESS) {
			state = DecodeState.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(),
					R.id.decode);
			CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
		}
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.auto_focus:
			// Autofocus is re-armed only while previewing, so the loop stops after a success or a
			// quit.
			if (state == DecodeState.PREVIEW)
				CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			break;
		case R.id.decode_failed:
			// A failed frame only asks for another frame; the autofocus loop keeps running on its
			// own.
			state = DecodeState.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(),
					R.id.decode);
			break;
		case R.id.decode_succeeded:
			state = DecodeState.SUCCESS;
			activity.handleDecode((String) message.obj);
			break;
		case R.id.restart_preview:
			requestDecode();
			break;
		default:
			break;
		}
	}

	/**
	 * Stop work and remove all handler messages
	 */
	public void quitSynchronously() {
		// DONE matches neither guard, so autofocus and restart requests stop re-arming.
		state = DecodeState.DONE;
		CameraManager.get().stopPreview();
		// Drops results already queued here so they are not handled after quitting.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.decode);
		removeMessages(R.id.auto_focus);
	}

}
