package com.vc.data.enums;

/**
 * When video is shown in calls; the preference stores the constant's name.
 */
public enum AllowShowVideoTypes {
	ALWAYS,
	NEVER
}
