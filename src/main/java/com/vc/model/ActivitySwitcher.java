package com.vc.model;

/**
 * The screens the app opens by kind; App.getActivity gives the activity for each.
 */
public class ActivitySwitcher {
	public enum ActivityType {
		CALL,
		CHAT,
		CONTACT_TABS,
		USER_PROFILE,
		LOGIN
	}
}
