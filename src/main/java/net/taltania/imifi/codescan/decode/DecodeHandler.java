package net.taltania.imifi.codescan.decode;

import android.os.Handler;
import android.os.Message;

import net.taltania.imifi.R;
import net.taltania.imifi.activity.CaptureActivity;
import net.taltania.imifi.codescan.ZbarManager;

/**
 * Runs on DecodeThread: decodes each preview frame sent as R.id.decode (obj the NV21 data, arg1
 * width, arg2 height) and answers the activity's handler with R.id.decode_succeeded (obj the text)
 * or R.id.decode_failed.
 */
final class DecodeHandler extends Handler {

	private final CaptureActivity activity;

	DecodeHandler(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.decode) {
			decode((byte[]) message.obj, message.arg1, message.arg2);
		}
	}

	private void decode(byte[] data, int width, int height) {
		// The frame comes landscape while the screen and the crop rectangle are portrait: turn the
		// Y plane 90 degrees clockwise, so the image is height wide and width high.
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rotated[x * height + height - 1 - y] = data[y * width + x];
			}
		}
		String result = new ZbarManager().decode(rotated, height, width, activity.isNeedCapture(),
				activity.getX(), activity.getY(), activity.getCropWidth(), activity.getCropHeight());
		// The activity drops its handler on pause; a late result then goes nowhere.
		Handler handler = activity.getHandler();
		if (handler == null) {
			return;
		}
		if (result != null) {
			Message.obtain(handler, R.id.decode_succeeded, result).sendToTarget();
		} else {
			Message.obtain(handler, R.id.decode_failed).sendToTarget();
		}
	}
}
