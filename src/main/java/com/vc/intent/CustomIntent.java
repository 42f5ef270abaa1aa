/*
 * Defines the string constants the app puts in its intents: five extra keys and five actions. Each
 * value starts with the package's own prefix, so it does not clash with names from other apps.
 */
package com.vc.intent;

/**
 * The app's own intent actions and extras.
 */
public class CustomIntent {
	/**
	 * Each key is the package, then "extra.", then the constant's name without its EXTRA_ prefix.
	 */
	public static final String EXTRA_SCHEME_SPECIFIC_PART = "com.vc.intent.extra.SCHEME_SPECIFIC_PART";
	public static final String EXTRA_WAIT_CALL_TIME = "com.vc.intent.extra.WAIT_CALL_TIME";
	public static final String EXTRA_PEER_ID = "com.vc.intent.extra.PEER_ID";
	public static final String EXTRA_CHAT_ID = "com.vc.intent.extra.CHAT_ID";
	public static final String EXTRA_NOTIFICATION = "com.vc.intent.extra.NOTIFICATION";

	/**
	 * Actions follow the same pattern, with "action." in place of "extra.".
	 */
	public static final String ACTION_OPEN_CONTACT_TAB = "com.vc.intent.action.OPEN_CONTACT_TAB";
	public static final String ACTION_CLEAR_CHAT_NOTIFICATION_ROW = "com.vc.intent.action.CLEAR_CHAT_NOTIFICATION_ROW";
	public static final String ACTION_CLEAR_NEW_CONTACT_NOTIFICATION_ROW = "com.vc.intent.action.CLEAR_NEW_CONTACT_NOTIFICATION_ROW";
	public static final String ACTION_START_SERVICE_FOREGROUND = "com.vc.intent.action.START_SERVICE_FOREGROUND";
	public static final String ACTION_START_SERVICE_BACKGROUND = "com.vc.intent.action.START_SERVICE_BACKGROUND";
}
