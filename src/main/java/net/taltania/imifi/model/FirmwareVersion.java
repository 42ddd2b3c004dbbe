package net.taltania.imifi.model;

/**
 * 本地固件文件。
 */
public class FirmwareVersion {
	/** 文件名 */
	private String name;
	/** 文件路径 */
	private String filePath;
	/** 大小(MB) */
	private String size;

	public FirmwareVersion() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
