package com.vc.hwlib;

import android.content.Context;
import android.os.Vibrator;

import com.vc.app.App;
import com.vc.interfaces.IVibrationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks that the ring vibration runs a repeating pattern until it is stopped, through
 * Robolectric's vibrator shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class VibrationManagerTest {
	@Test
	public void ringVibratesUntilStopped() {
		ShadowVibrator vibrator = shadowOf((Vibrator) App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE));
		IVibrationManager manager = App.getManagers().getHardware().getVibrationManager();

		manager.vibrate(IVibrationManager.VibrationType.RING);
		assertTrue(vibrator.isVibrating());
		// Waits 0 ms, vibrates for 1300 ms, pauses for 600 ms, then vibrates for 1300 ms.
		assertArrayEquals(new long[]{0L, 1300, 600, 1300}, vibrator.getPattern());
		// With a repeat index of 2, Android loops from the 600 ms pause onward, so the ring
		// vibration keeps going until it is stopped.
		assertEquals(2, vibrator.getRepeat());

		manager.stopVibrate();
		assertFalse(vibrator.isVibrating());
		assertTrue(vibrator.isCancelled());
	}
}
