package com.vc.intent;

/**
 * The result code of the user's request to change role.
 */
public class EventOnPodiumInvitationResult {
	private final int mResult;

	public EventOnPodiumInvitationResult(int result) {
		mResult = result;
	}
}
