package com.vc.data;

import com.vc.data.enums.ConferenceType;

/**
 * A conference kind with its participant limit.
 */
public class ConferenceProperties {
	private final ConferenceType mType;
	private final int mMaxParticipants;

	public ConferenceProperties(ConferenceType type, int maxParticipants) {
		mType = type;
		mMaxParticipants = maxParticipants;
	}

}
