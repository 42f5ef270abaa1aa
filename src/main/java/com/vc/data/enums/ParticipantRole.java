package com.vc.data.enums;

/**
 * Conference roles in the engine's order: the code the engine sends is the ordinal.
 */
public enum ParticipantRole {
	PR_COMMON,
	PR_LEADER,
	PR_PODIUM,
	PR_REPORTER,
	PR_REMARK;

	public static ParticipantRole getRoleByIndex(int index) {
		return index >= 0 && index < values().length ? values()[index] : PR_COMMON;
	}
}
