package net.taltania.imifi.util.message;

import java.io.UnsupportedEncodingException;

import net.taltania.imifi.util.ByteUtils;

/**
 * Decodes an SMS-DELIVER PDU as the modem gives it in PDU mode (the hex line after "+CMGR:" or
 * "+CMT:"): service centre address, first octet, originating address, protocol id, data coding
 * scheme, time stamp, user data length and user data, see 3GPP TS 23.040.
 */
public class PduUnpack {

	/** The GSM 7-bit default alphabet (3GPP TS 23.038); 0x1B escapes to GSM_EXTENSION. */
	static final String GSM_ALPHABET = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
			+ "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
	/** Septets after an escape (first row) and the characters they stand for (second row). */
	static final String GSM_EXTENSION_CODES = "\n\u0014()/<=>@e";
	static final String GSM_EXTENSION = "\f^{}\\[~]|\u20ac";

	private String address = "";
	private String msgContent = "";

	public PduUnpack(String pdu) {
		byte[] b = ByteUtils.hexStringToBytes(pdu.trim());
		int pos = (b[0] & 0xFF) + 1; // skip the service centre address
		boolean udhi = (b[pos++] & 0x40) != 0;

		int addrDigits = b[pos++] & 0xFF;
		int addrType = b[pos++] & 0xFF;
		int addrOctets = (addrDigits + 1) / 2;
		byte[] addr = new byte[addrOctets];
		System.arraycopy(b, pos, addr, 0, addrOctets);
		pos += addrOctets;
		if ((addrType & 0x70) == 0x50) {
			address = unpack7bit(addr, addrDigits * 4 / 7);
		} else {
			address = ((addrType & 0x70) == 0x10 ? "+" : "") + semiOctets(addr);
		}

		pos++; // protocol identifier
		int dcs = b[pos++] & 0xFF;
		pos += 7; // service centre time stamp
		int udl = b[pos++] & 0xFF;
		byte[] ud = new byte[b.length - pos];
		System.arraycopy(b, pos, ud, 0, ud.length);
		int headerOctets = udhi ? (ud[0] & 0xFF) + 1 : 0;

		int alphabet = alphabet(dcs);
		if (alphabet == 0) {
			String text = unpack7bit(ud, udl);
			// the header, with its fill bits, takes whole septets at the start
			msgContent = text.substring(Math.min(text.length(), (headerOctets * 8 + 6) / 7));
		} else {
			int len = Math.min(udl, ud.length) - headerOctets;
			try {
				msgContent = new String(ud, headerOctets, len,
						alphabet == 2 ? "UTF-16BE" : "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The sender's number, with "+" when it is international, or its name. */
	public String getAddress() {
		return address;
	}

	/** The text of the message. */
	public String getMsgContent() {
		return msgContent;
	}

	/** 0 for the 7-bit alphabet, 1 for 8-bit data, 2 for UCS2 (TS 23.038, section 4). */
	private static int alphabet(int dcs) {
		if ((dcs & 0xC0) == 0) {
			int a = (dcs >> 2) & 0x03;
			return a == 3 ? 0 : a;
		}
		if ((dcs & 0xF0) == 0xE0) {
			return 2;
		}
		if ((dcs & 0xF0) == 0xF0) {
			return (dcs & 0x04) != 0 ? 1 : 0;
		}
		return 0;
	}

	/** Swapped decimal digits, with the filler F at the end dropped. */
	private static String semiOctets(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte x : bytes) {
			sb.append(Integer.toHexString(x & 0x0F)).append(Integer.toHexString((x >> 4) & 0x0F));
		}
		String s = sb.toString().toUpperCase();
		return s.endsWith("F") ? s.substring(0, s.length() - 1) : s;
	}

	/** The first count septets packed in bytes, as text of the GSM default alphabet. */
	static String unpack7bit(byte[] bytes, int count) {
		StringBuilder sb = new StringBuilder();
		boolean escape = false;
		for (int i = 0; i < count; i++) {
			int bit = i * 7;
			int index = bit / 8;
			int shift = bit % 8;
			if (index >= bytes.length) {
				break;
			}
			int value = (bytes[index] & 0xFF) >> shift;
			if (shift > 1 && index + 1 < bytes.length) {
				value |= (bytes[index + 1] & 0xFF) << (8 - shift);
			}
			value &= 0x7F;
			if (escape) {
				int ext = GSM_EXTENSION_CODES.indexOf((char) value);
				sb.append(ext >= 0 ? GSM_EXTENSION.charAt(ext) : GSM_ALPHABET.charAt(value));
				escape = false;
			} else if (value == 0x1B) {
				escape = true;
			} else {
				sb.append(GSM_ALPHABET.charAt(value));
			}
		}
		return sb.toString();
	}
}
