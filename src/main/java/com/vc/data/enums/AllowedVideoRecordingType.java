/*
 * Four recording settings as plain constants, with no codes attached.
 */
package com.vc.data.enums;

public enum AllowedVideoRecordingType {
	NEVER,
	BY_REQUEST,
	ALWAYS,
	ONLY_FROM_MY_CONTACTS
}
