package com.vc.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed package's version.
 */
public class PackageHelper {
	/**
	 * The version name, followed by the version code in brackets when withCode is set.
	 */
	public static String getVersionName(Context context, boolean withCode) {
		PackageInfo info = getPackageInfo(context);
		if (info == null) {
			return "";
		}
		return withCode ? info.versionName + " (" + info.versionCode + ")" : info.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
