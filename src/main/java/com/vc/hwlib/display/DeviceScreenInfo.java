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

	/**
	 * The display's rotation from its natural orientation, in degrees.
	 */
	public enum ScreenRotation {
		ROTATION_0(0),
		ROTATION_90(90),
		ROTATION_180(180),
		ROTATION_270(270);

		private final int mDegrees;

		ScreenRotation(int degrees) {
			mDegrees = degrees;
		}

		public int toInt() {
			return mDegrees;
		}

		/**
		 * Surface.ROTATION_0 to ROTATION_270 are 0 to 3, this enum's order.
		 */
		public static ScreenRotation getCurrentScreenRotation() {
			return values()[getDisplay().getRotation()];
		}
	}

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

	/**
	 * Whether the screen's smallest width is under the given width in dp.
	 */
	public static boolean isSmallScreen(int widthDp) {
		return App.getAppContext().getResources().getConfiguration().smallestScreenWidthDp < widthDp;
	}

	/**
	 * The screen's full size in pixels.
	 */
	public static Point getRealSize() {
		Point size = new Point();
		getDisplay().getRealSize(size);
		return size;
	}

	private static Display getDisplay() {
		WindowManager wm = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}
}
