package com.vc.gui.logic.actions;

import android.content.Context;

import com.vc.app.App;
import com.vc.interfaces.IConferenceManager;

/**
 * Actions the user takes on a contact.
 */
public class ContactActions {
	/**
	 * Adds the peer to the user's address book on the server.
	 */
	public static boolean addToAb(Context context, String peerId) {
		return App.getManagers().getAppLogic().getJniManager().AddToContactList(peerId);
	}

	/**
	 * Calls the peer, or joins the conference of that id, through the conference manager, which
	 * opens the call screen.
	 */
	public static boolean makeCall(Context context, String peerId, boolean isAudioCall, boolean isConference) {
		IConferenceManager conferenceManager = App.getManagers().getAppLogic().getConferenceManager();
		if (isConference) {
			return conferenceManager.joinConference(context, peerId);
		}
		return conferenceManager.call(context, peerId, "", isAudioCall);
	}
}
