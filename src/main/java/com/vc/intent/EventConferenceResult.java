package com.vc.intent;

/**
 * How the call or join a link asked for ended: 0 complete, 1 not complete, 2 busy, 4 cancelled.
 */
public class EventConferenceResult {
	private final int mResult;

	public EventConferenceResult(int result) {
		mResult = result;
	}

	public int getResult() {
		return mResult;
	}
}
