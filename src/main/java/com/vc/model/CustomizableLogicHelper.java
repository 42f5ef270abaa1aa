package com.vc.model;

import android.media.RingtoneManager;
import android.net.Uri;

/**
 * The choices a build of the app may make its own.
 */
public class CustomizableLogicHelper {
	private static class SingletonHolder {
		public static final CustomizableLogicHelper HOLDER_INSTANCE = new CustomizableLogicHelper();
	}

	public static CustomizableLogicHelper getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}

	/**
	 * The sound of chat notifications: the device's notification sound.
	 */
	public Uri getChatNotificationSound() {
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}
}
