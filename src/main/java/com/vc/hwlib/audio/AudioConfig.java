package com.vc.hwlib.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import com.vc.app.App;
import com.vc.utils.txt.FormatHelper;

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

	/**
	 * The output's native sample rate, or -1 when the system does not tell it.
	 */
	public int getSystemOutputSampleRate() {
		return getAudioProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
	}

	/**
	 * The output's native buffer in frames, or -1 when the system does not tell it.
	 */
	public int getSystemOutputFramesPerBuffer() {
		return getAudioProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
	}

	/**
	 * The native engines need the output properties that API 17 brought.
	 */
	public boolean isNativeAudioBroken() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	private int getAudioProperty(String key) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			return -1;
		final AudioManager am = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		return FormatHelper.parseIntSafe(am.getProperty(key), -1);
	}
}
