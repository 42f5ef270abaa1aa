/*
 * Input devices carrying their AudioDeviceConstants codes, which toInt returns; the codes skip 2,
 * 3 and 5, which belong only to outputs.
 */
package com.vc.data.enums;

import com.vc.data.AudioDeviceConstants;

/**
 * Audio input devices.
 */
public enum AudioInDeviceType {
	NONEXISTENT(AudioDeviceConstants.NONEXISTENT),
	MICROPHONE(AudioDeviceConstants.MICROPHONE),
	WIRED_HEADSET(AudioDeviceConstants.WIRED_HEADSET),
	BLUETOOTH_HEADSET(AudioDeviceConstants.BLUETOOTH_HEADSET);

	private final int value;

	AudioInDeviceType(int value) {
		this.value = value;
	}

	public int toInt() {
		return value;
	}
}
