package net.taltania.imifi.util.speex;

/**
 * speex回声消除与降噪类
 */
public class Speex {
	static {
		// Runs once, when this class is first used. Every native method below fails to link until
		// this library has loaded.
		System.loadLibrary("lzss");
	}

	/**
	 * 回声消除初始化
	 */
	public native static int initAudioAEC(int frameSize, int filterLength, int sampleRate);

	//echo cancellation
	public native static int audioAECProc(byte[] mic,byte[] speaker,byte[] out);

	//echo cancellation close
	public native static int audioAECClose();

	//de-nose init
	public native static int initAudioDeNose();

	//de-nose clear data
	public native static int exitAudioDeNose();

	//de-nose process
	public native static int audioDeNose8K(byte[] Data);

	//de-nose process
	public native static int audioDeNose16K(byte[] Data);
}
