package net.taltania.imifi.util.lzss;

public class Lzss {
	static {
		// Runs once, when the class is first used. The native methods below cannot link until it
		// succeeds.
		System.loadLibrary("speex");
	}
	
	/**
	 * 压缩语音数据
	 * @return 返回压缩后的数据
	 */
	public static native byte[] compressVoice(byte[] data);
	
	/**
	 * 解压语音数据
	 * @return 返回解压后的数据
	 */
	public static native byte[] uncompressVioce(byte[] data);
	
}
