/*
 * Declares a callback that receives a conference participant together with one of six actions
 * chosen for them.
 */
package com.vc.interfaces.observer;

import com.vc.data.contacts.PeerConference;

/**
 * Actions chosen on a conference participant.
 */
public interface OnConferenceUiEventListener {
	enum ConferencePeerAction {
		CHAT,
		ADD_TO_AB,
		INVITE_TO_PODIUM,
		REMOVE_FROM_PODIUM,
		KICK,
		BAN
	}

	void onConferencePeerAction(PeerConference peer, ConferencePeerAction action);
}
