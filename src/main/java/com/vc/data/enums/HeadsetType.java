package com.vc.data.enums;

/**
 * What is plugged into the wired headset jack: a headset has a microphone, headphones have none.
 */
public enum HeadsetType {
	NONEXISTENT,
	HEADSET,
	HEADPHONES
}
