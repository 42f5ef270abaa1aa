package com.vc.data.enums;

/**
 * A user's status as the engine's GetStatus reports it.
 */
public enum UserStatus {
	UNDEFINED(-1),
	OFFLINE(0),
	ONLINE(1),
	BUSY(2),
	MULTIHOST(5);

	private final int value;

	UserStatus(int value) {
		this.value = value;
	}

	public int toInt() {
		return value;
	}
}
