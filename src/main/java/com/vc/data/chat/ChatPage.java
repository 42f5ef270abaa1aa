package com.vc.data.chat;

/**
 * A chat an owner has open: a peer (interlocutorId) or a group chat (chatId), with the date it
 * was last shown, its unread message count and, for a group, its title.
 */
public class ChatPage {
	public final String interlocutorId;
	public final String chatId;
	public final boolean isMultiRecipient;
	public final int msgCount;
	public final String chatTitle;
	private long mDate;

	public ChatPage(String interlocutorId, String chatId, long date, boolean isMultiRecipient, int msgCount, String chatTitle) {
		this.interlocutorId = interlocutorId;
		this.chatId = chatId;
		this.isMultiRecipient = isMultiRecipient;
		this.msgCount = msgCount;
		this.chatTitle = chatTitle;
		mDate = date;
	}

	public ChatPage(String interlocutorId, String chatId, long date, boolean isMultiRecipient, String chatTitle) {
		this(interlocutorId, chatId, date, isMultiRecipient, 0, chatTitle);
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		mDate = date;
	}
}
