package com.vc.hwlib.video;

import android.hardware.Camera;
import android.util.Log;

import com.vc.app.App;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Camera API 1 preview frames: each buffer the camera fills goes to the engine on this handler's
 * worker, with the frame's size, format and rotation, and then back to the camera to be filled
 * again.
 */
class CameraPreviewCallback implements Camera.PreviewCallback, Camera.ErrorCallback {
	private static final String TAG = CameraPreviewCallback.class.getSimpleName();
	private static final int BUFFERS_COUNT = 3;
	/**
	 * The preferences' value for a turn angle the user has not set.
	 */
	static final int NO_USER_ANGLE = 555;

	private final AtomicReference<CameraPreviewParameters> mPreviewParameters;
	private final AtomicInteger mDisplayOrientation;
	private final AtomicInteger mUserAngle = new AtomicInteger(NO_USER_ANGLE);
	private ThreadPoolExecutor mExecutor;

	CameraPreviewCallback(AtomicReference<CameraPreviewParameters> previewParameters, AtomicInteger displayOrientation) {
		mPreviewParameters = previewParameters;
		mDisplayOrientation = displayOrientation;
	}

	/**
	 * Starts the worker that hands the frames to the engine.
	 */
	synchronized void execute() {
		if (mExecutor == null) {
			mExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
	}

	/**
	 * Stops the worker; frames that come later go back to the camera unsent.
	 */
	synchronized void unregisterCallbacks() {
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	/**
	 * Drops the frames still waiting for the worker.
	 */
	synchronized void clearQueue() {
		if (mExecutor != null) {
			mExecutor.getQueue().clear();
		}
	}

	/**
	 * Gives the camera the buffers it fills, sized for the selected preview.
	 */
	void initCameraBuffer(Camera camera) {
		for (int i = 0; i < BUFFERS_COUNT; i++) {
			camera.addCallbackBuffer(mPreviewParameters.get().allocateCameraFrameBuffer());
		}
	}

	/**
	 * The user's turn angle replaces the display orientation as the frames' rotation.
	 */
	void onAngleHasBeenChangedByUser(int angle) {
		mUserAngle.set(angle);
	}

	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		final CameraPreviewParameters parameters = mPreviewParameters.get();
		final int rotation = mUserAngle.get() != NO_USER_ANGLE ? mUserAngle.get() : mDisplayOrientation.get();
		synchronized (this) {
			if (mExecutor != null) {
				mExecutor.execute(() -> {
					App.getManagers().getAppLogic().getJniManager().OnVideoRecordReady(data,
							parameters.cameraImageSize.width, parameters.cameraImageSize.height,
							parameters.cameraImageFormat, rotation,
							parameters.facingFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
					camera.addCallbackBuffer(data);
				});
				return;
			}
		}
		camera.addCallbackBuffer(data);
	}

	@Override
	public void onError(int error, Camera camera) {
		Log.e(TAG, "Camera error " + error);
	}
}
