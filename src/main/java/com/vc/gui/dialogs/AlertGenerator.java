/*
 * Shows short toasts through the application context, so callers need no activity at hand.
 */
package com.vc.gui.dialogs;

import android.widget.Toast;

import com.vc.app.App;

/**
 * Short messages to the user.
 */
public class AlertGenerator {
	public static void showToast(int resId) {
		showToast(App.getAppContext().getString(resId));
	}

	public static void showToast(String text) {
		Toast.makeText(App.getAppContext(), text, Toast.LENGTH_SHORT).show();
	}
}
