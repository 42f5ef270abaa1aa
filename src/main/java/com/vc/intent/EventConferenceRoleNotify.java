/*
 * A mutable holder of a peer id and a numeric role code, each filled through its own setter.
 */
package com.vc.intent;

/**
 * A participant's role changed.
 */
public class EventConferenceRoleNotify {
	private String mPeerId;
	private int mRole;

	public void setPeerId(String peerId) {
		mPeerId = peerId;
	}

	public void setRole(int role) {
		mRole = role;
	}
}
