package com.vc.hwlib.audio;

import android.media.AudioManager;

import com.vc.data.enums.AudioEngineType;
import com.vc.data.enums.AudioOutDevice;

/**
 * Audio defaults for this device.
 */
public class AudioSettings {
	public enum EcmState {
		ECM_OFF,
		ECM_ON
	}

	public static AudioEngineType getDefaultEngineType() {
		return AudioEngineType.opensl;
	}

	/**
	 * Only the speakerphone routes the call to the loud speaker.
	 */
	public static boolean getSpeakerState(AudioOutDevice type) {
		return type == AudioOutDevice.SPEAKERPHONE;
	}

	/**
	 * Bluetooth headphones play media in the normal mode; the other devices carry a call.
	 */
	public static int getAudioMode(AudioOutDevice type) {
		return type == AudioOutDevice.BLUETOOTH_HEADPHONES
				? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION;
	}
}
