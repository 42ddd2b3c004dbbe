package net.taltania.imifi.util;

import net.taltania.imifi.util.lzss.Lzss;

public class DatePacket_2 {
	public static byte[] getComDatePacket(String imsi, byte[] buffer) {
		byte[] data = null;
		if (imsi != null && buffer.length > 0) {
			System.out.println("----------------buffer len----------------");
			System.out.println("buffer:" + buffer.length);
			System.out.println("----------------buffer len----------------");
			byte[] com = Lzss.compressVoice(buffer);

			System.out.println("----------------len----------------");
			System.out.println("com:" + com.length);
			System.out.println("----------------len----------------");

			data = new byte[imsi.getBytes().length + 1 + com.length];

			data[0] = 0x03;// type
			data[1] = 0x04;// ver
			data[2] = ByteUtils.LowHigh(data.length)[0];// l
			data[3] = ByteUtils.LowHigh(data.length)[1];// h
			for (int i = 0; i < imsi.getBytes().length; i++) {
				data[i + 4] = imsi.getBytes()[i];// imsi
			}

			for (int i = 0; i < com.length; i++) {
				data[i + 4 + imsi.getBytes().length] = com[i];// voice
			}
		}
		return data;
	}

	public static byte[] getDeComDatePacket(byte[] buffer) {
		byte[] data = null;
		System.out.println("----------------voice buffer-----------------------");
		System.out.println("voice buffer:" + buffer.length);
		System.out.println("----------------voice buffer-----------------------");
		if (buffer.length > 0) {
			byte[] com = new byte[buffer.length - 20];
			for (int i = 0; i < com.length; i++) {
				com[i] = buffer[i + 20];
			}
			data = Lzss.uncompressVioce(com);
		}
		return data;

	}

}
