package net.taltania.imifi.model;

/**
 * 通话记录 (本地数据库 imifi_phone)。
 */
public class CallRecord {
	/** 电话号码 */
	private String number;
	/** "1" 呼入, "2" 呼出 */
	private String type;
	/** 通话时间 */
	private String time;
	/** 联系人名称 */
	private String name;
	/** 通话时长(秒) */
	private long duration;

	public CallRecord() {
	}

	public CallRecord(String number, String type, String time, String name, long duration) {
		this.number = number;
		this.type = type;
		this.time = time;
		this.name = name;
		this.duration = duration;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
