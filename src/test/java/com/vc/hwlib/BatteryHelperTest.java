/*
 * Checks that a battery broadcast updates BatteryHelper's shared state and that an update with no
 * intent leaves that state in place.
 */
package com.vc.hwlib;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.vc.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryHelperTest {
	@Test
	public void batteryBroadcastUpdatesTheState() {
		App.getAppContext().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 375));
		// The broadcast reaches its receiver only once the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();

		BatteryHelper.BatteryState state = BatteryHelper.getInstance().getState();
		// The percentage is level over scale: 45 / 50 gives 90.
		assertEquals(90, state.batteryPercentage());
		assertTrue(state.isCharging());
		// Android reports temperature in tenths of a degree: 375 becomes 37, and the half degree
		// is dropped.
		assertEquals(37, state.getTemperature());

		BatteryHelper.getInstance().update(null);
		// A null update keeps the very same state object.
		assertSame(state, BatteryHelper.getInstance().getState());
	}
}
