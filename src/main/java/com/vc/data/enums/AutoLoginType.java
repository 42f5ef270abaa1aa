package com.vc.data.enums;

/**
 * How the engine can log in again by itself.
 */
public enum AutoLoginType {
	NONE,
	COOKIE;

	public static AutoLoginType getType(int value) {
		return value > 0 && value < values().length ? values()[value] : NONE;
	}
}
