/*
 * Two coder choices, H264 and VP8, as plain constants.
 */
package com.vc.data.enums;

public enum PreferredCoderType {
	H264,
	VP8
}
