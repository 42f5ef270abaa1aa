/*
 * Keeps a chat message log in the chat_history table and a per-owner list of chat pages in the
 * chat_pages table, reaching SQLite through the ChatHistoryDatabaseOpenHelper singleton fetched on
 * every call. A row is either one-to-one, with multi_recipient 0 and the peer found by a
 * case-insensitive match on sender or recipient, or group, with multi_recipient 1 and keyed by
 * chat_id; many methods branch on that flag. openChat, saveOpenedChats, closeChat and
 * closeEmptyChatPages write the page list, and getOpenedChats merges unread message groups from
 * chat_history with the opened pages. Methods that return a Cursor leave closing it to the caller;
 * the other querying methods close their cursors in finally blocks.
 */
package com.vc.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.vc.app.App;
import com.vc.data.chat.ChatMessage;
import com.vc.data.chat.ChatPage;
import com.vc.data.enums.NotifyVisibilityType;
import com.vc.data.metadata.databases.ChatsHistory;
import com.vc.interfaces.IChatHistoryDatabaseManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds no instance state: every field is a static constant and each method asks the helper for
 * the database anew, so separate instances behave the same.
 */
public class ChatHistoryDatabaseManager implements IChatHistoryDatabaseManager{

	private static final String TAG = ChatHistoryDatabaseManager.class.getSimpleName();
	private static final boolean PRINT_LOG = false;
	/**
	 * String forms of the boolean flags, passed as selection arguments to match columns that the
	 * inserts fill from Java booleans, which Android stores in SQLite as 1 or 0.
	 */
	private static final String ZERO = "0";
	private static final String ONE  = "1";
	/**
	 * Produces an SQLite LIMIT of the form offset,count with count fixed at 1: rowIndex 5 becomes
	 * "5,1", which skips five rows and returns the sixth.
	 */
	private static final String LIMIT_FORMAT = "%s,1";
	/**
	 * count() over _id counts matched rows whose _id is not null; a query using it without GROUP
	 * BY always gets exactly one result row, even when nothing matches.
	 */
	private static final String COUNT_COLUMN     = "count(_id)";
	private static final String SELECTION_ROW_ID = "_id = ?";
	private static final String[] COUNT_COLUMN_ARR = new String[] { COUNT_COLUMN };
	private static final String[] ID_COLUMN_ARR = new String[] { "_id" };
	/**
	 * With a single max() in the column list, SQLite fills the other bare columns of each group
	 * from the row holding the maximum, so the message read alongside it is the newest one of that
	 * group.
	 */
	private static final String CHAT_HISTORY_MESSAGE_MAX_DATE = "max(date_message)";
	private static final String CHAT_HISTORY_COUNT = "count(" + ChatsHistory.Tables.ChatHistoryTable.FullColumnName._ID + ")";

	/**
	 * The helper is looked up on every call with the application context; each public method that
	 * uses it checks for null and then returns 0, null, an empty list or nothing.
	 */
	private ChatHistoryDatabaseOpenHelper getChatDbHelper() {
		return ChatHistoryDatabaseOpenHelper.getInstance(App.getAppContext());
	}

	/**
	 * The lifecycle hooks have nothing to do: the manager holds no state between calls.
	 */
	@Override
	public void configureManager() {}

	@Override
	public void startManager() {}

	@Override
	public void stopManager() {}

	/**
	 * Counts chat_history rows matching a caller-built selection whose ? placeholders are filled
	 * from selectionArgs, for example "chat_id = ?" with one chat id. A missing helper gives 0;
	 * otherwise the single aggregate row supplies the count, and the cursor is closed before
	 * returning.
	 */
	@Override
	public int getMsgsCount(String where, String[] selectionArgs){
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return 0;
		}
		int msgCount = 0;
		Cursor cursor = null;    
		try {
			String table = "chat_history";
			String groupBy = null;
			String having = null; 
			String orderBy = null;
			SQLiteDatabase database = chatDbHelper.getReadableDatabase();
			cursor = database.query(
					table, //table name 
					COUNT_COLUMN_ARR, //columns
					where, //selection predicat  
					selectionArgs,  //selection args  can include in where clause as ?
					groupBy,
					having,
					orderBy,
					null); //limit
			if (cursor.moveToFirst()){
				msgCount = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
    	return msgCount;
    }
    
    /**
     * Returns a cursor of _id values for matching messages, oldest first by date_message. The
     * caller owns the cursor and must close it; null comes back only when the helper is missing.
     */
    @Override
    public Cursor getMsgsIds(String where, String[] selectionArgs){        
    	ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return null;
		}
    	String table = "chat_history";
    	String groupBy = null;
    	String having = null; 
    	String orderBy = "date_message ASC";
    	String limit = null;
    	SQLiteDatabase database = chatDbHelper.getReadableDatabase();
    	return database.query(table, ID_COLUMN_ARR, where,  selectionArgs, groupBy, having, orderBy,limit);
    }
    
    /**
     * Defaults to oldest-first order, so rowIndex counts from the earliest matching message.
     */
    @Override
    public Cursor getChatHistoryRow(String[] columns, String where, String[] selectionArgs, int rowIndex){    
    	return getChatHistoryRow(columns, where, selectionArgs, rowIndex, false);
    }
    
