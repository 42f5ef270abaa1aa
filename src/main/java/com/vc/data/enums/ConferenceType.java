/*
 * Conference kinds with int codes for toInt: UNKNOWN is -1, the others count up from 0.
 */
package com.vc.data.enums;

public enum ConferenceType {
	UNKNOWN(-1),
	SYMMETRIC(0),
	ASYMMETRIC(1),
	ROLE(2);

	private final int value;

	ConferenceType(int value) {
		this.value = value;
	}

	public int toInt() {
		return value;
	}
}
