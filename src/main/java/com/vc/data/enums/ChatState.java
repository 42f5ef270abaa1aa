/*
 * Two chat screen states as plain constants, with no codes attached.
 */
package com.vc.data.enums;

public enum ChatState {
	IDLE,
	SELECT_CHAT
}
