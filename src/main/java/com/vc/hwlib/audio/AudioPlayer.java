/*
 * The player side of AudioStream; only a java engine session gets its own AudioPlayerJava.
 */
package com.vc.hwlib.audio;

/**
 * Plays the far end's audio.
 */
public class AudioPlayer extends AudioStream {
	public AudioPlayer() {
		// true marks this stream as the player in every engine call.
		super(true);
	}

	@Override
	protected AudioStreamJava newJava(AudioSession sess, boolean save) {
		return new AudioPlayerJava(sess, save);
	}
}
