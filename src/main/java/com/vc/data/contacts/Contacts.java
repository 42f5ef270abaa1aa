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

	/**
	 * The list as the engine holds it now, kept while the caller works through it.
	 */
	public Image getImageOfContacts() {
		return new Image(getPeerList());
	}

	/**
	 * The contact with this id (case ignored); its origin is null when the list does not hold it.
	 */
	public Peer getPeer(String peerId) {
		for (PeerDescription peer : getPeerList()) {
			if (peer.getId().equalsIgnoreCase(peerId)) {
				return new Peer(peer);
			}
		}
		return new Peer(null);
	}

	public static class Image {
		private final ArrayList<PeerDescription> mPeers;

		Image(ArrayList<PeerDescription> peers) {
			mPeers = peers;
		}

		public ArrayList<PeerDescription> getPeerList() {
			return mPeers;
		}
	}

	public static class Peer {
		private final PeerDescription mOriginPeer;

		Peer(PeerDescription originPeer) {
			mOriginPeer = originPeer;
		}

		public PeerDescription getOriginPeer() {
			return mOriginPeer;
		}
	}
}
