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

	/**
	 * The string resource with the application's name in its first placeholder and the text in
	 * its second.
	 */
	public static String format(int resId, String text) {
		return App.getAppContext().getString(resId, App.getAppContext().getString(R.string.app_name), text);
	}

	public static String formatVersion() {
		return App.getAppContext().getString(R.string.app_name) + " " + App.getVersionName();
	}
}
