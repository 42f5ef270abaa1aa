package com.vc.utils.file;

import android.content.Context;

import com.vc.app.App;

import java.io.File;

/**
 * The app's directories on the device.
 */
public class AppFilesHelper {
	private static final String LOGS_DIR = "logs";

	public static File getAppDir() {
		return App.getAppContext().getFilesDir().getParentFile();
	}

	public static String getAppFilesDirPath() {
		return App.getAppContext().getFilesDir().getAbsolutePath();
	}

	public static String getLogsDirPath() {
		File dir = new File(App.getAppContext().getFilesDir(), LOGS_DIR);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * The engine's directory on external storage, or the files directory when there is none.
	 */
	public static String getJniExternalStorageDirPath() {
		Context context = App.getAppContext();
		File dir = context.getExternalFilesDir(null);
		return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
	}
}
