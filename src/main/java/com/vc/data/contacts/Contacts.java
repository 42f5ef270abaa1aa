package com.vc.data.contacts;

import com.vc.app.App;

import java.util.ArrayList;

/**
 * The user's contact list, as the engine holds it.
 */
public class Contacts {
	/**
	 * The engine's current list, asked for on each call; empty when it has none.
	 */
	public ArrayList<PeerDescription> getPeerList() {
		ArrayList<PeerDescription> peers = App.getManagers().getAppLogic().getJniManager()
				.UpdateContactList(new ArrayList<PeerDescription>());
		return peers == null ? new ArrayList<PeerDescription>() : peers;
	}
}
