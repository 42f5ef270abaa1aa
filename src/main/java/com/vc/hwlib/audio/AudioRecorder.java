package com.vc.hwlib.audio;

/**
 * Records the microphone for the far end.
 */
public class AudioRecorder extends AudioStream {
	public AudioRecorder() {
		super(false);
	}

	@Override
	protected AudioStreamJava newJava(AudioSession sess, boolean save) {
		return new AudioRecorderJava(sess, save);
	}
}
