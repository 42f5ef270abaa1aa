package com.vc.intent;

/**
 * A participant asks to record the conversation.
 */
public class EventRecordRequestReceived {
	private final String mFromPeerId;

	public EventRecordRequestReceived(String fromPeerId) {
		mFromPeerId = fromPeerId;
	}

	public String getFromPeerId() {
		return mFromPeerId;
	}
}
