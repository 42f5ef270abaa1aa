package com.vc.data.enums;

import android.util.Log;

/**
 * Log priorities passed to the engine's file log; the codes are android.util.Log's.
 */
public enum LogType {
	ANDROID_LOG_VERBOSE(Log.VERBOSE),
	ANDROID_LOG_DEBUG(Log.DEBUG),
	ANDROID_LOG_INFO(Log.INFO),
	ANDROID_LOG_WARN(Log.WARN),
	ANDROID_LOG_ERROR(Log.ERROR);

	private final int value;

	LogType(int value) {
		this.value = value;
	}

	public int toInt() {
		return value;
	}
}
