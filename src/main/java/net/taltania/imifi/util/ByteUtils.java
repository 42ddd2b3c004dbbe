package net.taltania.imifi.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Hex text and bytes, as the device commands use them: a command is written as upper-case hex
 * digits, two for each byte, and replies are read back the same way.
 */
public class ByteUtils {
	private static final String HEX = "0123456789ABCDEF";

	/** Hex digits ("4141414101000000") to the bytes they stand for. */
	public static byte[] hexStringToBytes(String hex) {
		hex = hex.toUpperCase();
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (HEX.indexOf(hex.charAt(2 * i)) << 4 | HEX.indexOf(hex.charAt(2 * i + 1)));
		}
		return bytes;
	}

	/** Bytes to upper-case hex digits, two for each byte. */
	public static String Bytes2HexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(HEX.charAt((b >> 4) & 0x0F)).append(HEX.charAt(b & 0x0F));
		}
		return sb.toString();
	}

	/** Text to the hex digits of its UTF-8 bytes: "AT" gives "4154". */
	public static String toHexString(String text) {
		try {
			return Bytes2HexString(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** Hex digits to the UTF-8 text they encode: "4154" gives "AT". */
	public static String decode(String hex) {
		try {
			return new String(hexStringToBytes(hex), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** Hex digits to text, as decode does (the blocked-MAC list of the device). */
	public static String toStringHex1(String hex) {
		return decode(hex);
	}

	/** Hex digits to text, as decode does (the AT replies of the modem). */
	public static String hexString2String(String hex) {
		return decode(hex);
	}

	/** A number as hex digits, high byte first, filling byteCount bytes: (17, 2) gives "0011". */
	public static String intToHexString(int value, int byteCount) {
		StringBuilder sb = new StringBuilder(Integer.toHexString(value).toUpperCase());
		while (sb.length() < byteCount * 2) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/** Hex digits, high byte first, to their value: "00000400" gives 1024. */
	public static long HexStringtoInteger(String hex) {
		return Long.parseLong(hex, 16);
	}

	/** The two low bytes of a length, low byte first. */
	public static byte[] LowHigh(int value) {
		return new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF) };
	}

	/** A byte count as text in the largest fitting unit: "1.50MB", "512.00KB", "100B". */
	public static String bytes2kb(double bytes) {
		BigDecimal size = new BigDecimal(bytes);
		BigDecimal gb = new BigDecimal(1024 * 1024 * 1024);
		BigDecimal mb = new BigDecimal(1024 * 1024);
		BigDecimal kb = new BigDecimal(1024);
		if (size.compareTo(gb) >= 0) {
			return size.divide(gb, 2, RoundingMode.HALF_UP) + "GB";
		}
		if (size.compareTo(mb) >= 0) {
			return size.divide(mb, 2, RoundingMode.HALF_UP) + "MB";
		}
		if (size.compareTo(kb) >= 0) {
			return size.divide(kb, 2, RoundingMode.HALF_UP) + "KB";
		}
		return size.setScale(0, RoundingMode.HALF_UP) + "B";
	}

	/** The first byte-aligned (even) position of the hex byte b at or after from, or -1. */
	public static int indexOfByte(String hex, String b, int from) {
		for (int k = from; k + 2 <= hex.length(); k += 2) {
			if (hex.startsWith(b, k)) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * One reply frame from the device: the 8-byte header, then as many bytes as its length field
	 * (bytes 6 and 7, high byte first) gives. Blocks until the frame is whole; the socket's read
	 * timeout or a closed connection ends the wait with an IOException.
	 */
	public static byte[] readFrame(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] head = new byte[8];
		data.readFully(head);
		byte[] frame = new byte[8 + ((head[6] & 0xFF) << 8 | (head[7] & 0xFF))];
		System.arraycopy(head, 0, frame, 0, 8);
		data.readFully(frame, 8, frame.length - 8);
		return frame;
	}
}
