/*
 * Declares the capture control for one camera API. It answers queries on the cameras, the flash
 * and the flashlight, and holds a flag for waiting on camera start. Each command method returns a
 * boolean. Moves to the background and back, and turn angles the user sets, are reported through
 * its on-methods.
 */
package com.vc.interfaces;

import android.view.TextureView;

import com.vc.hwlib.video.Camera1APIPreviewHolder;

/**
 * A camera API's capture manager.
 */
public interface ICameraManager {
	String getStringCamerasInfo();

	int getNumberOfCameras();

	int getCameraId();

	boolean isFrontCameraRun();

	boolean isExternalCameraUsed();

	boolean isSupportVideoFlash();

	boolean isFlashlightModeEnabled();

	boolean isNeedCameraDataRotation();

	boolean isIdle();

	/**
	 * IVideoManager declares a setWaitForCameraStart with the same shape.
	 */
	boolean isWaitForCameraStart();

	void setWaitForCameraStart(boolean wait);

	/**
	 * The selected preview's parameters (API 1: CameraPreviewParameters).
	 */
	Object getCameraPreviewParameters();

	int[] getCameraAntibandingParams();

	void initAvailableCameraParams();

	/**
	 * This form takes a Camera1APIPreviewHolder with any type argument. The overload below takes
	 * no holder at all.
	 */
	boolean commandPrepareCamera(Camera1APIPreviewHolder<?> holder);

	boolean commandPrepareCamera();

	boolean commandStopCamera();

	boolean commandSwitchCamera();

	boolean commandChangeDefaultCamera();

	boolean commandSetFlashlightMode(boolean flashlightOn);

	boolean commandUpdateDisplayOrientation();

	void updateCameraId();

	void changeVideoCaptureMode(int mode);

	void clearCameraSettings();

	void prepareTextureView(TextureView textureView);

	void onRunInBackground();

	void onBackForeground();

	void onBuiltInCameraTurnAngleHasBeenChangedByUser();

	void onExternalCameraTurnAngleHasBeenChangedByUser();
}
