package com.vc.hwlib.audio;

/**
 * Plays the far end's audio.
 */
public class AudioPlayer extends AudioStream {
	private AudioPlayerJava mJava = null;

	public AudioPlayer() {
		super(true);
	}

	@Override
	protected boolean createJava(AudioSession sess, boolean save) {
		final AudioPlayerJava player = new AudioPlayerJava(sess, save);
		if (!player.isInitialized()) {
			player.release();
			return false;
		}
		mJava = player;
		return true;
	}

	@Override
	protected boolean startJava() {
		return mJava.start();
	}

	@Override
	protected void stopJava() {
		mJava.stop();
	}

	@Override
	protected void releaseJava() {
		mJava.release();
		mJava = null;
	}
}
