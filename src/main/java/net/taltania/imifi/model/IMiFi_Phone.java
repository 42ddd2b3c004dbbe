/*
 * Plain holder for one phone call record: number, call direction, start time and talk duration,
 * with a getter and setter for each field.
 */
package net.taltania.imifi.model;

public class IMiFi_Phone {
	/**
	 * 电话号码
	 */
	private String phone_num;
	/**
	 * 0呼出电话        1呼入电话
	 */
	private int is_call_in;
	/**
	 * 时间 
	 */
	private long data_time;
	/**
	 * 持续时间 
	 */
	private long talk_time;
	
	/**
	 * The empty constructor leaves the number null and the numeric fields zero until the setters
	 * fill them.
	 */
	public IMiFi_Phone(){}
	
	/**
	 * Sets all four fields in one step, without checking their values.
	 */
	public IMiFi_Phone(String phone_num,int is_call_in,long data_time,long talk_time){
		this.phone_num=phone_num;
		this.is_call_in=is_call_in;
		this.data_time=data_time;
		this.talk_time=talk_time;
	}
	
	public String getPhone_num() {
		return phone_num;
	}
	public void setPhone_num(String phone_num) {
		this.phone_num = phone_num;
	}
	public int getIs_call_in() {
		return is_call_in;
	}
	public void setIs_call_in(int is_call_in) {
		this.is_call_in = is_call_in;
	}
	public long getData_time() {
		return data_time;
	}
	public void setData_time(long data_time) {
		this.data_time = data_time;
	}
	public long getTalk_time() {
		return talk_time;
	}
	public void setTalk_time(long talk_time) {
		this.talk_time = talk_time;
	}
}
