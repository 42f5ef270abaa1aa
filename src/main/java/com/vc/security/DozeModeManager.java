/*
 * Reacts to the device entering idle mode by writing an error-level log line through the JNI
 * manager and then shutting the native layer down; returning from idle does nothing.
 */
package com.vc.security;

import com.vc.app.App;
import com.vc.data.enums.LogType;

public class DozeModeManager {
	private static DozeModeManager sInstance;
	
	private DozeModeManager() {}
	
	public static DozeModeManager getInstance() {
		if (null == sInstance) {
			sInstance = new DozeModeManager();
		}
		
		return sInstance;
	}
	
	public void processIdleState() {
		App.getManagers().getAppLogic().getJniManager().FileLog(LogType.ANDROID_LOG_ERROR, "NEW_LOGS", "Dose mode");
		App.getManagers().getAppLogic().getJniManager().Shutdown();
	}
	
	public void processReturnFromIdle() {
		
	}
}
