package com.vc.intent;

import com.vc.data.enums.ParticipantRole;

/**
 * A participant asks for a role, e.g. the podium.
 */
public class EventConferenceChangeRoleRequest {
	private final String mPeerId;
	private final ParticipantRole mRole;

	public EventConferenceChangeRoleRequest(String peerId, ParticipantRole role) {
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
