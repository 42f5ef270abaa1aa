/*
 * Reports whether the platform's acoustic echo canceller can be used; the manager holds no state.
 */
package com.vc.hwlib.audio;

import android.media.audiofx.AcousticEchoCanceler;

/**
 * The platform's acoustic echo canceller.
 */
public class EchoCancelerManager {
	private static final String TAG = EchoCancelerManager.class.getSimpleName();

	public static EchoCancelerManager create() {
		return new EchoCancelerManager();
	}

	public boolean isUsable() {
		// The answer comes from the platform class, so every instance gives the same one.
		return AcousticEchoCanceler.isAvailable();
	}
}
