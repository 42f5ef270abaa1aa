package com.vc.hwlib.audio;

import android.os.SystemClock;

/**
 * Starting or stopping a device in one direction (0 input, 1 output), as a task of an
 * AudioTasksList. A task is idle until it begins running.
 */
public class AudioDevTask {
	public enum Action {
		STARTDEV,
		STOPDEV
	}

	private final Action mAction;
	private final int mDirection;
	private final int mDeviceId;
	private long mStartTime = -1;

	public AudioDevTask(Action action, int direction, int deviceId) {
		mAction = action;
		mDirection = direction;
		mDeviceId = deviceId;
	}

	void run() {
		mStartTime = SystemClock.uptimeMillis();
	}

	public Action getAction() {
		return mAction;
	}

	public int getDeviceId() {
		return mDeviceId;
	}

	public boolean isInput() {
		return mDirection == 0;
	}

	public boolean isOutput() {
		return mDirection == 1;
	}

	boolean isDirection(int direction) {
		return mDirection == direction;
	}

	public boolean isActionStart() {
		return mAction == Action.STARTDEV;
	}

	public boolean isActionStop() {
		return mAction == Action.STOPDEV;
	}

	public boolean isIdle() {
		return mStartTime < 0;
	}

	/**
	 * Milliseconds since the task began running, 0 while idle.
	 */
	public long getRunTime() {
		return isIdle() ? 0 : SystemClock.uptimeMillis() - mStartTime;
	}

	@Override
	public String toString() {
		return mAction + " dir " + mDirection + " dev " + mDeviceId + (isIdle() ? " idle" : " running");
	}
}
