package net.taltania.imifi.util;

public class Netgear_IpAddressTranfer {

	/**
	 * An IPv4 address as Android's DhcpInfo and WifiInfo hold it (first octet in the lowest byte)
	 * to dotted text.
	 */
	public static String long2ip(long ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
				+ ((ip >> 24) & 0xFF);
	}
}
