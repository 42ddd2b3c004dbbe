package net.taltania.imifi.util;

public class DataPacket {
	public static int head = 30;
	public static int body = 320;
	private byte[] recordBytes = new byte[head + body];
	public DataPacket(byte[] body) {
		super();
		for(int i = 0;i<body.length;i++){
			recordBytes[i] = body[i];
		}
	}
	
	public byte[] getBody(){
		byte[] data = new byte[320];
		for (int j = 0; j < data.length; j++) {
			data[j] = recordBytes[j];
		}
		return data;
	}
	
	public byte[] getAllData(){
		byte[] data = new byte[body];
		for (int j = 0; j < data.length; j++) {
			data[j] = recordBytes[j];
		}
		return data;
	}
}
