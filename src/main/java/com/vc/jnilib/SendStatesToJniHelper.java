package com.vc.jnilib;

import com.vc.app.App;
import com.vc.data.enums.AudioInDeviceType;
import com.vc.data.enums.AudioOutDevice;
import com.vc.interfaces.ICameraManager;
import com.vc.interfaces.IVideoManager;

/**
 * Hands the hardware states to the engine.
 */
public class SendStatesToJniHelper {
	/**
	 * The current devices, the counts of usable devices per direction, whether echo is cancelled
	 * and whether echo is possible while it is not.
	 */
	public static void sendAudioCapabilities(AudioInDeviceType inDevType, AudioOutDevice outDevType,
			int inDevCount, int outDevCount, boolean ecm_native, boolean echo_possible) {
		App.getManagers().getAppLogic().getJniManager().SetAudioCapabilites(inDevType.toInt(),
				outDevType.toInt(), inDevCount, outDevCount, ecm_native, echo_possible);
	}

	/**
	 * Sends the video capturer's states from the main thread.
	 */
	public void sendVideoCapturerStatesAsync() {
		App.getHandler().post(this::sendVideoCapturerStates);
	}

	/**
	 * The capturer's states: camera paused, front camera running, torch available, cameras count.
	 */
	public void sendVideoCapturerStates() {
		IVideoManager video = App.getManagers().getHardware().getVideo();
		ICameraManager camera = video.getCameraManager();
		App.getManagers().getAppLogic().getJniManager().SetVideoCapturerCapabilites(!video.isCameraEnabled(),
				camera.isFrontCameraRun(), camera.isSupportVideoFlash(), camera.getNumberOfCameras());
	}
}
