package com.vc.utils.txt;

import com.vc.app.App;
import com.vc.videochat.R;

/**
 * Texts that carry the application's name.
 */
public class AppName {
	/**
	 * The string resource with the application's name in its placeholder.
	 */
	public static String format(int resId) {
		return App.getAppContext().getString(resId, App.getAppContext().getString(R.string.app_name));
	}

	public static String formatVersion() {
		return App.getAppContext().getString(R.string.app_name) + " " + App.getVersionName();
	}
}
