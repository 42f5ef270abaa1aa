package com.vc.data.contacts;

import com.vc.app.App;

/**
 * The logged-in user.
 */
public class MyProfile {
	public static boolean isAuthorized() {
		return App.getManagers().getAppLogic().getConnectionChangesHandler().isLoggedInOnlineMode();
	}
}
