package com.vc.interfaces;

import com.vc.jnilib.convention.JniMethodConvention;
import com.vc.model.CheckNetworkHelper;

/**
 * Hands out the program's managers, grouped by what they serve.
 */
public interface IManagersStorage {
	HardwareManagers getHardware();

	AppLogicManagers getAppLogic();

	DataManagers getData();

	interface HardwareManagers {
		IAudioManager getAudio();

		IVideoManager getVideo();

		IVibrationManager getVibrationManager();

		/**
		 * The engine's sender needs the capture hardware, its receiver the render hardware.
		 */
		void hardwareAcquireSender();

		void hardwareAcquireReceiver();

		void hardwareReleaseSender();

		void hardwareReleaseReceiver();
	}

	interface AppLogicManagers {
		JniMethodConvention getJniManager();

		IConferenceManager getConferenceManager();

		IConnectionChangesHandler getConnectionChangesHandler();

		CheckNetworkHelper getCheckNetworkHelper();

		ICodecHelper getCodecHelper();
	}

	interface DataManagers {
		IPreferenceHolder getPreferenceHolder();

		IChatHistoryDatabaseManager getChatDbManager();
	}
}
