package com.vc.intent;

/**
 * The number of cameras the device has was read; with no camera the count stays 0.
 */
public class EventCameraCountChanged {
	private int mCameraCount;
	private int mCameraId;
	private boolean mError;

	public int getCameraCount() {
		return mCameraCount;
	}

	public void setCameraCount(int cameraCount) {
		mCameraCount = cameraCount;
	}

	public int getCameraId() {
		return mCameraId;
	}

	public void setCameraId(int cameraId) {
		mCameraId = cameraId;
	}

	/**
	 * Set when the cameras could not be listed.
	 */
	public boolean isError() {
		return mError;
	}

	public void setError(boolean error) {
		mError = error;
	}
}
