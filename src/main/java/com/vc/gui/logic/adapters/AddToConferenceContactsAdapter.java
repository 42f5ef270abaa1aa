/*
 * Keeps the contacts that can be invited in mPeers, and their display names as the adapter's items
 * at matching positions, so getPeer(position) finds the contact behind a shown name. update
 * rebuilds both lists from MyProfile.
 */
package com.vc.gui.logic.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.vc.app.App;
import com.vc.data.contacts.MyProfile;
import com.vc.data.contacts.PeerDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts that can be invited into the conference, by display name.
 */
public class AddToConferenceContactsAdapter extends ArrayAdapter<String> {
	private final List<PeerDescription> mPeers = new ArrayList<>();

	public AddToConferenceContactsAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
		update();
	}

	/**
	 * The user's contacts that are neither in the conference nor the user.
	 */
	public static List<PeerDescription> getAvailableNotInConferenceList() {
		String myId = MyProfile.getMyId();
		List<PeerDescription> result = new ArrayList<>();
		for (PeerDescription peer : MyProfile.getContacts().getPeerList()) {
			// The user's own id is matched ignoring case, while conference membership is checked
			// through the interlocutors list with the id as given.
			if (!peer.getId().equalsIgnoreCase(myId)
					&& !MyProfile.getConferenceInterlocutors().contains(peer.getId())) {
				result.add(peer);
			}
		}
		return result;
	}

	public void update() {
		mPeers.clear();
		mPeers.addAll(getAvailableNotInConferenceList());
		clear();
		for (PeerDescription peer : mPeers) {
			add(App.getManagers().getAppLogic().getJniManager().GetDisplayName(peer.getId()));
		}
	}

	public PeerDescription getPeer(int position) {
		return mPeers.get(position);
	}
}
