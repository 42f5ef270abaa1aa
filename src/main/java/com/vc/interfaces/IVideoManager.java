package com.vc.interfaces;

/**
 * The call's video capture.
 */
public interface IVideoManager extends IManager {
	ICameraManager getCameraManager();

	/**
	 * The camera API in use, 1 or 2; with update set, it is chosen again.
	 */
	int getCameraApiVersion(boolean update);

	boolean isCameraEnabled();

	/**
	 * Turns the call's camera on or off; with notify set, the engine and the screens are told.
	 */
	void setCameraState(boolean enabled, boolean notify);

	void setWaitForCameraStart(boolean wait);

	/**
	 * Sends the camera's state to the engine.
	 */
	void updateCameraStateInfo();

	/**
	 * Applies the capture mode the engine asks for.
	 */
	void changeVideoCaptureMode(int mode);

	/**
	 * Brings back the capture mode used before the engine's last change.
	 */
	void resetPreviousVideoCaptureMode();
}
