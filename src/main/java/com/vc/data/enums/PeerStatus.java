package com.vc.data.enums;

/**
 * A peer's presence as the engine reports it.
 */
public enum PeerStatus {
	UNDEFINED(-1),
	OFFLINE(0),
	ONLINE(1),
	BUSY(2),
	MULTIHOST(5);

	private final int value;

	PeerStatus(int value) {
		this.value = value;
	}

	public int toInt() {
		return value;
	}
}
