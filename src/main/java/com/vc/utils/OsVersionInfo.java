package com.vc.utils;

import android.os.Build;

/**
 * The platform level the device runs.
 */
public class OsVersionInfo {
	public static boolean hasM() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
}
