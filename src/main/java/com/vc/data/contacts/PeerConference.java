package com.vc.data.contacts;

/**
 * A participant of the current conference as the engine lists it.
 */
public class PeerConference {
	private final String mPeerId;

	public PeerConference(String peerId) {
		mPeerId = peerId;
	}

	public String getPeerId() {
		return mPeerId;
	}
}
