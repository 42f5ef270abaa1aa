/*
 * Four call phases as plain constants, with no codes attached.
 */
package com.vc.data.enums;

public enum CallState {
	IDLE,
	PLACE_CALL,
	RECEIVE_CALL,
	CONFERENCE
}
