/*
 * Declares static native methods that have no Java body. Each call runs code from a native
 * library, which must already be loaded or the call throws UnsatisfiedLinkError.
 */
package net.taltania.imifi.util;

public class SpeexProcessUtil {

	public static native int InitAudioAEC(int frameSize, int sampleRate,
			int filterLenth);

	public static native int AudioAECProc(byte[] in1, byte[] in2, byte[] out);

	public static native int InitAudioDeNose();

	public static native int AudioDeNose8K(byte[] in);

	public static native int AudioDeNose16K(byte[] in);

	public static native int ExitAudioDeNose();

	public static native int ExitSpeexDsp();
}
