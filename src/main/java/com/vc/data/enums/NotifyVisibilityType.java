package com.vc.data.enums;

/**
 * Where an unread chat message is shown; the code is stored in chat_history.notify_type.
 */
public enum NotifyVisibilityType {
	NONE(0),
	APP_AND_STATUS_BAR(1);

	private final int value;

	NotifyVisibilityType(int value) {
		this.value = value;
	}

	public int toInt() {
		return value;
	}
}
