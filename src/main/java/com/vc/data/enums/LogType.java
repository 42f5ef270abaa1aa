package com.vc.data.enums;

/**
 * Log priorities passed to the engine's file log; the codes are android.util.Log's.
 */
public enum LogType {
	ANDROID_LOG_VERBOSE(2),
	ANDROID_LOG_DEBUG(3),
	ANDROID_LOG_INFO(4),
	ANDROID_LOG_WARN(5),
	ANDROID_LOG_ERROR(6);

	private final int value;

	LogType(int value) {
		this.value = value;
	}

	public int toInt() {
		return value;
	}
}
