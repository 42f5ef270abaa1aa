package com.vc.hwlib.audio;

import com.vc.data.enums.AudioEngineType;

/**
 * Audio defaults for this device.
 */
public class AudioSettings {
	public static AudioEngineType getDefaultEngineType() {
		return AudioEngineType.opensl;
	}
}
