/*
 * Keeps the last sent command bytes and the time set() stored them, and logs both to standard
 * output.
 */
package net.taltania.imifi.model;

import java.util.Arrays;

public class CommandAndTimer {
	private byte[] command;
	private long timer;
	
	
	/**
	 * Logs the previous command only when a time was already recorded and the new command is
	 * non-empty, then stamps the current time.
	 */
	public void set(byte[] command){
		if(command.length>0&&this.timer>0){
			System.out.println("前一个命令的名称和发送时间:"+Arrays.toString(this.command)+" : "+this.timer);
		}
		this.command=command;
		this.timer=System.currentTimeMillis();
	}
	public void get(){
		System.out.println("当前命令的名称和发送时间:"+Arrays.toString(this.command)+" : "+this.timer);
	}
	public byte[] getCommand() {
		return command;
	}
	public void setTimer(long timer){
		this.timer=timer;
	}
	public long getTimer() {
		return timer;
	}
	
}
