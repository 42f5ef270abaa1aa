package com.vc.data.enums;

/**
 * Conference types in the engine's order: GetConferenceType returns the ordinal.
 */
public enum JniConferenceType {
	CT_PRIVATE,
	CT_PRIVATE_DIRECTLY,
	CT_PUBLIC,
	CT_HALF_PRIVATE,
	CT_BROADCAST,
	CT_MULTISTREAM,
	CT_INTERCOM,
	CT_VIPPUBLIC
}
