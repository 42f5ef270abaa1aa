package com.vc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.vc.data.NotificationsStorage;
import com.vc.intent.CustomIntent;

/**
 * Started when the user swipes a chat or new-contact notification away: the storage forgets it,
 * so the next update posts a new one.
 */
public class CleanerService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (CustomIntent.ACTION_CLEAR_CHAT_NOTIFICATION_ROW.equals(action)) {
			NotificationsStorage.getInstance().clearChatNotify();
		} else if (CustomIntent.ACTION_CLEAR_NEW_CONTACT_NOTIFICATION_ROW.equals(action)) {
			NotificationsStorage.getInstance().clearPeerAddedNotify();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
