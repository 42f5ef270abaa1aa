package com.vc.hwlib.audio;

import android.content.pm.PackageManager;

import com.vc.app.App;

/**
 * The device's audio capabilities.
 */
public class AudioConfig {
	private static final String TAG = AudioConfig.class.getSimpleName();

	private static class SingletonHolder {
		public static final AudioConfig HOLDER_INSTANCE = new AudioConfig();
	}

	public static AudioConfig getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}

	public boolean getSystemLowLatency() {
		return App.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
	}

	public boolean getSystemProfessionalAudio() {
		return App.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
	}
}
