package com.vc.data.enums;

/**
 * What went wrong with the server connection or the login.
 */
public enum ConnectionEvents {
	SERVER_UNAVAILABLE,
	LOGIN_FILED
}
