package net.taltania.imifi.model;

import java.util.List;

/**
 * 卡盒。
 */
public class SimBox {
	private int id;
	/** 序列号 */
	private String seq;
	/** 绑定时间 */
	private long time;
	/** 卡盒中的 SIM 卡 */
	private List<Sim> cards;

	public SimBox() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public List<Sim> getCards() {
		return cards;
	}

	public void setCards(List<Sim> cards) {
		this.cards = cards;
	}
}
