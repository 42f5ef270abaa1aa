package com.vc.intent;

/**
 * The engine has a new status for the peer; GetStatus gives it.
 */
public class EventPeerStatusUpdated {
	private final String mPeerId;

	public EventPeerStatusUpdated(String peerId) {
		mPeerId = peerId;
	}

	public String getPeerId() {
		return mPeerId;
	}
}
