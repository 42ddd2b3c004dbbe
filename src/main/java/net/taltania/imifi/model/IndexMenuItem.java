package net.taltania.imifi.model;

/**
 * 首页菜单项。
 */
public class IndexMenuItem {
	/** 图标资源 */
	private int icon;
	/** 名称 */
	private String text;
	/** 打开的 Activity 的 action */
	private String intent;

	public IndexMenuItem(int icon, String text, String intent) {
		this.icon = icon;
		this.text = text;
		this.intent = intent;
	}

	public int getIcon() {
		return icon;
	}

	public String getText() {
		return text;
	}

	public String getIntent() {
		return intent;
	}
}
