package com.vc.intent;

/**
 * The call ended; the duration is in milliseconds.
 */
public class EventConferenceFinish {
	private final long mDuration;

	public EventConferenceFinish(long duration) {
		mDuration = duration;
	}

	public long getDuration() {
		return mDuration;
	}
}
