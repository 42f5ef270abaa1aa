package com.vc.hwlib.display;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.vc.app.App;

/**
 * The device's screen as the window manager reports it.
 */
public class DeviceScreenInfo {

	public static class DisplayInfo {
		public String displaySize;
		public String displayRealSize;
		public int densityDpi;
		public String displayFullInfo;
	}

	public static DisplayInfo getFullInfo() {
		Display display = getDisplay();
		Point size = new Point();
		Point realSize = new Point();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getSize(size);
		display.getRealSize(realSize);
		display.getMetrics(metrics);

		DisplayInfo info = new DisplayInfo();
		info.displaySize = size.x + "x" + size.y;
		info.displayRealSize = realSize.x + "x" + realSize.y;
		info.densityDpi = metrics.densityDpi;
		info.displayFullInfo = display.toString();
		return info;
	}

	private static Display getDisplay() {
		WindowManager wm = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}
}
