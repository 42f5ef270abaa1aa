package com.vc.utils.file;

import android.content.Context;

import com.vc.app.App;

import java.io.File;
import java.util.UUID;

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

	/**
	 * A new file name in the cache directory for a picture the camera takes.
	 */
	public static File getUniqueTempImageFile() {
		return new File(App.getAppContext().getCacheDir(), UUID.randomUUID() + ".jpg");
	}
}
