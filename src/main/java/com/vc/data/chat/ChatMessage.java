package com.vc.data.chat;

/**
 * One chat message as the lists and notifications show it. The natural order is newest first.
 */
public class ChatMessage implements Comparable<ChatMessage> {
	public final String interlocutor;
	public final String chatId;
	public final String message;
	public final long date;
	public final int type;
	public final boolean isMultiRecipient;

	public ChatMessage(String interlocutor, String chatId, String message, long date, int type, boolean isMultiRecipient) {
		this.interlocutor = interlocutor;
		this.chatId = chatId;
		this.message = message;
		this.date = date;
		this.type = type;
		this.isMultiRecipient = isMultiRecipient;
	}

	@Override
	public int compareTo(ChatMessage another) {
		return Long.compare(another.date, date);
	}
}
