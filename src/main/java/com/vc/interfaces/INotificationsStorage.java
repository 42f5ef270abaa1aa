/*
 * Declares the app's status bar notifications as an IManager. Most kinds have an update method and
 * a matching clear method. clearAll clears everything, and clearNotify clears one NotifyType. Chat
 * notifications can be blocked and unblocked per peer id, and isChatNotifyBlocked reports the
 * block. createNotify builds one notification of a type from a title, text, ticker text and peer
 * id.
 */
package com.vc.interfaces;

import com.vc.data.NotificationsStorage;
import com.vc.data.chat.ChatMessage;

import java.util.HashSet;
import java.util.List;

/**
 * The app's status bar notifications: chat, delivered messages, added contacts, came-back calls,
 * logout and the app state.
 */
public interface INotificationsStorage extends IManager {
	void clearAll();

	void updateAppStateNotify();

	void stopAppStateNotify();

	void updateAutologinFailedNotify();

	void updateChatNotify();

	/**
	 * The overload with newMessage tells the update whether a new message arrived. The overload
	 * without it leaves that open.
	 */
	void updateChatNotify(boolean newMessage);

	String getBigContentTitleForMultipleMessages(int msgsCount);

	void updateSentMessagesNotify(List<ChatMessage> messages);

	void clearSentMessagesNotify();

	void updateCallHistoryNotify();

	void clearChatNotify();

	void clearPeerAddedNotify();

	void clearAllCallHistoryNotify();

	void clearNotify(NotificationsStorage.NotifyType type);

	void clearAllCameBackNotify();

	void createNotify(NotificationsStorage.NotifyType type, String title, String text, String tickerText, String peerId);

	void updatePeerAddedNotify(HashSet<String> arrivedPeerSet);

	void blockChatNotify(String id);

	void unBlockChatNotify(String id);

	void unBlockAllChatNotify();

	boolean isChatNotifyBlocked(String peerId);
}
