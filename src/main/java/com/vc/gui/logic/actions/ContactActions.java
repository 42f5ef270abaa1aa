package com.vc.gui.logic.actions;

import android.content.Context;

import com.vc.app.App;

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
}
