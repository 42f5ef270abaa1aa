package com.vc.data.contacts;

import android.text.TextUtils;

import com.vc.app.App;
import com.vc.data.enums.AutoLoginType;

/**
 * The logged-in user.
 */
public class MyProfile {
	private static final Contacts sContacts = new Contacts();
	private static final ConferenceInterlocutors sConferenceInterlocutors = new ConferenceInterlocutors();
	private static String sMyId;

	public static boolean isAuthorized() {
		return App.getManagers().getAppLogic().getConnectionChangesHandler().isLoggedInOnlineMode();
	}

	/**
	 * The id the user is logged in with, asked of the engine once it has one and kept until
	 * resetMyId.
	 */
	public static String getMyId() {
		if (TextUtils.isEmpty(sMyId)) {
			sMyId = App.getManagers().getAppLogic().getJniManager().GetLogin();
		}
		return sMyId;
	}

	public static void resetMyId() {
		sMyId = null;
	}

	/**
	 * Whether the engine can log in by itself, with the cookie of an earlier login.
	 */
	public static boolean isAutologinAvailable() {
		return App.getManagers().getAppLogic().getJniManager().GetAutoLoginType() != AutoLoginType.NONE;
	}

	public static Contacts getContacts() {
		return sContacts;
	}

	public static ConferenceInterlocutors getConferenceInterlocutors() {
		return sConferenceInterlocutors;
	}
}
