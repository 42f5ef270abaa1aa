package com.vc.interfaces.observer;

/**
 * Actions chosen on a contact.
 */
public interface OnContactActionListener {
	void makeCall(String peerId);

	void showChat(String peerId, String chatId);

	void showProfile(String peerId);

	void showCallHistory(String peerId);
}
