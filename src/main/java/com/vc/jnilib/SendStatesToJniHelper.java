package com.vc.jnilib;

import com.vc.app.App;
import com.vc.interfaces.ICameraManager;
import com.vc.interfaces.IVideoManager;

/**
 * Sends the device's states to the engine.
 */
public class SendStatesToJniHelper {
	/**
	 * Sends the video capturer's states from the main thread.
	 */
	public void sendVideoCapturerStatesAsync() {
		App.getHandler().post(this::sendVideoCaptorStates);
	}

	/**
	 * The capturer's states: camera paused, front camera running, torch available, cameras count.
	 */
	public void sendVideoCaptorStates() {
		IVideoManager video = App.getManagers().getHardware().getVideo();
		ICameraManager camera = video.getCameraManager();
		App.getManagers().getAppLogic().getJniManager().SetVideoCapturerCapabilites(!video.isCameraEnabled(),
				camera.isFrontCameraRun(), camera.isSupportVideoFlash(), camera.getNumberOfCameras());
	}
}
