package net.taltania.imifi.codescan.decode;

/**
 * Where CaptureActivityHandler's scan loop is: waiting for a frame's result, done with a result,
 * or stopped.
 */
enum DecodeState {
	PREVIEW, SUCCESS, DONE
}
