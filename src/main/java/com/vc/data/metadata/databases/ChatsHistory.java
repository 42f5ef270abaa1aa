/*
 * Each string must match a column that ChatHistoryDatabaseOpenHelper.onCreate creates, so renaming
 * a column there needs the same change here. SENDER_ID is userid_from, RECIPIENT_ID is userid_to
 * and IS_READED is already_read.
 */
package com.vc.data.metadata.databases;

/**
 * Column names of the chat history database, qualified by their table for queries that join
 * chat_history and chat_pages.
 */
public final class ChatsHistory {
	public static final class Tables {
		public static final class ChatHistoryTable {
			public static final class FullColumnName {
				public static final String _ID = "chat_history._id";
				public static final String SENDER_ID = "chat_history.userid_from";
				public static final String RECIPIENT_ID = "chat_history.userid_to";
				public static final String IS_READED = "chat_history.already_read";
				public static final String IS_MULTI_RECIPIENT = "chat_history.multi_recipient";
				public static final String CHAT_ID = "chat_history.chat_id";
			}
		}

		public static final class ChatPageTable {
			public static final class FullColumnName {
				/**
				 * chat_id exists in both tables, so without the table prefix it would be ambiguous
				 * in a join.
				 */
				public static final String CHAT_ID = "chat_pages.chat_id";
				public static final String CHAT_TITLE = "chat_pages.chat_title";
			}
		}
	}
}
