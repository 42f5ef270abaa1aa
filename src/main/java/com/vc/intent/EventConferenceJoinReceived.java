package com.vc.intent;

/**
 * A conference was joined or a call accepted; id and name are null for an accepted call.
 */
public class EventConferenceJoinReceived {
	private final String mConferenceId;
	private final String mConferenceName;

	public EventConferenceJoinReceived(String conferenceId, String conferenceName) {
		mConferenceId = conferenceId;
		mConferenceName = conferenceName;
	}
}
