/*
 * Creates the two chat tables in onCreate and hands out one shared helper for each application
 * context. getInstance is synchronized and keeps only the application context, so the helper never
 * holds on to an activity. The column names written here must match the strings in ChatsHistory,
 * which queries use.
 */
package com.vc.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the chat history database: chat_history holds the messages, chat_pages the chats each
 * owner has open.
 */
public class ChatHistoryDatabaseOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = ChatHistoryDatabaseOpenHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "chat_history.db";
	private static final int DATABASE_VERSION = 1;

	private static ChatHistoryDatabaseOpenHelper sInstance;

	private final Context mContext;

	private ChatHistoryDatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * The one helper of the running application; a new application (as each test's) gets its own.
	 */
	public static synchronized ChatHistoryDatabaseOpenHelper getInstance(Context context) {
		// Contexts are compared by reference, so callers from any activity of the same process get
		// the same helper.
		Context appContext = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != appContext) {
			sInstance = new ChatHistoryDatabaseOpenHelper(appContext);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Booleans are INTEGER columns that default to 0, and dates are stored as INTEGER values.
		db.execSQL("CREATE TABLE chat_history ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "userid_from TEXT, "
				+ "userid_to TEXT, "
				+ "message TEXT, "
				+ "date_message INTEGER, "
				+ "already_read INTEGER DEFAULT 0, "
				+ "notify_type INTEGER DEFAULT 0, "
				+ "sent INTEGER DEFAULT 0, "
				+ "outgoing INTEGER DEFAULT 0, "
				+ "multi_recipient INTEGER DEFAULT 0, "
				+ "chat_id TEXT DEFAULT '', "
				+ "buzzed INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE chat_pages ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "page_owner_id TEXT, "
				+ "page_interlocutor_id TEXT, "
				+ "chat_id TEXT DEFAULT '', "
				+ "chat_title TEXT, "
				+ "multi_recipient INTEGER DEFAULT 0, "
				+ "page_date_last_showing INTEGER, "
				+ "page_opened INTEGER DEFAULT 0)");
	}

	/**
	 * Empty while DATABASE_VERSION is 1; if the version is raised with no steps added here,
	 * existing tables keep their old columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
