/*
 * Seventeen causes, converted to and from int codes. Reordering or inserting a constant shifts
 * every later code.
 */
package com.vc.data.enums;

/**
 * Reject causes in the engine's order (ConferenceCallback.JniRejectCause): the code is the
 * ordinal.
 */
public enum CallRejectCause {
	REJECTED_BY_PARTICIPANT,
	CONFERENCE_IS_BUSY,
	PARTISIPANT_IS_BUSY,
	PARTISIPANT_NOT_AVAILABLE_NOW,
	INVALID_CONFERENCE,
	INVALID_PARTISIPANT,
	JOIN_OK,
	REACH_MONEY_LIMIT,
	REJECTED_BY_ACCESS_DENIED,
	REJECTED_BY_LOGOUT,
	REJECTED_BY_RESOURCE_LIMIT,
	REJECTED_BY_LOCAL_RES,
	CONFERENCE_PASSWORD_REQUIRED,
	REJECTED_BY_WRONG_PASSWORD,
	REJECTED_BY_NOFRIEND,
	REJECTED_BY_BADRATING,
	REJECTED_BY_TIMEOUT;

	public int toInt() {
		return ordinal();
	}

	/**
	 * Codes outside the range fall back to the caller's default: 17 or -1 returns defaultCause,
	 * while 16 gives REJECTED_BY_TIMEOUT.
	 */
	public static CallRejectCause fromInt(int value, CallRejectCause defaultCause) {
		return value >= 0 && value < values().length ? values()[value] : defaultCause;
	}
}
