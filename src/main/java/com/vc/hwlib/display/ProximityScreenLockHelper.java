package com.vc.hwlib.display;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.vc.app.App;
import com.vc.intent.ProximitySensorEvent;

import de.greenrobot.event.EventBus;

/**
 * Locks the call screen while the proximity sensor reports the phone near, in an audio call: the
 * screen goes dark, the call's views and the ear hint are hidden and the hint text is shown, the
 * activity consumes touches, and the audio manager is told the phone is at the face. Without a
 * proximity sensor it posts ProximitySensorEvent disabled.
 */
public class ProximityScreenLockHelper implements SensorEventListener {
	/**
	 * The call screen's window and views; read when needed, as the activity creates them later.
	 */
	public interface WindowSource {
		Window getScreenWindow();

		View getViewForLock();

		View getViewForDisappear();

		View getTextView();

		Activity getActivity();

		boolean isAudioCall();
	}

	private WindowSource mWindowSource;
	private boolean mListening = false;
	private boolean mNear = false;
	private boolean mDisabled = false;

	public void setWindowSource(WindowSource windowSource) {
		mWindowSource = windowSource;
	}

	/**
	 * Starts or stops listening to the sensor; stopping unlocks the screen.
	 */
	public void listenProximity(boolean listen) {
		SensorManager sensorManager = getSensorManager();
		if (listen && !mDisabled) {
			if (!mListening) {
				Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if (sensor == null) {
					EventBus.getDefault().post(new ProximitySensorEvent(false));
					return;
				}
				mListening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} else if (mListening) {
			sensorManager.unregisterListener(this);
			mListening = false;
			setNear(false);
		}
	}

	/**
	 * Turns proximity locking off for good.
	 */
	public void disableProximity() {
		mDisabled = true;
	}

	public boolean isProximityNear() {
		return mNear;
	}

	/**
	 * Near is any distance below the sensor's maximum range.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		setNear(event.values[0] < event.sensor.getMaximumRange() && mWindowSource.isAudioCall());
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void setNear(boolean near) {
		if (near == mNear) {
			return;
		}
		mNear = near;
		Window window = mWindowSource.getScreenWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.screenBrightness = near ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF
				: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		window.setAttributes(params);
		mWindowSource.getViewForLock().setVisibility(near ? View.INVISIBLE : View.VISIBLE);
		mWindowSource.getViewForDisappear().setVisibility(near ? View.INVISIBLE : View.VISIBLE);
		mWindowSource.getTextView().setVisibility(near ? View.VISIBLE : View.GONE);
		App.getManagers().getHardware().getAudio().setFaceProximity(near);
	}

	private SensorManager getSensorManager() {
		return (SensorManager) mWindowSource.getActivity().getSystemService(Context.SENSOR_SERVICE);
	}
}
