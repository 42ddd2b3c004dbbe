package net.taltania.imifi.util;

public class DataPacket_1 {
	public static int head = 4;
	public static int imsi_len = 16;
	public static int body = 320;
	private byte[] soudbbyte = new byte[320];
	private byte[] recordBytes = new byte[head + imsi_len + body];
	private byte[] headbyte = new byte[] { 0x03, 0x04, (byte) 0x50, 0x01 };

	public DataPacket_1(byte[] body, byte[] imisi) {
		super();
		soudbbyte = body;
		// Bodies longer than 320 bytes are ignored
		if (body.length <= 320) {
			for (int i = 0; i < headbyte.length; i++) {
				recordBytes[i] = headbyte[i];
			}

			for (int i = 0; i < imisi.length; i++) {
				recordBytes[i + 4] = imisi[i];
			}

			for (int i = 0; i < body.length; i++) {
				recordBytes[i + 20] = body[i];
			}

		}

	}

	public byte[] getHeadInfo() {
		return headbyte;
	}

	public byte[] getBody() {
		byte[] data = new byte[320];
		for (int j = 0; j < data.length; j++) {
			data[j] = recordBytes[j + 16];
		}
		return data;
	}

	public byte[] getAllData() {

		return recordBytes;
	}
}
