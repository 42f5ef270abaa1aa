/*
 * Compares the running SDK level with fixed platform levels. Each check is also true on every
 * later level.
 */
package com.vc.utils;

import android.os.Build;

/**
 * The platform level the device runs.
 */
public class OsVersionInfo {
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasLolliPop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean hasM() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
}
