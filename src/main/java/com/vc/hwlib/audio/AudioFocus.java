package com.vc.hwlib.audio;

import android.media.AudioManager;

/**
 * The call's audio focus on one stream. Focus changes reach the listener on the thread the system
 * calls, and hasFocus follows them from any thread.
 */
public class AudioFocus {
	public interface IFocusChangeListener {
		void onAudioFocusChange(int focusChange);
	}

	private final AudioManager mAudioManager;
	private final IFocusChangeListener mListener;
	private volatile int mFocusStream = -1;
	private volatile boolean mLost = false;

	private final AudioManager.OnAudioFocusChangeListener mSystemListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			mLost = focusChange != AudioManager.AUDIOFOCUS_GAIN;
			mListener.onAudioFocusChange(focusChange);
		}
	};

	private AudioFocus(AudioManager audioManager, IFocusChangeListener listener) {
		mAudioManager = audioManager;
		mListener = listener;
	}

	public static AudioFocus create(AudioManager audioManager, IFocusChangeListener listener) {
		return new AudioFocus(audioManager, listener);
	}

	/**
	 * Asks for focus for the length of the call; returns AudioManager's answer.
	 */
	public int requestAudioFocus(int stream) {
		final int result = mAudioManager.requestAudioFocus(mSystemListener, stream,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			mFocusStream = stream;
			mLost = false;
		}
		return result;
	}

	public boolean hasFocus(int stream) {
		return mFocusStream == stream && !mLost;
	}

	public void releaseAudioFocus() {
		if (mFocusStream >= 0) {
			mAudioManager.abandonAudioFocus(mSystemListener);
			mFocusStream = -1;
		}
	}
}
