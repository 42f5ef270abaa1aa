/*
 * A single way to enter a conference: by its id.
 */
package com.vc.data.enums;

public enum ConferenceEntranceType {
	BY_CONFERENCE_ID
}
