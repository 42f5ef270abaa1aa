package com.vc.hwlib.audio;

import com.vc.app.App;
import com.vc.jnilib.convention.JniMethodConvention;

/**
 * What the player and the recorder share: the requests to create and start them, and their
 * stream on a session. The native engines run the stream inside the engine from start to stop;
 * the java engine runs it in the app.
 */
abstract class AudioStream {
	private final boolean mIsPlayer;
	private boolean mCreateRequested = false;
	private boolean mStartRequested = false;
	private boolean mExists = false;
	private boolean mRunning = false;
	private int mInitialSamplerate = 0;
	private AudioSession mSession = null;
	private boolean mSave = false;

	AudioStream(boolean isPlayer) {
		mIsPlayer = isPlayer;
	}

	private AudioStreamJava mJava = null;

	/**
	 * The java engine's stream on the session.
	 */
	protected abstract AudioStreamJava newJava(AudioSession sess, boolean save);

	private static JniMethodConvention getJni() {
		return App.getManagers().getAppLogic().getJniManager();
	}

	public void requestCreate() {
		mCreateRequested = true;
	}

	/**
	 * A stream that does not exist is to be created first.
	 */
	public void requestStart() {
		mStartRequested = true;
		if (!mExists)
			mCreateRequested = true;
	}

	public void clearRequests() {
		mCreateRequested = false;
		mStartRequested = false;
	}

	public boolean isCreatePending() {
		return mCreateRequested && !mExists;
	}

	public boolean isStartPending() {
		return mStartRequested && !mRunning;
	}

	public boolean isExists() {
		return mExists;
	}

	public boolean isRunning() {
		return mRunning;
	}

	/**
	 * The sample rate the engine asked for.
	 */
	public int getInitialSamplerate() {
		return mInitialSamplerate;
	}

	public void setInitialSamplerate(int sampleRate) {
		mInitialSamplerate = sampleRate;
	}

	/**
	 * save keeps the stream's audio in a file.
	 */
	public boolean create(AudioSession sess, boolean save) {
		if (!sess.getEngineType().isNative()) {
			final AudioStreamJava java = newJava(sess, save);
			if (!java.isInitialized()) {
				java.release();
				return false;
			}
			mJava = java;
		}
		mSession = sess;
		mSave = save;
		mExists = true;
		mCreateRequested = false;
		return true;
	}

	public boolean start() {
		final boolean started;
		if (mSession.getEngineType().isNative()) {
			final AudioDeviceParams params = mSession.getParams();
			started = getJni().InitAudioEngine(mIsPlayer, mSession.getEngineType(), mSession.device().getId(),
					mSession.getStream(), params.framesPerBuffer, params.sampleRate, mInitialSamplerate, mSave ? 1 : 0);
		} else
			started = mJava.start();

		if (started) {
			mRunning = true;
			mStartRequested = false;
		}
		return started;
	}

	public void stop() {
		if (!mRunning)
			return;
		if (mSession.getEngineType().isNative())
			getJni().SwitchOffAudioEngine(mIsPlayer, mSession.getEngineType(), mSession.device().getId(), mSession.getStream());
		else
			mJava.stop();
		mRunning = false;
	}

	/**
	 * The requests are cleared too.
	 */
	public void destroy() {
		if (!mExists)
			return;
		stop();
		if (!mSession.getEngineType().isNative()) {
			mJava.release();
			mJava = null;
		}
		mSession = null;
		mExists = false;
		clearRequests();
	}

	/**
	 * The engine mutes the stream for every engine type.
	 */
	public void updateMuteState(boolean mute) {
		getJni().MuteAudioStream(mIsPlayer, mute);
	}
}
