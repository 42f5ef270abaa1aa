package com.vc.data.enums;

/**
 * The fragments the call screen swaps in and out.
 */
public enum CallFragmentType {
	RECEIVE_CALL,
	PLACE_CALL,
	VOICE_CALL,
	CONFERENCE_GL_VIEW,
	CARDBOARD_VIEW,
	USERS_GRID,
	USERS_ADD_LIST
}
