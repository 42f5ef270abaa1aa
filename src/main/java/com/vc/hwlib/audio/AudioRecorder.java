package com.vc.hwlib.audio;

/**
 * Records the microphone for the far end.
 */
public class AudioRecorder extends AudioStream {
	private AudioRecorderJava mJava = null;

	public AudioRecorder() {
		super(false);
	}

	@Override
	protected boolean createJava(AudioSession sess, boolean save) {
		final AudioRecorderJava recorder = new AudioRecorderJava(sess, save);
		if (!recorder.isInitialized()) {
			recorder.release();
			return false;
		}
		mJava = recorder;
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
