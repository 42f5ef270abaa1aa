package com.vc.data.contacts;

import com.vc.app.App;

import java.util.ArrayList;

/**
 * The current conference's participants, as the engine last listed them.
 */
public class ConferenceInterlocutors {
	private ArrayList<PeerConference> mPeers = new ArrayList<>();

	/**
	 * Takes the engine's list again; the list stays empty when the engine gives none.
	 */
	public void update() {
		ArrayList<PeerConference> peers = new ArrayList<>();
		App.getManagers().getAppLogic().getJniManager().UpdateConferencePeerList(peers);
		mPeers = peers;
	}

	public ArrayList<PeerConference> getPeerList() {
		return new ArrayList<>(mPeers);
	}

	public boolean contains(String peerId) {
		for (PeerConference peer : mPeers) {
			if (peer.getPeerId().equalsIgnoreCase(peerId)) {
				return true;
			}
		}
		return false;
	}
}
