package com.vc.model;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts other apps for the user.
 */
public class IntentStarter {
	/**
	 * Lets the user pick an app to send the text with.
	 */
	public static void sendText(Activity activity, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