    /**
     * Fetches at most one message: rows matching the selection are sorted by date_message,
     * ascending by default or descending with inverseSort, and the LIMIT keeps the one at
     * zero-based rowIndex. For example rowIndex 0 with inverseSort yields the newest match, and an
     * index past the end yields an empty cursor. The caller closes the returned cursor.
     */
    @Override
    public Cursor getChatHistoryRow(String[] columns, String where, String[] selectionArgs, int rowIndex, boolean inverseSort){    	
    	ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return null;
		}
		String table = "chat_history";
    	String groupBy = null;
    	String having = null; 
    	String orderBy = (inverseSort ? "date_message DESC" : "date_message ASC");
    	String limit = String.format(LIMIT_FORMAT, rowIndex); //LIMIT offset,1 
    	SQLiteDatabase database = chatDbHelper.getReadableDatabase();
    	return database.query(table, columns, where,  selectionArgs, groupBy, having, orderBy,limit);
    }
    
    /**
     * Looks up a message by its _id with the requested columns; the id is passed as a bound string
     * argument rather than spliced into the SQL text. The caller closes the cursor.
     */
    @Override
    public Cursor getChatHistoryRow(String[] columns, long rowId){  
    	ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return null;
		}
		String table = "chat_history";
    	String[] selectionArgs = new String[]{String.valueOf(rowId)};
        String having = null;
    	String groupBy = null; 
    	String orderBy = "date_message ASC";
    	String limit = null;
    	SQLiteDatabase database = chatDbHelper.getReadableDatabase();
    	return database.query(table,columns, SELECTION_ROW_ID,  selectionArgs, groupBy, having, orderBy,limit);
    }
    
    /**
     * Appends one message row. The read flag and the notification type both follow openChatStat: a
     * message arriving in an open chat is stored as read with NONE, otherwise as unread with
     * APP_AND_STATUS_BAR. outgoing is the inverse of msgFromContact, which is how
     * getNotSendMessages later finds the owner's own messages by outgoing 1 and sent 0.
     */
    @Override
    public void addMsgToHistory(String from, String to, String msg, Long dateTime, boolean msgFromContact, boolean openChatStat, boolean isSent, boolean isMultiRecipient, String chatId){
    	ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return;
		}
    	
    	// A null chatId is stored as an empty string; getMultiRecipientMessages treats an empty
    	// chat_id as not a group.
    	if (chatId == null){
    		chatId = "";
		}
		int messageNotifyStatus = openChatStat == true ? NotifyVisibilityType.NONE.toInt() : NotifyVisibilityType.APP_AND_STATUS_BAR.toInt(); 
    	ContentValues contentValues = new ContentValues();
    	
    	// A null timestamp falls back to the current time in milliseconds, the same unit openChat
    	// and getOpenedChats use for dates.
    	if (dateTime == null){
			dateTime = System.currentTimeMillis();
		}
    	contentValues.put("userid_from", from);
    	contentValues.put("userid_to", to);
    	contentValues.put("message", msg);
    	contentValues.put("date_message", dateTime);
    	contentValues.put("already_read", openChatStat);
    	contentValues.put("notify_type", messageNotifyStatus);
    	contentValues.put("sent", isSent);
    	contentValues.put("outgoing", !msgFromContact);
    	contentValues.put("multi_recipient", isMultiRecipient);
    	contentValues.put("chat_id", chatId);
		// buzzed is set only when the text equals that literal exactly; a null msg throws
		// NullPointerException here, before anything is inserted.
		contentValues.put("buzzed", msg.equals(":!:"));
    	   	
    	chatDbHelper.getWritableDatabase().insert("chat_history", null, contentValues);
    }

	/**
	 * Sets or clears the buzzed flag on every one-to-one message exchanged with interlocutorId in
	 * either direction, matching case-insensitively, and returns the number of rows changed. The
	 * helper check comes first, so a missing helper returns 0 even for a null interlocutorId,
	 * which otherwise throws IllegalArgumentException.
	 */
	@Override
	public int setChatBuzzed(String interlocutorId, boolean isBuzzed) {
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return 0;
		}
		if (interlocutorId == null) {
			throw new IllegalArgumentException();
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put("buzzed", isBuzzed);
		StringBuilder where = new StringBuilder();
		where.append("multi_recipient")
                .append(" = ? AND (").append("userid_to COLLATE NOCASE").append(" = ? OR ")
                .append("userid_from COLLATE NOCASE").append(" = ?)");
		// The first argument restricts the update to one-to-one rows; the interlocutor id fills
		// both the recipient and the sender placeholders.
		String[] selectionArgs = {ZERO, interlocutorId, interlocutorId};
		return chatDbHelper.getWritableDatabase().update(
				"chat_history",
				contentValues, where.toString(), selectionArgs);
	}

	/**
	 * Marks a chat as read: matching rows get already_read true, buzzed false and notify type
	 * NONE, so they no longer match getUnreadPeers, getBuzzPeers or getUnreadPeerMsgsCount, which
	 * require already_read 0. A group page is matched by chat_id among group rows, a one-to-one
	 * page by the interlocutor as sender or recipient among one-to-one rows. Returns the updated
	 * row count.
	 */
	@Override
	public int markChatAsRead(String chatPageOwnerId, ChatPage chatPage) {

		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return 0;
		}
		if (chatPageOwnerId == null) {
			throw new IllegalArgumentException();
		}
		if (chatPage == null) {
			throw new IllegalArgumentException();
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("already_read", true);
		contentValues.put("buzzed", false);
		contentValues.put("notify_type", NotifyVisibilityType.NONE.toInt());
		StringBuilder where = new StringBuilder();
		String[] selectionArgs;
		if (chatPage.isMultiRecipient) {
			where.append("multi_recipient")
			.append(" = ? AND ").append("chat_id").append(" = ?");
			selectionArgs = new String[] {ONE, chatPage.chatId};
		} else {
			where.append("multi_recipient").append(" = ? AND (")
			.append("userid_to COLLATE NOCASE").append(" = ? OR ")
			.append("userid_from COLLATE NOCASE")
			.append(" = ?)");
			selectionArgs = new String[] {ZERO, chatPage.interlocutorId, chatPage.interlocutorId};
		}	
		return chatDbHelper.getWritableDatabase().update(
				"chat_history",
				contentValues,
				where.toString(),
				selectionArgs);
	}

	/**
	 * Deletes a conversation's messages. For a group page it removes rows of that chat_id that the
	 * owner sent or received; for a one-to-one page it removes messages from owner to interlocutor
	 * and from interlocutor to owner, matched case-insensitively. chat_pages is not touched, so an
	 * open page stays open.
	 */
	@Override
	public void deleteChat(String chatPageOwnerId, ChatPage chatPage) {
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return;
		}
		if (chatPageOwnerId == null) {
			throw new IllegalArgumentException();
		}
		if (chatPage == null) {
			throw new IllegalArgumentException();
		}
		
		String where;
		String[] selectionArgs;
		if (chatPage.isMultiRecipient) {
			where = new StringBuilder("chat_id")
			.append(" = ? AND (")
			.append("userid_to COLLATE NOCASE").append(" = ? OR ")
			.append("userid_from COLLATE NOCASE").append(" = ?)")
			.toString();
			
			// Arguments follow placeholder order: chat id, then the owner for userid_to, then the
			// owner for userid_from.
			selectionArgs =
				new String[] {
					chatPage.chatId,
					chatPageOwnerId,
					chatPageOwnerId
				};
		} else {
			where =
				new StringBuilder("(")
					.append("userid_from COLLATE NOCASE").append(" = ? AND ")
					.append("userid_to COLLATE NOCASE").append(" = ?) OR (")
					.append("userid_from COLLATE NOCASE").append(" = ? AND ")
					.append("userid_to COLLATE NOCASE").append(" = ?)")
					.toString();
			
			// Order mirrors the two bracketed pairs: owner to interlocutor, then interlocutor to
			// owner.
			selectionArgs =
				new String[] {
					chatPageOwnerId,
					chatPage.interlocutorId,
					chatPage.interlocutorId,
					chatPageOwnerId
				};
		}
		
		chatDbHelper.getWritableDatabase().delete("chat_history", where, selectionArgs);		
	}

	@Override
	public void deleteAllChats(String chatPageOwnerId) {
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return;
		}
		if (chatPageOwnerId == null) {
			throw new IllegalArgumentException();
		}

		String where =
			new StringBuilder("(")
				.append("userid_from COLLATE NOCASE").append(" = ? OR ")
				.append("userid_to COLLATE NOCASE").append(" = ?)")
				.toString();
			
		String[] selectionArgs =
			new String[] {
				chatPageOwnerId,
				chatPageOwnerId
			};
			
		chatDbHelper.getWritableDatabase().delete("chat_history", where, selectionArgs);		
	}

	/**
	 * Builds the page list in two passes. The first groups unread messages (IS_READED 0) of the
	 * requested kind whose RECIPIENT_ID is the owner, one page per sender or per chat id, each
	 * dated now and carrying its message count. The second reads opened pages from chat_pages,
	 * newest first, adds those not already present and remembers the stored dates of those that
	 * are. Last, a first-pass page takes a remembered date when it is later than its own;
	 * pageFormingIds tracks which keys already have a page.
	 */
	@Override
	public ArrayList<ChatPage> getOpenedChats(String chatPageOwnerId, int count, boolean isMultiRecipient) {
		long currentDate = System.currentTimeMillis();
		Set<String> pageFormingIds = new HashSet<String>();
		ArrayList<ChatPage> chatPageList = new ArrayList<ChatPage>() ;
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return chatPageList;
		}

		// The same flag string filters both the history query and the chat_pages query, so one
		// call never mixes group and one-to-one pages.
		String isChatMultiRecipientValueStr = isMultiRecipient ? ONE : ZERO;  
		String chatMsgHistorySelection =
				new StringBuilder(ChatsHistory.Tables.ChatHistoryTable.FullColumnName.IS_READED)
				.append(" = ? and ")
				.append(ChatsHistory.Tables.ChatHistoryTable.FullColumnName.IS_MULTI_RECIPIENT)
				.append(" = ? and ")
				.append(ChatsHistory.Tables.ChatHistoryTable.FullColumnName.RECIPIENT_ID)
				.append(" COLLATE NOCASE = ?")
				.toString();
		// Argument order follows the selection: read flag 0, the kind flag, then the owner.
		String[] chatMsgHistorySelectionArgs = new String[] {ZERO, isChatMultiRecipientValueStr, chatPageOwnerId};
		String[] chatMsgHistoryColumns;
		// Unread one-to-one messages collapse to one row per sender, compared ignoring case; group
		// messages collapse to one row per chat id.
		String chatsHistoryGroupBy = isMultiRecipient ? ChatsHistory.Tables.ChatHistoryTable.FullColumnName.CHAT_ID : ChatsHistory.Tables.ChatHistoryTable.FullColumnName.SENDER_ID + " COLLATE NOCASE";
		String tableName;
		
		if (isMultiRecipient) {
			chatMsgHistoryColumns = 
				new String[] {
					ChatsHistory.Tables.ChatHistoryTable.FullColumnName.SENDER_ID, 
					ChatsHistory.Tables.ChatHistoryTable.FullColumnName.CHAT_ID,
					CHAT_HISTORY_COUNT,
					ChatsHistory.Tables.ChatPageTable.FullColumnName.CHAT_TITLE};
			// A group needs a title, which only chat_pages holds, so the history table is
			// left-joined to it on the chat id; a message whose chat has no page row still
			// appears, with a null title that becomes "" below.
			tableName =
				new StringBuilder("chat_history")
					.append(" LEFT OUTER JOIN ")
					.append("chat_pages")
					.append(" ON ")
					.append(ChatsHistory.Tables.ChatHistoryTable.FullColumnName.CHAT_ID)
					.append(" = ")
					.append(ChatsHistory.Tables.ChatPageTable.FullColumnName.CHAT_ID)
					.toString();
		} else {
			chatMsgHistoryColumns = 
				new String[] {
					ChatsHistory.Tables.ChatHistoryTable.FullColumnName.SENDER_ID, 
					ChatsHistory.Tables.ChatHistoryTable.FullColumnName.CHAT_ID,
					CHAT_HISTORY_COUNT};
			
			tableName = "chat_history";
		}

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = chatDbHelper.getReadableDatabase();
	    	cursor =
	    		database.query(
	    				tableName, 
	    				chatMsgHistoryColumns, 
	    				chatMsgHistorySelection, 
	    				chatMsgHistorySelectionArgs, 
	    				chatsHistoryGroupBy, 
	    				null, 
	    				null, 
	    				null);
	
	    	// Column positions follow chatMsgHistoryColumns: 0 sender, 1 chat id, 2 count and, for
	    	// groups only, 3 title.
	    	if (cursor.moveToFirst()){
	        	do{
	        		String interlocutorId = cursor.getString(0);
	        		String chatId = cursor.getString(1);
	        		int msgCount = cursor.getInt(2);
	        		String chatTitle;
	        		if (isMultiRecipient) {
	        			chatTitle = cursor.getString(3);
	        		} else {
	        			chatTitle = null;
	        		}
	        		String pageFormingId;
	        		
	        		if (isMultiRecipient) {
	        			pageFormingId = chatId;
	        		} else {
	        			pageFormingId = interlocutorId;
	        		}

	        		// Pages from unread messages are stamped with the time read at the start of
	        		// the call, and the count column gives how many unread messages the group
	        		// holds.
	        		chatPageList.add(new ChatPage(interlocutorId, chatId, currentDate, isMultiRecipient, msgCount, (chatTitle == null) ? "" : chatTitle));
	        		pageFormingIds.add(pageFormingId);
	        	} while (cursor.moveToNext());
	    	}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}        	
    	
    	StringBuilder selection = new StringBuilder();
		selection
        	.append("page_opened")
        	.append(" = ? AND ")
        	.append("multi_recipient")
        	.append(" = ? AND ")
        	.append("page_owner_id COLLATE NOCASE")
        	.append(" = ?");    	    		
    	
    	String selectionArgs[] = new String[] {ONE, isChatMultiRecipientValueStr, chatPageOwnerId};
    	
    	String[] chatPageColumns = {
    			"page_interlocutor_id", 
    			"chat_id",
    			"page_date_last_showing",
    			"chat_title"
    	};
    	
    	ArrayList<Pair<String, Long>> updateDateList = new ArrayList<Pair<String, Long>>(); 
    	
    	// The opened-page query is capped at the room left after the first pass: count 10 with 3
    	// unread groups gives LIMIT 7. If the first pass already exceeds count, say 12 groups for
    	// count 10, the limit string is "-2", and SQLite treats a negative LIMIT as no limit.
    	// Pages skipped below as duplicates still use up this limit.
    	String limit = String.valueOf(count - chatPageList.size());
    	cursor = null;
    	try {
    		database = chatDbHelper.getReadableDatabase();
        	cursor = database.query("chat_pages", 
									chatPageColumns, 
									selection.toString(), 
									selectionArgs,
									null,
									null,
									"page_date_last_showing DESC",
									limit);
        	
        	// Rows arrive newest first, so when the limit leaves room for fewer pages than are
        	// opened, the least recently shown pages are the ones left out.
        	if (cursor.moveToFirst()){
        		do {
        			String interlocutorId = cursor.getString(0);
        			String chatId = cursor.getString(1);
        			long pageDate = cursor.getLong(2);
        			String pageFormingId;
        		
        			if (isMultiRecipient) {
        				pageFormingId = chatId;
        			} else {
        				pageFormingId = interlocutorId;
        			}

        			// A page already produced by an unread group is not added twice; its stored
        			// date goes to updateDateList for the final pass.
        			if (!pageFormingIds.contains(pageFormingId)) {
        				String chatTitle = cursor.getString(3);
        				chatPageList.add(new ChatPage(interlocutorId, chatId, pageDate, isMultiRecipient, chatTitle));
        				pageFormingIds.add(pageFormingId);
        			} else {
        				updateDateList.add(new Pair<String, Long>(pageFormingId, pageDate));
        			}
        		} while (cursor.moveToNext());
        	}
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    			cursor = null;
    		}
    	}
		// Each remembered date is applied to the first page whose key matches ignoring case, and
		// only if it is later. Example: openChat at time t stores t + 10000; a call at t + 2000
		// dates the unread page t + 2000, which is then raised to t + 10000.
		for (Pair<String, Long> storedPageDate: updateDateList) {
			for (ChatPage chatPage: chatPageList) {
				if ((isMultiRecipient ? chatPage.chatId : chatPage.interlocutorId).equalsIgnoreCase(storedPageDate.first)) {
					if (chatPage.getDate() < storedPageDate.second) {
						chatPage.setDate(storedPageDate.second);
					}
					break;
				}
			}
		}
    	return chatPageList;
	}

	/**
	 * Persists the given pages for the owner as opened. Existing rows of either kind get their
	 * page_date_last_showing from the page and page_opened set through two bulk UPDATE statements,
	 * and pages with no row for this owner are inserted. Nothing is written for an empty list, a
	 * missing helper or an empty owner.
	 */
	@Override
	public void saveOpenedChats(String chatPageOwnerId, List<ChatPage> pageList) {	
		if (pageList.size() == 0) {
			return;
		}
	
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return;
		}
	
		if (TextUtils.isEmpty(chatPageOwnerId)) {
			return;
		}
			    	
		final List<ChatPage> singleRecipientChatPageList = new ArrayList<ChatPage>();
		final List<ChatPage> multiRecipientChatPageList = new ArrayList<ChatPage>();
		
		// Every page is checked before anything is written: a group page without chatId or a
		// one-to-one page without interlocutorId throws IllegalArgumentException and leaves the
		// database untouched.
		for (ChatPage chatPage : pageList) {
			if (chatPage.isMultiRecipient) {
				if (TextUtils.isEmpty(chatPage.chatId)) {
					throw new IllegalArgumentException("chat page = " + chatPage);
				}
				multiRecipientChatPageList.add(chatPage);
			} else {
				if (TextUtils.isEmpty(chatPage.interlocutorId)) {
					throw new IllegalArgumentException("chat page = " + chatPage);
				}
				singleRecipientChatPageList.add(chatPage);
			}
		}

		SimpleSqlQuery updateSingleRecipientPagesQuery = getUpdateSingleRecipientSql(chatPageOwnerId, singleRecipientChatPageList);
		SimpleSqlQuery updateMultiRecipientPagesQuery = getUpdateMultiRecipientSql(chatPageOwnerId, multiRecipientChatPageList);
		
		Set<String> singleRecipientChatExist = new HashSet<String>();
		Set<String> multiRecipientChatExist = new HashSet<String>();
		// Existence is checked against all of the owner's pages, opened or closed, so a closed
		// page is reopened by the UPDATE rather than inserted a second time.
		getExistPageInfo(chatPageOwnerId, chatDbHelper, singleRecipientChatExist,multiRecipientChatExist);

		List<ContentValues> insertSqlList = new ArrayList<ContentValues>();
		
		for (int i = 0; i < pageList.size(); i++) {
			// A page is inserted only when its key, interlocutorId for one-to-one or chatId for
			// group, is absent from the set of its kind.
			if (((!pageList.get(i).isMultiRecipient) && (!singleRecipientChatExist.contains(pageList.get(i).interlocutorId))) ||
				(pageList.get(i).isMultiRecipient && (!multiRecipientChatExist.contains(pageList.get(i).chatId)))) {
				ContentValues cv  = new ContentValues();
				cv.put("page_owner_id", chatPageOwnerId);
				cv.put("page_interlocutor_id", pageList.get(i).interlocutorId);
				cv.put("chat_id", pageList.get(i).chatId);
				cv.put("multi_recipient", pageList.get(i).isMultiRecipient);
				cv.put("page_date_last_showing", pageList.get(i).getDate());
				cv.put("page_opened", true);
				insertSqlList.add(cv);
			}
		}
		
		// The class lock serialises callers of this method within the process, and the transaction
		// makes both updates and all inserts commit together; if any statement throws,
		// endTransaction runs without setTransactionSuccessful and every change is rolled back.
		synchronized (ChatHistoryDatabaseManager.class) {
			SQLiteDatabase db =  chatDbHelper.getWritableDatabase();
		    
	    	db.beginTransaction();
			
	    	try {
				if (updateSingleRecipientPagesQuery.isValid()) {
					db.execSQL(updateSingleRecipientPagesQuery.sql, updateSingleRecipientPagesQuery.bindArgs);
				}
				if (updateMultiRecipientPagesQuery.isValid()) {
					db.execSQL(updateMultiRecipientPagesQuery.sql, updateMultiRecipientPagesQuery.bindArgs);
				}
				
				for (ContentValues cv : insertSqlList) {
					// CONFLICT_IGNORE drops a row that breaks a constraint of chat_pages instead
					// of failing the whole transaction.
					db.insertWithOnConflict("chat_pages", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
				}
	    		db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Splits the given pages into those that still have messages with the owner and those that
	 * have none. Empty pages currently opened for this owner get page_opened false in one UPDATE,
	 * and the returned list holds the non-empty pages in input order. An empty owner returns an
	 * empty list without touching the database, and a page missing its key throws
	 * IllegalArgumentException from getNotEmptyChatSets.
	 */
	@Override
	public List<ChatPage> closeEmptyChatPages(String chatPageOwnerId, List<ChatPage> pageList) {
		List<ChatPage> notEmptyPageList = new ArrayList<ChatPage>();
		if (TextUtils.isEmpty(chatPageOwnerId)) {
			return notEmptyPageList;
		}
		
		final HashSet<String> notEmptyMultiRecipientChat = new HashSet<String>();
		final HashSet<String> notEmptySingleRecipientChat = new HashSet<String>();
	
		getNotEmptyChatSets(chatPageOwnerId, pageList, notEmptyMultiRecipientChat, notEmptySingleRecipientChat);		

		//build pageList for deactivation
		List<String> emptyMultiRecipientChat = new ArrayList<String>();
		List<String> emptySingleRecipientChat = new ArrayList<String>();
		// The helper is checked only after getNotEmptyChatSets, which does its own check; with no
		// helper the sets stay empty and this returns an empty list.
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return notEmptyPageList;
		}
	
		// A page counts as empty when its key is absent from the set built from chat_history:
		// chatId for groups, interlocutorId for one-to-one pages.
		for (ChatPage chatPage : pageList) {
			if (chatPage.isMultiRecipient) {
				 if (notEmptyMultiRecipientChat.contains(chatPage.chatId) == false) {
					 emptyMultiRecipientChat.add(chatPage.chatId);
				 } else {
					 notEmptyPageList.add(chatPage);
				 }
			} else {
				 if (notEmptySingleRecipientChat.contains(chatPage.interlocutorId) == false) {
					 emptySingleRecipientChat.add(chatPage.interlocutorId);
				 } else {
					 notEmptyPageList.add(chatPage);
				 }
			 }
		 }
		 
		 boolean needUpdate = false;
		 
		 ArrayList<String> selectionParams = new ArrayList<String>();
		 StringBuilder selectionSb = new StringBuilder()
	 		.append("page_opened")
            .append(" = ? AND ")
            .append("page_owner_id COLLATE NOCASE")
            .append(" = ?");
		 selectionParams.add(ONE);
		 selectionParams.add(chatPageOwnerId);
		 // After the page's opened flag and owner, the selection ends up in one of three shapes:
		 // "... AND (chat_id IN(?...))", "... AND page_interlocutor_id COLLATE NOCASE IN(?...)", or
		 // "... AND (chat_id IN(?...) OR page_interlocutor_id COLLATE NOCASE IN(?...))". The bracket
		 // opened in the group branch is closed here only when no single list follows; otherwise
		 // it is closed after that list.
		 if (emptyMultiRecipientChat.size() > 0) {
			 //update multi recipient where
			 String[] chatIdArr = emptyMultiRecipientChat.toArray(new String[emptyMultiRecipientChat.size()]);
			 selectionSb.append(" AND (")
	 			.append("chat_id")
	 			.append(" IN(?");
			 selectionParams.add(chatIdArr[0]);
			 for (int i = 1; i < chatIdArr.length; i++) {
				 selectionSb.append(", ?");
				 selectionParams.add(chatIdArr[i]);
			 }
			 selectionSb.append(")");
			 if (emptySingleRecipientChat.size() == 0) {
				 selectionSb.append(")");
			 }
			 needUpdate = true;
		 }

		 // Example: one empty group g1 and empty peers p1 and p2 give "page_opened = ? AND
		 // page_owner_id COLLATE NOCASE = ? AND (chat_id IN(?) OR page_interlocutor_id COLLATE
		 // NOCASE IN(?, ?))" with arguments 1, owner, g1, p1, p2; each appended placeholder adds
		 // its argument in the same step.
		 if (emptySingleRecipientChat.size() > 0) {
			 //update single recipient where
			 String[] chatInterlocutorIdArr = emptySingleRecipientChat.toArray(new String[emptySingleRecipientChat.size()]);
			 if (emptyMultiRecipientChat.size() > 0) {
				 selectionSb.append(" OR ");
			 } else {
				 selectionSb.append(" AND ");
			 }
			 selectionSb.append("page_interlocutor_id COLLATE NOCASE")
            	.append(" IN(?");
			 selectionParams.add(chatInterlocutorIdArr[0]);
			 for (int i = 1; i < chatInterlocutorIdArr.length; i++) {
					selectionSb.append(", ?");
					selectionParams.add(chatInterlocutorIdArr[i]);
			 }
			 selectionSb.append(")");
			 if (emptyMultiRecipientChat.size() > 0) {
				 selectionSb.append(")");
			 }
			 needUpdate = true;
		 }
		 
		 // needUpdate stays false when every page has messages, so no UPDATE runs and no IN list
		 // without entries is ever built.
		 if (needUpdate) {
			 String selection = selectionSb.toString();
			 String[] selectionArgs = selectionParams.toArray(new String[selectionParams.size()]);
			 ContentValues contentValues = new ContentValues();
			 contentValues.put("page_opened", false);
			 SQLiteDatabase chatDb = chatDbHelper.getWritableDatabase();
			 chatDb.update("chat_pages",
					 			contentValues,
					 			selection,
					 			selectionArgs);
		 }
		
		 return notEmptyPageList;
	}

	
	/**
	 * Fills the two sets from chat_history: chat ids of listed group chats that have any message,
	 * and ids of peers who exchanged any one-to-one message with the owner. One query covers both
	 * kinds by OR-ing a one-to-one clause with a group clause, and it groups by kind, chat id,
	 * recipient and sender so each distinct conversation yields one row. Nothing happens for an
	 * empty page list.
	 */
	private void getNotEmptyChatSets(String chatPageOwnerId, List<ChatPage> pageList, HashSet<String> notEmptyMultiRecipientChat, HashSet<String> notEmptySingleRecipientChat) {
		if (pageList.size() == 0) {
			return;
		}
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return;
		}

		final List<ChatPage> singleRecipientChatPageList = new ArrayList<ChatPage>();
		final List<ChatPage> multiRecipientChatPageList = new ArrayList<ChatPage>();
		
		for (ChatPage chatPage : pageList) {
			if (chatPage.isMultiRecipient) {
				if (TextUtils.isEmpty(chatPage.chatId)) {
					throw new IllegalArgumentException("chat page = " + chatPage);
				}
				multiRecipientChatPageList.add(chatPage);
			} else {
				if (TextUtils.isEmpty(chatPage.interlocutorId)) {
					throw new IllegalArgumentException("chat page = " + chatPage);
				}
				singleRecipientChatPageList.add(chatPage);
			}
		}
		
		String[] cols = new String[] {
				"chat_id",
				"userid_to",
				"userid_from",
				"multi_recipient",
				COUNT_COLUMN };
		StringBuilder selectionSb = new StringBuilder();
		ArrayList<String> selectionParams = new ArrayList<String>();
		// For peers p1 and p2 this appends "(multi_recipient = ? AND ((userid_from COLLATE NOCASE
		// IN (?, ?) AND userid_to COLLATE NOCASE = ?) OR (userid_from COLLATE NOCASE = ? AND
		// userid_to COLLATE NOCASE IN (?, ?))))" with arguments 0, p1, p2, owner, owner, p1, p2:
		// messages from a listed peer to the owner or from the owner to a listed peer.
		if (singleRecipientChatPageList.size() > 0) {
			selectionSb
				.append("(")
	    		.append("multi_recipient")
	    		.append(" = ? AND ((");
			selectionParams.add(ZERO);
	
			selectionSb
	    		.append("userid_from COLLATE NOCASE")
	    		.append(" IN (?");
			selectionParams.add(singleRecipientChatPageList.get(0).interlocutorId);
			for (int i = 1; i < singleRecipientChatPageList.size(); i++) {
				selectionSb.append(", ?");
				selectionParams.add(singleRecipientChatPageList.get(i).interlocutorId);
			}
			selectionSb
				.append(") AND ")
	    		.append("userid_to COLLATE NOCASE")
	    		.append(" = ?) OR (");
			selectionParams.add(chatPageOwnerId);
			
			selectionSb
				.append("userid_from COLLATE NOCASE")
				.append(" = ?");
			selectionParams.add(chatPageOwnerId);
			
			selectionSb
				.append(" AND ")
	    		.append("userid_to COLLATE NOCASE")
	    		.append(" IN (?");
			selectionParams.add(singleRecipientChatPageList.get(0).interlocutorId);
			for (int i = 1; i < singleRecipientChatPageList.size(); i++) {
				selectionSb.append(", ?");
				selectionParams.add(singleRecipientChatPageList.get(i).interlocutorId);
			}
			selectionSb.append("))))");
		}

		if (multiRecipientChatPageList.size() > 0) {
			// The group clause is OR-ed on only when a one-to-one clause precedes it; for chats g1
			// and g2 it reads "(multi_recipient = ? AND chat_id IN (?, ?))" with arguments 1, g1,
			// g2.
			if (selectionSb.length() > 0) {
				selectionSb.append(" OR ");
			}
			
			selectionSb
	    	.append("(")
	    	.append("multi_recipient")
	    	.append(" = ? AND ");
			selectionParams.add(ONE);
			
			selectionSb
	    		.append("chat_id")
	    		.append(" IN (?");
			selectionParams.add(multiRecipientChatPageList.get(0).chatId);
			for (int i = 1; i < multiRecipientChatPageList.size(); i++) {
				selectionSb.append(", ?");
				selectionParams.add(multiRecipientChatPageList.get(i).chatId);
			}
			selectionSb.append("))");
		}
		
		String selection;
		String[] selectionArgs;
		
		if (selectionParams.size() == 0) {
			selection = null;
			selectionArgs = null;
		} else {
			selection = selectionSb.toString();
			selectionArgs = selectionParams.toArray(new String[selectionParams.size()]);
		}
		
		String groupBy = new StringBuilder("multi_recipient")
			.append(',')
			.append("chat_id")
			.append(',')
			.append("userid_to COLLATE NOCASE")
			.append(',')
			.append("userid_from COLLATE NOCASE")
			.toString();

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = chatDbHelper.getReadableDatabase();
			cursor = database.query(
				"chat_history",
				cols,
				selection,
				selectionArgs,
				groupBy,
				null,
				null,
				null);
        
			// Each grouped row adds its chat id for a group conversation, or both its recipient
			// and its sender for a one-to-one one, so the owner's own id lands in the set as well.
			if (cursor.moveToFirst()) {
				do {
					boolean isMultiRecipientChat = (cursor.getInt(3)  == 1);
					if (isMultiRecipientChat) {
						String chatId = cursor.getString(0);
						notEmptyMultiRecipientChat.add(chatId);
					} else {
						String recipientId = cursor.getString(1);
						String senderId = cursor.getString(2);
						notEmptySingleRecipientChat.add(recipientId);
						notEmptySingleRecipientChat.add(senderId);
					}
				} while(cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		// Every one-to-one row also contributed the owner's id; dropping it leaves the set holding
		// peer ids.
		notEmptySingleRecipientChat.remove(chatPageOwnerId);
	}
	
	//collects ids of the chat pages already stored for the owner
	private void getExistPageInfo(String chatPageOwnerId, ChatHistoryDatabaseOpenHelper chatDbHelper, Set<String> singleRecipientChatExist, Set<String> multiRecipientChatExist) {
		// Fills the sets from every row the owner has, opened or not, choosing by the stored
		// multi_recipient flag: chatId goes to the group set and interlocutorId to the one-to-one
		// set. The ordering has no effect on the sets.
		String selection = "page_owner_id COLLATE NOCASE = ?";
		String[] selectionArgs = new String[] {chatPageOwnerId};
		
		String[] chatPageColumns = new String[] {
			"page_interlocutor_id",
			"chat_id", 			
			"multi_recipient"};
		String orderBy = "page_date_last_showing desc";
		Cursor cursor = null;
		try {
			SQLiteDatabase chatDb = chatDbHelper.getReadableDatabase();
			cursor = chatDb.query(
				"chat_pages",
				chatPageColumns,
				selection,
				selectionArgs, 
				null,
				null,
				orderBy,
				null);
			if (cursor.moveToFirst()) {					
				do {
					String interlocutorId = cursor.getString(0);
					String chatId = cursor.getString(1);
					boolean isMultiRecipient = cursor.getInt(2) == 1;
					if (isMultiRecipient) {
						multiRecipientChatExist.add(chatId);
					} else {
						singleRecipientChatExist.add(interlocutorId);						
					}
				} while(cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}	    	
	}
	
	/**
	 * Builds one UPDATE for the owner's group pages that are in the list: page_date_last_showing
	 * comes from the page whose chat_id matches in a CASE, and page_opened from a CASE that yields
	 * 1 for each listed chat id. Returns SimpleSqlQuery.INVALID, which saveOpenedChats checks with
	 * isValid and skips, for an empty owner or a null or empty list.
	 */
	private SimpleSqlQuery getUpdateMultiRecipientSql(String chatPageOwnerId, List<ChatPage> multiRecipientChatPageList) {
		if (TextUtils.isEmpty(chatPageOwnerId) || multiRecipientChatPageList == null || multiRecipientChatPageList.size() == 0) {
			return SimpleSqlQuery.INVALID;
		}
		
		ArrayList<String> updateMultiRecipientParams = new ArrayList<String>();
		StringBuilder sb = new StringBuilder()
		.append("UPDATE ")
		.append("chat_pages")
		.append(" SET ")
		.append("page_date_last_showing")
		.append(" = CASE ")
		.append("chat_id")
		.append(" ");
		
		// With duplicate chat ids the CASE takes the first WHEN that matches, so the earlier
		// page's date wins.
		for (ChatPage chatPage: multiRecipientChatPageList) { 
			sb.append("WHEN ? THEN ? ");
        	updateMultiRecipientParams.add(chatPage.chatId);
        	updateMultiRecipientParams.add(String.valueOf(chatPage.getDate()));
		}
		sb.append("END, ")
		.append("page_opened")
        .append(" = CASE WHEN ")
        .append("chat_id")
        .append(" IN (?");
		updateMultiRecipientParams.add(multiRecipientChatPageList.get(0).chatId);
	
		for (int i = 1; i < multiRecipientChatPageList.size(); i++) {
			sb.append(", ?");
			updateMultiRecipientParams.add(multiRecipientChatPageList.get(i).chatId);
		}
	
		sb.append(") THEN ? ELSE ? END WHERE ")
		.append("page_owner_id COLLATE NOCASE")
		.append(" = ? AND ")
		.append("multi_recipient")
	 	.append(" = ? AND ");

		// These four values must stay in this order, matching the THEN ?, ELSE ?, owner and
		// multi_recipient placeholders before the final IN list. For pages A dated 100 and B dated
		// 200 the full argument list is A, 100, B, 200, A, B, 1, 0, owner, 1, A, B: twelve values,
		// four per page plus four.
		updateMultiRecipientParams.add(ONE);
		updateMultiRecipientParams.add(ZERO);
		updateMultiRecipientParams.add(chatPageOwnerId);
		updateMultiRecipientParams.add(ONE);

		sb.append("chat_id")
		.append(" IN (?");
		updateMultiRecipientParams.add(multiRecipientChatPageList.get(0).chatId);

		for (int i = 1; i < multiRecipientChatPageList.size(); i++) {
			sb.append(", ?");
			updateMultiRecipientParams.add(multiRecipientChatPageList.get(i).chatId);
		}

		sb.append(")");
		
		String updateMultiRecipientSql = sb.toString();
		Object[] updateMultiRecipientParamsArray = updateMultiRecipientParams.toArray();
		
		return new SimpleSqlQuery(updateMultiRecipientSql, updateMultiRecipientParamsArray);
	}

	/**
	 * Counterpart of the group builder for one-to-one pages: the CASE, the page_opened test and
	 * the final IN list all compare page_interlocutor_id ignoring case, and the multi_recipient
	 * argument is "0" instead of "1".
	 */
	private SimpleSqlQuery getUpdateSingleRecipientSql(String chatPageOwnerId, List<ChatPage> singleRecipientChatPageList) {
		if (TextUtils.isEmpty(chatPageOwnerId) || singleRecipientChatPageList == null || singleRecipientChatPageList.size() == 0) {
			return SimpleSqlQuery.INVALID;
		}
		
		ArrayList<String> updateSingleRecipientParams = new ArrayList<String>();
		StringBuilder sb = new StringBuilder()
			.append("UPDATE ")
			.append("chat_pages")
			.append(" SET ")
			.append("page_date_last_showing")
			.append(" = CASE ")
			.append("page_interlocutor_id COLLATE NOCASE")
			.append(" ");
		
		for (ChatPage chatPage: singleRecipientChatPageList) { 
			sb.append("WHEN ? THEN ? ");
        	updateSingleRecipientParams.add(chatPage.interlocutorId);
        	updateSingleRecipientParams.add(String.valueOf(chatPage.getDate()));		
		}
		sb.append("END, ")
			.append("page_opened")
			.append(" = CASE WHEN ")
			.append("page_interlocutor_id COLLATE NOCASE")
			.append(" IN (?");
		updateSingleRecipientParams.add(singleRecipientChatPageList.get(0).interlocutorId);
	
		for (int i = 1; i < singleRecipientChatPageList.size(); i++) {
			sb.append(", ?");
			updateSingleRecipientParams.add(singleRecipientChatPageList.get(i).interlocutorId);
		}
	
		sb.append(") THEN ? ELSE ? END WHERE ")
		.append("page_owner_id COLLATE NOCASE")
		.append(" = ? AND ")
		.append("multi_recipient")
	 	.append(" = ? AND ");

		// Same placeholder order as the group builder: THEN value, ELSE value, owner, then the
		// one-to-one flag.
		updateSingleRecipientParams.add(ONE);
		updateSingleRecipientParams.add(ZERO);
		updateSingleRecipientParams.add(chatPageOwnerId);
		updateSingleRecipientParams.add(ZERO);

		sb.append("page_interlocutor_id COLLATE NOCASE")
			.append(" IN (?");
		updateSingleRecipientParams.add(singleRecipientChatPageList.get(0).interlocutorId);

		for (int i = 1; i < singleRecipientChatPageList.size(); i++) {
			sb.append(", ?");
			updateSingleRecipientParams.add(singleRecipientChatPageList.get(i).interlocutorId);
		}

		sb.append(")");
		
		String updateSingleRecipientSql = sb.toString();
		Object[] updateSingleRecipientParamsArray = updateSingleRecipientParams.toArray();
		
		return new SimpleSqlQuery(updateSingleRecipientSql, updateSingleRecipientParamsArray);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}


	/**
	 * Clears page_opened on the owner's page for this chat, matched by chat_id for a group or by
	 * page_interlocutor_id ignoring case for one-to-one. Messages and the page row itself remain,
	 * so a later openChat updates this row instead of inserting one.
	 */
	@Override
	public void closeChat(String chatPageOwnerId, ChatPage chatPage) {
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return;
		}
		if (chatPageOwnerId == null) {
			throw new IllegalArgumentException();
		}
		if (chatPage == null) {
			throw new IllegalArgumentException();
		}
		
		String chatPageConditionColumn = chatPage.isMultiRecipient ? "chat_id" : "page_interlocutor_id COLLATE NOCASE";
		
		String pageFormingIdVal = chatPage.isMultiRecipient ? chatPage.chatId : chatPage.interlocutorId; 
		String whereClause =
			new StringBuilder("page_owner_id")
				.append(" COLLATE NOCASE = ? AND ")
				.append(chatPageConditionColumn)
				.append(" = ?")
				.toString();
		String[] whereArgs = new String[] {chatPageOwnerId, pageFormingIdVal};
		
		ContentValues cv = new ContentValues();
		cv.put("page_opened", false);
		
		SQLiteDatabase chatDb = chatDbHelper.getWritableDatabase();
		chatDb.update("chat_pages", cv, whereClause, whereArgs);
	}


	/**
	 * Clears page_opened on every opened page of the owner, group and one-to-one alike, without
	 * touching messages.
	 */
	@Override
	public void closeAllChats(String chatPageOwnerId) {
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return;
		}
		String whereClause =
	 		new StringBuilder("page_opened")
            		.append(" = ? AND ")
            		.append("page_owner_id")
            		.append(" COLLATE NOCASE = ?")
            		.toString();
		String[] whereArgs = new String[] {ONE, chatPageOwnerId};
			    		
		SQLiteDatabase chatDb = chatDbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("page_opened", false);
		chatDb.update("chat_pages", cv, whereClause, whereArgs);
	}


	/**
	 * Opens a one-to-one page: the empty chatId makes the four-argument version treat the page as
	 * one-to-one, and the empty title is not stored.
	 */
	@Override
	public void openChat(String chatPageOwnerId, String interlocutorId) {
		openChat(chatPageOwnerId, interlocutorId, "", "");
	}
	
	/**
	 * Opens or reopens a page for the owner. A non-empty chatId makes it a group page keyed by
	 * chatId with interlocutorId blanked; otherwise it is a one-to-one page keyed by
	 * interlocutorId. Null ids throw IllegalArgumentException, two empty ids throw
	 * IllegalStateException, and an empty owner returns quietly. A count query then decides
	 * between updating the existing row and inserting a new one.
	 */
	@Override
	public void openChat(String chatPageOwnerId, String interlocutorId, String chatId, String chatTitle) {
		if (TextUtils.isEmpty(chatPageOwnerId)) {
			return;
		}
		
		if (interlocutorId == null || chatId == null) {
			throw new IllegalArgumentException();
		}
		if (TextUtils.isEmpty(interlocutorId) && TextUtils.isEmpty(chatId)) {
			throw new IllegalStateException();
		}
		final boolean isMultiRecipient = !TextUtils.isEmpty(chatId);
		
		if (isMultiRecipient) {
			interlocutorId = "";
		}
		
		String pageFormingIdVal = isMultiRecipient ? chatId : interlocutorId;
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return;
		}
		
		// The key rule matches closeChat: chat_id compared exactly for groups,
		// page_interlocutor_id ignoring case for one-to-one pages.
		StringBuilder sb = 
			new StringBuilder("page_owner_id")
				.append(" COLLATE NOCASE = ? AND ")
				.append(isMultiRecipient ? "chat_id" : "page_interlocutor_id")
				.append(isMultiRecipient ? "" : " COLLATE NOCASE")
				.append(" = ?");
		
		String selection = sb.toString();
		String[] selectionArgs =
			new String[] {
				chatPageOwnerId,
				pageFormingIdVal
			};
    	
    	Cursor cursor = null;
		int pageCount = 0;
	    try {
	    	SQLiteDatabase database = chatDbHelper.getReadableDatabase();
	    	cursor =
	    		database.query(
	    				"chat_pages",
	    				COUNT_COLUMN_ARR,
	    				selection, //selection predicat
			    		selectionArgs, //selection args  can include in where clause as ?
			    		null,
			    		null,
			    		null,
			    		null);   
	    	if (cursor.moveToFirst()) {
	    		pageCount = cursor.getInt(0);   
	    	}
	    } finally {
	        if (cursor != null) {
	        	cursor.close();
	        	cursor = null;
	        }
		}
		
	    // The page date is set ten seconds past now. A page opened at t stores t + 10000, later
	    // than any date taken from the clock before that moment, and getOpenedChats lets this
	    // stored date replace the current-time date of an unread page for the same chat.
	    long currentDate = System.currentTimeMillis() + 10000;
	    
	    // An existing row, opened or closed, is reopened and re-dated; the title is left as it is
	    // on this path.
	    if (pageCount > 0) {
	    	String chatConditionColumn = isMultiRecipient ? "chat_id" : "page_interlocutor_id COLLATE NOCASE";
    		String whereClause = 
    			new StringBuilder("page_owner_id")
    				.append(" COLLATE NOCASE = ? AND ")
    				.append(chatConditionColumn)
    				.append(" = ?")
    				.toString();
    		String[] whereArgs = new String[] {chatPageOwnerId, pageFormingIdVal};			
			ContentValues cvUpdate  = new ContentValues();
			cvUpdate.put("page_opened", true);
			cvUpdate.put("page_date_last_showing", currentDate);
			SQLiteDatabase chatDb = chatDbHelper.getWritableDatabase();
			chatDb.update("chat_pages", cvUpdate, whereClause, whereArgs);    						
	    } else {
	    	//insert chat page
	    	ContentValues cv = new ContentValues();			   	
	    	cv.put("page_owner_id", chatPageOwnerId);
	    	// For a group both puts write chatId to chat_id; for one-to-one the first writes
	    	// page_interlocutor_id and the second stores the empty chatId, so chat_id holds ""
	    	// rather than null.
	    	cv.put((isMultiRecipient ? "chat_id" : "page_interlocutor_id"), pageFormingIdVal);
	    	cv.put("chat_id", chatId);
	    	// The title is stored only for a group page with a non-empty title; getOpenedChats
	    	// reads it back through the join on chat_pages.
	    	if (isMultiRecipient && !TextUtils.isEmpty(chatTitle)) {
	    		cv.put("chat_title", chatTitle);
	    	}
	    	cv.put("multi_recipient", isMultiRecipient);
			cv.put("page_date_last_showing", currentDate);
			cv.put("page_opened", true);

			SQLiteDatabase chatDb = chatDbHelper.getWritableDatabase();
			// Count and insert are separate statements, and CONFLICT_IGNORE drops the new row
			// instead of throwing if it breaks a constraint of chat_pages.
			chatDb.insertWithOnConflict("chat_pages", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	    }
	}
	
	/**
	 * Lists one-to-one messages addressed to userId, ignoring case, whose notify_type equals the
	 * given type, each turned into a ChatMessage with the sender first and false as the last
	 * argument. No ORDER BY is given, so the row order is not guaranteed; an empty userId returns
	 * an empty list.
	 */
	@Override
	public ArrayList<ChatMessage> getNotifyMessages(String userId, NotifyVisibilityType notifyType){
		ArrayList<ChatMessage> msgs = new ArrayList<>();
		if (TextUtils.isEmpty(userId)) {
			return msgs;
		}
		
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return msgs;
		}
		
    	Cursor cursor = null;
    	String where = "multi_recipient = ? AND notify_type = ? AND userid_to COLLATE NOCASE = ?";
    	String[] selectionArgs = new String[] {ZERO, String.valueOf(notifyType.toInt()), userId};
    	String[] columns = new String[] {"userid_from", "chat_id", "message", "date_message"};
    	try {
    		SQLiteDatabase database = chatDbHelper.getReadableDatabase();        	
        	cursor = database.query(
        			"chat_history",
        			columns,
        			where,
        			selectionArgs,
        			null,
        			null,
        			null,
        			null);
    	       
        	if (cursor.moveToFirst()) {
        		do {
        			String userIdFrom = cursor.getString(0);
		        	String chatId = cursor.getString(1);
		        	String message = cursor.getString(2);
		        	long date = cursor.getLong(3);		        			        		
		        	msgs.add(new ChatMessage(userIdFrom, chatId, message, date, 1, false));
		        } while(cursor.moveToNext());
        	}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
 		}	    
	    return msgs;
	}

	/**
	 * Group counterpart: matches group messages of one chat_id with the given notify_type, without
	 * filtering by recipient, and passes true as the last ChatMessage argument. An empty chatId
	 * returns an empty list.
	 */
	@Override
	public ArrayList<ChatMessage> getGroupNotifyMessages(String chatId, NotifyVisibilityType notifyType){
		ArrayList<ChatMessage> msgs = new ArrayList<>();
		if (TextUtils.isEmpty(chatId)) {
			return msgs;
		}
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return msgs;
		}
		
    	Cursor cursor = null;
    	String where = "multi_recipient = ? AND notify_type = ? AND chat_id = ?";
    	String[] selectionArgs = new String[] {ONE, String.valueOf(notifyType.toInt()), chatId};
    	String[] columns = new String[] {"userid_from", "chat_id", "message", "date_message"};
    	try {
    		SQLiteDatabase database = chatDbHelper.getReadableDatabase();        	
        	cursor = database.query(
        			"chat_history",
        			columns,
        			where,
        			selectionArgs,
        			null,
        			null,
        			null,
        			null);
    	       
        	if (cursor.moveToFirst()) {
        		do {
        			String userIdFrom = cursor.getString(0);
		        	String messageChatId = cursor.getString(1);
		        	String message = cursor.getString(2);
		        	long date = cursor.getLong(3);		        	        		
		        	msgs.add(new ChatMessage(userIdFrom, messageChatId, message, date, 1, true));
		        } while (cursor.moveToNext());
        	}
		 } finally {
			 if (cursor != null) {
				cursor.close();
				cursor = null;
			 }
		 }
	    return msgs;
	}
	
    /**
     * Counts unread one-to-one messages that peer sent to ownerId, both compared ignoring case.
     * Because of the GROUP BY, no matching message yields no row rather than a row holding 0, and
     * count then stays 0; empty or null ids return 0 without a query.
     */
    @Override
    public int getUnreadPeerMsgsCount(String ownerId, String peer){
        if (ownerId == null || ownerId.length() == 0 || peer == null || peer.length() == 0){
            return 0;
        }
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return 0;
		}
        String table = "chat_history";
        String[] columns = COUNT_COLUMN_ARR;
        String selection = "already_read = ? and multi_recipient = ? and userid_to COLLATE NOCASE = ? and userid_from COLLATE NOCASE = ?";
        String[] selectionArgs = new String[]{ZERO, ZERO, ownerId, peer};
        String groupBy = "userid_from COLLATE NOCASE";
        String having = null;
        String orderBy = null;
        String limit = null;
        
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = chatDbHelper.getReadableDatabase();
            cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,limit);
        
            if (cursor.moveToFirst()) {
            	count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
            	cursor.close();
            	cursor = null;
            }
		}	    
        return count;
    }

    /**
     * Lists senders of unread one-to-one messages addressed to the owner, one group per sender
     * ignoring case. The flag does not change the query, which always filters on multi_recipient
     * 0; it only decides repetition: with 3 unread from A and 1 from B the result is A, A, A, B
     * when false and A, B when true.
     */
    @Override
    public ArrayList<String> getUnreadPeers(String ownerId, boolean isMultiRecipient) {
        ArrayList<String> peers = new ArrayList<String>();
        if (ownerId == null || ownerId.length() == 0) {
			return peers;
		}
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return peers;
		}
		String table = "chat_history";
		String[] columns = new String[] {"userid_from", "message", CHAT_HISTORY_MESSAGE_MAX_DATE, COUNT_COLUMN};
        String selection = "already_read = ? and multi_recipient = ? and userid_to COLLATE NOCASE = ?";
        String[] selectionArgs = new String[]{ZERO, ZERO, ownerId};
        String groupBy = "userid_from COLLATE NOCASE";
        String having = null;
        String orderBy = null;
        String limit = null;
        
        Cursor cursor = null;
        try {
            SQLiteDatabase database = chatDbHelper.getReadableDatabase();
            cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,limit);
        	if (cursor.moveToFirst()) {
            	do{
            		String peer = cursor.getString(0);
            		if (isMultiRecipient) {
            			peers.add(peer);
            		} else {
            			int count = cursor.getInt(3);//count messages for this peer
            			for (int i = 0; i < count; i++) {
            				peers.add(peer);
            			}
            		}
            	}while(cursor.moveToNext());
            }
		} finally {
            if (cursor != null) {
            	cursor.close();
            	cursor = null;
            }
		 }	    
        
        return peers;
    }
    
	/**
	 * Returns each sender, once, who has at least one unread one-to-one message with the buzzed
	 * flag set for the owner; an empty owner returns an empty list.
	 */
	@Override
	public ArrayList<String> getBuzzPeers(String ownerId) {
		ArrayList<String> peers = new ArrayList<String>();
		if (ownerId == null || ownerId.length() == 0) {
			return peers;
		}
		ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return peers;
		}
		
		String table = "chat_history";
        String[] columns = new String[] {"userid_from"};
        String selection = "already_read = ? and multi_recipient = ? and userid_to COLLATE NOCASE = ? and buzzed = ?";
        String[] selectionArgs = new String[]{ZERO, ZERO, ownerId, ONE};
        String groupBy = "userid_from COLLATE NOCASE";
        String having = null;
        String orderBy = "date_message ASC";
        String limit = null;
        
        Cursor cursor = null;
        try {
            SQLiteDatabase database = chatDbHelper.getReadableDatabase();
            cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,limit);
        	if (cursor.moveToFirst()) {
            	do{
            		String peer = cursor.getString(0);
            		peers.add(peer);
            	}while(cursor.moveToNext());
            }
		} finally {
            if (cursor != null) {
            	cursor.close();
            	cursor = null;
            }
		 }	    
        
        return peers;
    }
    
    /**
     * Collects one-to-one messages the owner wrote that are still marked unsent (outgoing 1, sent
     * 0), building each ChatMessage from recipient, chat id, text and date in that argument order.
     */
    @Override
    public ArrayList<ChatMessage> getNotSendMessages(String ownerId) {
        ArrayList<ChatMessage> msgs = new ArrayList<ChatMessage>();
        if (ownerId == null || ownerId.length() == 0){
        	return msgs;
        }
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return msgs;
		}
		String table = "chat_history";
		String[] columns = new String[] {"userid_to", "chat_id", "date_message", "message", "already_read"};
		String selection = "sent = ? and outgoing = ? and multi_recipient = ? and userid_from COLLATE NOCASE = ?";
        String[] selectionArgs = new String[]{ZERO, ONE, ZERO, ownerId};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = chatDbHelper.getReadableDatabase();
            cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,limit);
        	if (cursor.moveToFirst()) {
            	do {
            		ChatMessage msg = new ChatMessage(cursor.getString(0), cursor.getString(1), cursor.getString(3), cursor.getLong(2), 1, false);
            		msgs.add(msg);
            	} while(cursor.moveToNext());
            }
		} finally {
            if (cursor != null) {
            	cursor.close();
            	cursor = null;
            }
		 }	    
        
        return msgs;
    }

    /**
     * Sets sent true on every message whose sender is ownerId ignoring case, without filtering on
     * outgoing or multi_recipient, so all of them drop out of getNotSendMessages.
     */
    @Override
    public void markMessagesAsSend(String ownerId) {
    	ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return;
		}
		String table = "chat_history";
		String where = "userid_from COLLATE NOCASE = ?";
		String[] whereParams = new String[]{ownerId};
		ContentValues values = new ContentValues();
		values.put("sent", true);
		
		SQLiteDatabase database = chatDbHelper.getWritableDatabase();            
        database.update(table, values, where, whereParams);
    }
	
	/**
	 * A null list counts as empty.
	 */
	private boolean isListEmpty(List<?> list) {
		return ((list == null) || (list.size() == 0));
	}
    
    /**
     * Returns the latest message per listed peer, in either direction. One grouped query finds the
     * newest incoming message from each peer to the owner and another the newest outgoing one from
     * the owner to each peer; both reuse whereArgs because their placeholders come in the same
     * order: flag, owner, then the peer list.
     */
    private ArrayList<ChatMessage> getSingleRecipientMessages(String chatPageOwnerId, List<String> singleRecipientChatPageList) {
    	ArrayList<ChatMessage> msgsIncoming = new ArrayList<ChatMessage>(); 
        if (isListEmpty(singleRecipientChatPageList)) {
        	return msgsIncoming;
        }
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (chatDbHelper == null) {
        	return msgsIncoming;
        }                
    
        // For peers a, b and c the suffix is " IN (?, ?, ?)" and whereArgs is 0, owner, a, b, c:
        // the loop writes every id but the last with a trailing comma, and the last one closes the
        // list.
        StringBuilder sb = new StringBuilder();
        String[] whereArgs = new String[2 + singleRecipientChatPageList.size()];
        whereArgs[0] = ZERO;
        whereArgs[1] = chatPageOwnerId;
        sb.append(" IN (");
        
        int lastListItemIndex = singleRecipientChatPageList.size() - 1;
		for (int i = 0; i < lastListItemIndex; i++) {
			sb.append("?, ");
			whereArgs[i + 2] = singleRecipientChatPageList.get(i);
		}
    	sb.append("?)");
    	whereArgs[lastListItemIndex + 2] = singleRecipientChatPageList.get(lastListItemIndex);
    	String whereSuffix = sb.toString();

    	String incomingWhere = "multi_recipient = ? AND userid_to COLLATE NOCASE = ? AND userid_from COLLATE NOCASE" + whereSuffix;
    	String outgoingWhere = "multi_recipient = ? AND userid_from COLLATE NOCASE = ? AND userid_to COLLATE NOCASE" + whereSuffix;

    	// The max() column makes SQLite take message and chat_id from each peer's newest row in
    	// that direction.
    	String[] incomingColumns = new String[] {"userid_from COLLATE NOCASE", "chat_id", "message", CHAT_HISTORY_MESSAGE_MAX_DATE};
        String[] outgoingColumns = new String[] {"userid_to", "chat_id", "message", CHAT_HISTORY_MESSAGE_MAX_DATE};
        
        Cursor cursor = null;
        try {
            SQLiteDatabase database = chatDbHelper.getReadableDatabase();
            cursor = database.query(
	            	"chat_history", 
	            	incomingColumns, 
	            	incomingWhere, 
	            	whereArgs, 
	            	"userid_from COLLATE NOCASE", 
	            	null,
	            	null,
	            	null);
        	if (cursor.moveToFirst()) {
            	do {
            		String userId = cursor.getString(0);
            		String chatId = cursor.getString(1);
            	    String msg = cursor.getString(2);
            	    long date = cursor.getLong(3);            		
            		msgsIncoming.add(new ChatMessage(userId, chatId, msg, date, 0, false));
	            } while(cursor.moveToNext());
            } 
		 } finally {
	        if (cursor != null) {
	        	cursor.close();
	        	cursor = null;
	        }
		 }

        ArrayList<ChatMessage> msgsOutgoing = new ArrayList<ChatMessage>();
        cursor = null;
        try {
            SQLiteDatabase database = chatDbHelper.getReadableDatabase();
            cursor = database.query(
            	"chat_history", 
            	outgoingColumns, 
            	outgoingWhere, 
            	whereArgs, 
            	"userid_to COLLATE NOCASE", 
            	null, 
            	null, 
            	null);
        	if (cursor.moveToFirst()) {
            	do {
            		String userId = cursor.getString(0);
            		String chatId = cursor.getString(1);
            	    String msg = cursor.getString(2);
            	    long date = cursor.getLong(3);            		
            		msgsOutgoing.add(new ChatMessage(userId, chatId, msg, date, 0, false));
	            }  while (cursor.moveToNext());
            } 
		 } finally {
		     if (cursor != null) {
		    	cursor.close();
		    	cursor = null;
		     }
		 }	    
        
        ArrayList<ChatMessage> msgsAll = new ArrayList<ChatMessage>();
        msgsAll.addAll(msgsIncoming);
        
        
		// Merges the two lists into one entry per peer: an outgoing message replaces the incoming
		// entry whose interlocutor field matches ignoring case only if it is newer, and is
		// appended when no entry matches. Example: with an incoming entry dated 100 and an
		// outgoing one dated 150 for the same interlocutor, only the outgoing one remains.
		for (ChatMessage msgOutgoing: msgsOutgoing) {
			boolean needAdd = true; 
			for (int i = 0; i < msgsAll.size(); i++) {
				if (msgsAll.get(i).interlocutor.equalsIgnoreCase(msgOutgoing.interlocutor)) {
					needAdd = false;
					if (msgsAll.get(i).date < msgOutgoing.date) {
						msgsAll.set(i, msgOutgoing);
					}
					break;
				}
			}
			if (needAdd) {
				msgsAll.add(msgOutgoing);
			}
		}
        
        return msgsAll;
    }
    
    /**
     * Returns the newest message of each listed group chat in which the owner is sender or
     * recipient, one row per chat_id, with the other columns taken from that newest row through
     * max(date_message).
     */
    private ArrayList<ChatMessage> getMultiRecipientMessages(String chatPageOwnerId, List<String> multiRecipientChatPageList) {
    	ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();
        if (isListEmpty(multiRecipientChatPageList)) {
        	return msgList;
        }
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (chatDbHelper == null) {
        	return msgList;
        }                
    
        // For chats g1 and g2 the selection is "(userid_to COLLATE NOCASE = ? OR userid_from
        // COLLATE NOCASE = ?) AND chat_id IN (?, ?)" with arguments owner, owner, g1, g2.
        StringBuilder sb = new StringBuilder();
        sb.append("(").append("userid_to COLLATE NOCASE").append(" = ? OR ").append("userid_from COLLATE NOCASE").append(" = ?) AND ").append("chat_id").append(" IN (");
        String[] whereArgs = new String[2 + multiRecipientChatPageList.size()];        
        whereArgs[0] = chatPageOwnerId;
        whereArgs[1] = chatPageOwnerId;
        int lastListItemIndex = multiRecipientChatPageList.size() - 1;
		for (int i = 0; i < lastListItemIndex; i++) {
			sb.append("?, ");
			whereArgs[i + 2] = multiRecipientChatPageList.get(i);
		}
    	sb.append("?)");
    	whereArgs[lastListItemIndex + 2] = multiRecipientChatPageList.get(lastListItemIndex);

    	String where = sb.toString();

    	String[] columns = new String[] {
    			"userid_to", 
    			"userid_from", 
    			"chat_id", 
    			"outgoing", 
    			"message", 
    			CHAT_HISTORY_MESSAGE_MAX_DATE};
        String groupBy = "chat_id";
        String having = null;
        String orderBy = null;
        String limit = null;
        
        Cursor cursor = null;
        try {
        	SQLiteDatabase database = chatDbHelper.getReadableDatabase();
        	cursor = database.query(
	            	"chat_history", 
	            	columns, 
	            	where, 
	            	whereArgs, 
	            	groupBy, 
	            	having, 
	            	orderBy,
	            	limit);
        	if (cursor.moveToFirst()){
            	do {
            		String userIdTo = cursor.getString(0);
            		String userIdFrom = cursor.getString(1);
            		String chatId = cursor.getString(2);
            		boolean isOutgoing = (cursor.getInt(3) != 0);
            	    String msg = cursor.getString(4);
            	    long date = cursor.getLong(5);            		
            		// The ChatMessage is attributed to the recipient when the newest row is
            		// outgoing and to the sender otherwise; its group flag is true only for a
            		// non-empty chat_id, so rows stored with chatId "" by addMsgToHistory count as
            		// non-group.
            		String userId = isOutgoing ? userIdTo : userIdFrom; 
            		ChatMessage chatMessage = new ChatMessage(userId, chatId, msg, date, 0, !TextUtils.isEmpty(chatId));
            		msgList.add(chatMessage);
	            } while(cursor.moveToNext());
            } 
		 } finally {
	        if (cursor != null) {
	        	cursor.close();
	        	cursor = null;
	        }
		 }	    
        
        return msgList;
    }
    
    
    /**
     * Concatenates the per-peer one-to-one results with the per-chat group results, one-to-one
     * first; either list may be null or empty and then contributes nothing.
     */
    @Override
    public ArrayList<ChatMessage> getMessages(String chatPageOwnerId, List<String> singleRecipientChatPageList, List<String> multiRecipientChatPageList) {
    	
    	ArrayList<ChatMessage> messageList = getSingleRecipientMessages(chatPageOwnerId, singleRecipientChatPageList);
    	ArrayList<ChatMessage> multiRecipientMessages = getMultiRecipientMessages(chatPageOwnerId, multiRecipientChatPageList);
    	messageList.addAll(multiRecipientMessages);
    	return messageList;
    }
    
    /**
     * Inserts countmsgs identical outgoing, already-sent messages from myIdAsLogin to the contact
     * inside one transaction, so all rows commit together or, if an insert throws, none do.
     * Nothing is written unless both ids are non-empty.
     */
    @Override
    public void multipleAddMsgTest(int countmsgs, String myIdAsLogin, String talkativeContactIdAsLogin, String msg, long msgDate, boolean notify){
    	ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
		if (chatDbHelper == null) {
			return;
		}    	
    	
    	if ((myIdAsLogin != null) && (myIdAsLogin.length() > 0)
    		&& (talkativeContactIdAsLogin != null) && (talkativeContactIdAsLogin.length() > 0)){
    		
    		// The date is read once before the loop, so every copy shares the same date_message;
    		// with notify set the rows are unread with APP_AND_STATUS_BAR, otherwise read with
    		// NONE.
    		long dateMsg = System.currentTimeMillis();
    		int notifyType = (notify == false) ? NotifyVisibilityType.NONE.toInt() : NotifyVisibilityType.APP_AND_STATUS_BAR.toInt();
    		
    		ContentValues cv = new ContentValues();
    		cv.put("userid_from", myIdAsLogin);
    		cv.put("userid_to", talkativeContactIdAsLogin);
    		cv.put("message", msg);
    		cv.put("date_message", dateMsg);
    		cv.put("already_read", !notify);
    		cv.put("notify_type", notifyType);
    		cv.put("sent", true);
    		cv.put("outgoing", true);
    		
    		SQLiteDatabase chatDb = chatDbHelper.getWritableDatabase();

    		chatDb.beginTransaction();
    		
			try {
				for (int i = 0; i < countmsgs; i++) {
					chatDb.insert("chat_history", null, cv);
					if (i%1000 == 0) {}
				}
	
				chatDb.setTransactionSuccessful();
			} finally {
				chatDb.endTransaction();
			}
    	}
    }
}
