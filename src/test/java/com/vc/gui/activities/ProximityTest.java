package com.vc.gui.activities;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.vc.app.App;
import com.vc.data.enums.DevicePropertyType;
import com.vc.data.preference.PreferencesManager;
import com.vc.testing.CallRun;
import com.vc.testing.EngineRecorder;
import com.vc.videochat.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Feeds proximity readings to the call screen through Robolectric's sensor manager shadow. An
 * audio call locks its screen when something is near and restores it when it is far. A device
 * marked to ignore the sensor never registers a listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class ProximityTest {
	private final CallRun run = new CallRun();
	private final Sensor mSensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	/**
	 * This is the shadow of the app's own sensor service, so sensors added here and listeners
	 * registered by the screen meet in the same place.
	 */
	private final ShadowSensorManager mSensors = shadowOf((SensorManager) App.getAppContext().getSystemService(Context.SENSOR_SERVICE));

	@After
	public void close() {
		run.close();
	}

	/**
	 * Sends one reading, in cm, to every registered listener.
	 */
	private void distance(float cm) {
		mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mSensor).setValues(new float[]{cm}).build());
	}

	@Test
	public void nearLocksTheScreenOfAnAudioCall() {
		// With a maximum range of 5, a reading of 0 counts as near and a reading of 5 counts as
		// far.
		shadowOf(mSensor).setMaximumRange(5);
		mSensors.addSensor(mSensor);
		Call call = run.incoming("alice", true);

		distance(0);
		assertEquals(View.INVISIBLE, call.findViewById(R.id.vg_call).getVisibility());
		assertEquals(View.INVISIBLE, call.findViewById(R.id.im_view_ear).getVisibility());
		assertEquals(View.VISIBLE, call.findViewById(R.id.proximityMessage).getVisibility());
		// While the screen is locked, touches are consumed by the activity.
		assertTrue(call.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0)));

		distance(5);
		assertEquals(View.VISIBLE, call.findViewById(R.id.vg_call).getVisibility());
		assertEquals(View.GONE, call.findViewById(R.id.proximityMessage).getVisibility());
	}

	@Test
	public void blacklistedDeviceNeverListens() {
		mSensors.addSensor(mSensor);
		// The flag is set on the app-wide preset before the call opens, because the screen decides
		// whether to listen at that point.
		App.getDevPreset().setBoolean(DevicePropertyType.IGNORE_PROXIMITY, "on");
		run.incoming("alice", true);
		assertTrue(mSensors.getListeners().isEmpty());
		assertTrue(new PreferencesManager(App.getAppContext()).isIgnoreProximitySensor());
	}
}
