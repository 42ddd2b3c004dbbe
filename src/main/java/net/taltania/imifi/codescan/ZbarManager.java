package net.taltania.imifi.codescan;

/**
 * ZbarManager, prove decode interface to decode image
 * 
 */
public class ZbarManager {

	static {
		// Runs once when the class is first used; the native decode method needs this library
		// loaded.
		System.loadLibrary("zbar");
	}

	/**
	 * Returns the decoded text from the native library; the crop arguments are handed to it
	 * unchanged.
	 */
	public native String decode(byte[] data, int width, int height,
			boolean isCrop, int x, int y, int cwidth, int cheight);

}
