package com.vc.intent;

import com.vc.data.enums.ParticipantRole;

/**
 * The conference offers the user a role, e.g. a place on the podium.
 */
public class EventConferenceRoleOffer {
	private final String mPeerId;
	private final ParticipantRole mRole;

	public EventConferenceRoleOffer(String peerId, ParticipantRole role) {
		mPeerId = peerId;
		mRole = role;
	}

	public String getPeerId() {
		return mPeerId;
	}

	public ParticipantRole getRole() {
		return mRole;
	}
}
