/*
 * Declares vibration as an IManager. vibrate takes one of three types, and stopVibrate stops it.
 */
package com.vc.interfaces;

/**
 * Vibration for calls.
 */
public interface IVibrationManager extends IManager {
	enum VibrationType {
		RING,
		EXPERT_MODE_ON,
		EXPERT_MODE_OFF
	}

	void vibrate(VibrationType type);

	void stopVibrate();
}
