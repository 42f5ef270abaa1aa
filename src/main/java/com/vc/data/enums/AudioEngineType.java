package com.vc.data.enums;

/**
 * Audio engines: java streams through AudioTrack/AudioRecord in the app, the native ones run
 * inside the engine. stub stands for an unknown code.
 */
public enum AudioEngineType {
	java(0),
	opensl(1),
	aaudio(2),
	stub(-1);

	private final int value;

	AudioEngineType(int value) {
		this.value = value;
	}

	public int toInt() {
		return value;
	}

	/**
	 * Whether the engine runs the streams itself.
	 */
	public boolean isNative() {
		return this == opensl || this == aaudio;
	}

	public static AudioEngineType getType(int value) {
		for (AudioEngineType type : values())
			if (type.value == value)
				return type;
		return stub;
	}
}
