package com.vc.interfaces;

/**
 * The icons of the app's notifications: a small one for the status bar and a big one (a bitmap)
 * for the notification itself.
 */
public interface StatusBarResources {
	enum StatusBarResource {
		WARNING,
		IN_CONFERENCE,
		MSG,
		NEW_CONTACT_ADDED,
		APP_STATE
	}

	int getIconId(StatusBarResource resType);

	int getBigIconId(StatusBarResource resType);
}
