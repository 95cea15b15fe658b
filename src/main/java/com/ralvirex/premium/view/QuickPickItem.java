package com.ralvirex.premium.view;

/**
 * A navigation row of the quick pick list. The id is passed on as the row id when it is picked.
 */
public class QuickPickItem {

	private final int icon;
	private final String title;
	private final String summary;
	private final long id;

	public QuickPickItem(int icon, String title, String summary, long id) {
		this.icon = icon;
		this.title = title;
		this.summary = summary;
		this.id = id;
	}

	public int getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public long getId() {
		return id;
	}
}
