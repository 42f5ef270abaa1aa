package com.vc.data.contacts;

import com.vc.app.App;

/**
 * A contact as the engine lists it.
 */
public class PeerDescription {
	private final String mPeerId;

	public PeerDescription(String peerId) {
		mPeerId = peerId;
	}

	public String getId() {
		return mPeerId;
	}

	/**
	 * The name the engine shows for the contact.
	 */
	public String getDisplayName() {
		return App.getManagers().getAppLogic().getJniManager().GetDisplayName(mPeerId);
	}
}
