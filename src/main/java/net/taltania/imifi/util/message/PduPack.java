package net.taltania.imifi.util.message;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import net.taltania.imifi.util.ByteUtils;

/**
 * Builds an SMS-SUBMIT PDU for AT+CMGS in PDU mode (3GPP TS 23.040): service centre address,
 * first octet, message reference, destination address, protocol id, data coding scheme,
 * validity period, user data length and user data.
 */
public class PduPack {
	/** Type of address of the service centre, as hex: "91" international, "81" unknown. */
	private String smscType;
	private String smsc = "";
	private String addr = "";
	private String msgContent = "";
	/** Data coding scheme: 0 the GSM 7-bit alphabet, 8 UCS2. */
	private int msgCoding = 0;

	public PduPack(String smscType) {
		this.smscType = smscType;
	}

	public void setMsgCoding(int msgCoding) {
		this.msgCoding = msgCoding;
	}

	/** The service centre number, digits only. */
	public void setSmsc(String smsc) {
		this.smsc = smsc;
	}

	/** The receiver's number; a leading "+" makes it international. */
	public void setAddr(String addr) {
		this.addr = addr;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	/** The length that AT+CMGS takes: the octets of the PDU after the service centre address. */
	public int getmsgLen() {
		return tpdu().length() / 2;
	}

	/** The whole PDU as hex digits. */
	public String getCodedResult() {
		return smscPart() + tpdu();
	}

	private String smscPart() {
		if (smsc == null || smsc.equals("")) {
			return "00";
		}
		String digits = semiOctets(smsc);
		return ByteUtils.intToHexString(digits.length() / 2 + 1, 1) + smscType + digits;
	}

	private String tpdu() {
		String number = addr.replace(" ", "");
		String type = "81";
		if (number.startsWith("+")) {
			number = number.substring(1);
			type = "91";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("11"); // SMS-SUBMIT, relative validity period
		sb.append("00"); // message reference, set by the modem
		sb.append(ByteUtils.intToHexString(number.length(), 1)).append(type).append(semiOctets(number));
		sb.append("00"); // protocol identifier
		sb.append(ByteUtils.intToHexString(msgCoding, 1));
		sb.append("AA"); // valid for 4 days
		if (msgCoding == 8) {
			try {
				byte[] text = msgContent.getBytes("UTF-16BE");
				sb.append(ByteUtils.intToHexString(text.length, 1));
				sb.append(ByteUtils.Bytes2HexString(text));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			ByteArrayOutputStream septets = new ByteArrayOutputStream();
			for (char c : msgContent.toCharArray()) {
				int index = PduUnpack.GSM_ALPHABET.indexOf(c);
				int ext = PduUnpack.GSM_EXTENSION.indexOf(c);
				if (index >= 0 && c != 0x1B) {
					septets.write(index);
				} else if (ext >= 0) {
					septets.write(0x1B);
					septets.write(PduUnpack.GSM_EXTENSION_CODES.charAt(ext));
				} else {
					septets.write('?');
				}
			}
			sb.append(ByteUtils.intToHexString(septets.size(), 1));
			sb.append(ByteUtils.Bytes2HexString(pack7bit(septets.toByteArray())));
		}
		return sb.toString();
	}

	/** Decimal digits in swapped pairs, an odd count filled with F: "13800" gives "3108F0". */
	private static String semiOctets(String digits) {
		if (digits.length() % 2 != 0) {
			digits = digits + "F";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits.length(); i += 2) {
			sb.append(digits.charAt(i + 1)).append(digits.charAt(i));
		}
		return sb.toString();
	}

	/** Septets packed into octets, least significant bits first. */
	private static byte[] pack7bit(byte[] septets) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int acc = 0;
		int bits = 0;
		for (byte s : septets) {
			acc |= (s & 0x7F) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(acc & 0xFF);
				acc >>>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) {
			out.write(acc & 0xFF);
		}
		return out.toByteArray();
	}
}
