package com.vc.data.contacts;

/**
 * A contact as the engine lists it.
 */
public class PeerDescription {
	private final String mPeerId;

	public PeerDescription(String peerId) {
		mPeerId = peerId;
	}

	public String getPeerId() {
		return mPeerId;
	}
}
