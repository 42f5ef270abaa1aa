package com.vc.jnilib;

import com.vc.app.App;
import com.vc.data.enums.AudioInDeviceType;
import com.vc.data.enums.AudioOutDevice;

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
}
