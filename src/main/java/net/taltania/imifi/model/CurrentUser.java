package net.taltania.imifi.model;

/**
 * 连接到设备的客户端 (设备 JSON 的 DHCPClientList 项)。
 */
public class CurrentUser {
	/** 主机名 */
	private String HostName;
	/** IP 地址 */
	private String IP;
	/** MAC 地址 */
	private String MAC;

	public String getHostName() {
		return HostName;
	}

	public String getIP() {
		return IP;
	}

	public String getMAC() {
		return MAC;
	}
}
