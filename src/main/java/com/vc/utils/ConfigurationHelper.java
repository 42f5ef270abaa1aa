/*
 * Tells whether the device runs in television UI mode. When the UiModeManager service is missing,
 * the answer is false.
 */
package com.vc.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public class ConfigurationHelper {
	public static boolean isAndroidTvMode(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager != null
				&& uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}
}
