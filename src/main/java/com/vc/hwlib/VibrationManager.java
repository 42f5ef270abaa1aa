/*
 * Runs ring vibration through the Android system vibrator as a process-wide singleton, and its
 * lifecycle methods do nothing. Each call looks up the vibrator service and does nothing when it
 * is absent.
 */
package com.vc.hwlib;

import android.content.Context;
import android.os.Vibrator;

import com.vc.app.App;
import com.vc.interfaces.IVibrationManager;

public class VibrationManager implements IVibrationManager {
	/**
	 * The holder class creates the instance lazily and thread-safely on the first getInstance
	 * call, through JVM class initialisation.
	 */
	private static class SingletonHoldher {
		public static final VibrationManager INSTANCE = new VibrationManager();
	}
	
	public static VibrationManager getInstance() {
		return SingletonHoldher.INSTANCE;
	}
	
	/**
	 * Timings are off/on durations in milliseconds; with repeat index 2, the 600 ms pause and 1300
	 * ms buzz loop until cancelled.
	 */
	private static final long[] RING_VIBRATE_PATTERN = {0L, 1300, 600, 1300};
	
	@Override
	public void configureManager() {
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	@Override
	public void startManager() {
	}
	
	@Override
	public void stopManager() {
	}
	
	@Override
	public void vibrate(VibrationType type) {
		Vibrator vibrator = getVibrator();
		if (vibrator != null) {
			// Cancelling first stops any running pattern, so any type other than RING simply stops
			// vibration.
			vibrator.cancel();
			switch (type) {
			case RING:
				vibrator.vibrate(RING_VIBRATE_PATTERN, 2);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void stopVibrate() {
		Vibrator vibrator = getVibrator();
		if (vibrator != null) {
			vibrator.cancel();
		}
	}
	
	private Vibrator getVibrator() {
		return (Vibrator) App.getAppContext().getSystemService(
				Context.VIBRATOR_SERVICE);
	}
}
