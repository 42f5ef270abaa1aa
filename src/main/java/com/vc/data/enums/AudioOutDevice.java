/*
 * Output devices carrying their AudioDeviceConstants codes, which toInt returns. Every code except
 * MICROPHONE's 1 appears here, so codes 0, 4 and 6 are the same as AudioInDeviceType's.
 */
package com.vc.data.enums;

import com.vc.data.AudioDeviceConstants;

/**
 * Audio output devices. QUIET_SPEAKER is the earpiece.
 */
public enum AudioOutDevice {
	NONEXISTENT(AudioDeviceConstants.NONEXISTENT),
	SPEAKERPHONE(AudioDeviceConstants.SPEAKERPHONE),
	QUIET_SPEAKER(AudioDeviceConstants.QUIET_SPEAKER),
	WIRED_HEADSET(AudioDeviceConstants.WIRED_HEADSET),
	WIRED_HEADPHONES(AudioDeviceConstants.WIRED_HEADPHONES),
	BLUETOOTH_HEADSET(AudioDeviceConstants.BLUETOOTH_HEADSET),
	BLUETOOTH_HEADPHONES(AudioDeviceConstants.BLUETOOTH_HEADPHONES);

	private final int value;

	AudioOutDevice(int value) {
		this.value = value;
	}

	public int toInt() {
		return value;
	}
}
