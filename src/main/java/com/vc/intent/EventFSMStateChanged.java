package com.vc.intent;

/**
 * The engine's FSM state changed: 0 idle, 1 connecting, 2 connected, 3 logged in, above 3 in a
 * call.
 */
public class EventFSMStateChanged {
	private final int mOldState;
	private final int mNewState;

	public EventFSMStateChanged(int oldState, int newState) {
		mOldState = oldState;
		mNewState = newState;
	}

	public int getOldState() {
		return mOldState;
	}

	public int getNewState() {
		return mNewState;
	}
}
