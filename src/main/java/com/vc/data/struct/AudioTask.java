package com.vc.data.struct;

import android.net.Uri;

/**
 * A sound to play outside a call: a ringtone or a notification.
 */
public class AudioTask {
	private final Uri mUri;
	private final int mStream;
	private final boolean mLooping;

	/**
	 * stream is an AudioManager stream type; a looping sound plays until released.
	 */
	public AudioTask(Uri uri, int stream, boolean looping) {
		mUri = uri;
		mStream = stream;
		mLooping = looping;
	}

	public Uri getUri() {
		return mUri;
	}

	public int getStream() {
		return mStream;
	}

	public boolean isLooping() {
		return mLooping;
	}
}
