/*
 * Four click actions for a contact as plain constants, with no codes attached.
 */
package com.vc.data.enums;

public enum ContactClickActionType {
	MENU,
	CALL,
	CHAT,
	PROFILE
}
