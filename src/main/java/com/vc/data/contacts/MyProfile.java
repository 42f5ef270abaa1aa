package com.vc.data.contacts;

import com.vc.app.App;

/**
 * The logged-in user.
 */
public class MyProfile {
	private static final Contacts sContacts = new Contacts();
	private static final ConferenceInterlocutors sConferenceInterlocutors = new ConferenceInterlocutors();

	public static boolean isAuthorized() {
		return App.getManagers().getAppLogic().getConnectionChangesHandler().isLoggedInOnlineMode();
	}

	/**
	 * The id the user is logged in with.
	 */
	public static String getMyId() {
		return App.getManagers().getAppLogic().getJniManager().GetLogin();
	}

	public static Contacts getContacts() {
		return sContacts;
	}

	public static ConferenceInterlocutors getConferenceInterlocutors() {
		return sConferenceInterlocutors;
	}
}
