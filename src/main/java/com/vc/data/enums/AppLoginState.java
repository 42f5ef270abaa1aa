/*
 * Three login stages as plain constants, with no codes attached.
 */
package com.vc.data.enums;

public enum AppLoginState {
	NOT_COMPLETED,
	IN_PROCESS,
	LOGGED_IN
}
