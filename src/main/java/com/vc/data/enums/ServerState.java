/*
 * Three connection stages as plain constants, with no codes attached.
 */
package com.vc.data.enums;

public enum ServerState {
	DISCONNECTED,
	CONNECTING,
	CONNECTED
}
