/*
 * A plain holder of one message's title and content, read through its two getters.
 */
package cn.cmgame.billing.data;

/**
 * A message shown by the billing dialog's message layout.
 */
public class MessageInfo {
	private String title;
	private String content;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
