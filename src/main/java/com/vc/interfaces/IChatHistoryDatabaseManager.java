/*
 * Declares the stored chat history as an IManager. Queries take a where clause with selectionArgs,
 * the convention of Android's database API. Android cursors hold resources until they are closed,
 * so whoever gets a Cursor from these methods must close it. Chat pages are kept per owner id. A
 * page is opened by interlocutor id, or by chat id and title, and pages are saved, closed, marked
 * read or deleted one at a time or all together. Notify and unread queries split single and
 * multi-recipient chats.
 */
package com.vc.interfaces;

import android.database.Cursor;

import com.vc.data.chat.ChatMessage;
import com.vc.data.chat.ChatPage;
import com.vc.data.enums.NotifyVisibilityType;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored chat history: messages, their read, sent and notification state, and the chat pages
 * each owner has open.
 */
public interface IChatHistoryDatabaseManager extends IManager {
	int getMsgsCount(String where, String[] selectionArgs);

	Cursor getMsgsIds(String where, String[] selectionArgs);

	/**
	 * The three getChatHistoryRow overloads differ in two ways. One adds an inverseSort flag to
	 * the where clause and row index. Another picks the row by its id instead.
	 */
	Cursor getChatHistoryRow(String[] columns, String where, String[] selectionArgs, int rowIndex);

	Cursor getChatHistoryRow(String[] columns, String where, String[] selectionArgs, int rowIndex, boolean inverseSort);

	Cursor getChatHistoryRow(String[] columns, long rowId);

	/**
	 * dateTime is a boxed Long, so callers can pass null. The flags record who sent the message,
	 * the open-chat state, the sent state and multiple recipients. chatId names the group chat.
	 */
	void addMsgToHistory(String from, String to, String msg, Long dateTime, boolean msgFromContact, boolean openChatStat, boolean isSent, boolean isMultiRecipient, String chatId);

	int setChatBuzzed(String interlocutorId, boolean isBuzzed);

	int markChatAsRead(String chatPageOwnerId, ChatPage chatPage);

	void deleteChat(String chatPageOwnerId, ChatPage chatPage);

	void deleteAllChats(String chatPageOwnerId);

	/**
	 * count limits the pages returned, and isMultiRecipient chooses between single and group
	 * chats.
	 */
	ArrayList<ChatPage> getOpenedChats(String chatPageOwnerId, int count, boolean isMultiRecipient);

	void saveOpenedChats(String chatPageOwnerId, List<ChatPage> pageList);

	List<ChatPage> closeEmptyChatPages(String chatPageOwnerId, List<ChatPage> pageList);

	void closeChat(String chatPageOwnerId, ChatPage chatPage);

	void closeAllChats(String chatPageOwnerId);

	void openChat(String chatPageOwnerId, String interlocutorId);

	void openChat(String chatPageOwnerId, String interlocutorId, String chatId, String chatTitle);

	ArrayList<ChatMessage> getNotifyMessages(String userId, NotifyVisibilityType notifyType);

	ArrayList<ChatMessage> getGroupNotifyMessages(String chatId, NotifyVisibilityType notifyType);

	int getUnreadPeerMsgsCount(String ownerId, String peer);

	ArrayList<String> getUnreadPeers(String ownerId, boolean isMultiRecipient);

	ArrayList<String> getBuzzPeers(String ownerId);

	ArrayList<ChatMessage> getNotSendMessages(String ownerId);

	void markMessagesAsSend(String ownerId);

	ArrayList<ChatMessage> getMessages(String chatPageOwnerId, List<String> singleRecipientChatPageList, List<String> multiRecipientChatPageList);

	void multipleAddMsgTest(int countmsgs, String myIdAsLogin, String talkativeContactIdAsLogin, String msg, long msgDate, boolean notify);
}
