package com.vc.data;

/**
 * Codes of the audio device types, shared by AudioInDeviceType and AudioOutDevice and handed to
 * the engine with the audio capabilities.
 */
public class AudioDeviceConstants {
	public static final int NONEXISTENT = 0;
	public static final int MICROPHONE = 1;
	public static final int SPEAKERPHONE = 2;
	public static final int QUIET_SPEAKER = 3;
	public static final int WIRED_HEADSET = 4;
	public static final int WIRED_HEADPHONES = 5;
	public static final int BLUETOOTH_HEADSET = 6;
	public static final int BLUETOOTH_HEADPHONES = 7;

	public static boolean isInput(int type) {
		return type == MICROPHONE || type == WIRED_HEADSET || type == BLUETOOTH_HEADSET;
	}

	public static boolean isBlueTooth(int type) {
		return type == BLUETOOTH_HEADSET || type == BLUETOOTH_HEADPHONES;
	}

	/**
	 * Whether a call can use the type as soon as it appears: Bluetooth headphones (A2DP) carry
	 * media, not calls.
	 */
	public static boolean usableInPhone(int type) {
		return type != NONEXISTENT && type != BLUETOOTH_HEADPHONES;
	}
}
