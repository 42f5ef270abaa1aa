/*
 * Shows the login-state notification and puts the service in the foreground on one intent action,
 * and leaves the foreground and stops on another. The notification id is made once per service
 * instance in onCreate, so repeated foreground starts replace the same notification. The text and
 * the activity opened by a tap both follow the login state at the moment the notification is
 * built.
 */
package com.vc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.vc.app.App;
import com.vc.data.enums.AppLoginState;
import com.vc.intent.CustomIntent;
import com.vc.interfaces.StatusBarResources;
import com.vc.model.ActivitySwitcher;
import com.vc.model.NotifyHelper;
import com.vc.videochat.R;

/**
 * Keeps the app-state notification (the login state) and runs in the foreground while it shows.
 */
public class AppNotificationService extends Service {
	private int mNotificationId;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationId = NotifyHelper.getInstance().generateNotificationId();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing beyond the return. START_NOT_STICKY asks
		// the system not to recreate the service after a kill.
		String action = intent == null ? null : intent.getAction();
		if (CustomIntent.ACTION_START_SERVICE_FOREGROUND.equals(action)) {
			NotifyHelper.NotifyEventHolder holder = createAppStateNotification();
			startForeground(holder.id, holder.notification);
		} else if (CustomIntent.ACTION_START_SERVICE_BACKGROUND.equals(action)) {
			stopForeground(true);
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	private NotifyHelper.NotifyEventHolder createAppStateNotification() {
		AppLoginState state = App.getManagers().getAppLogic().getConnectionChangesHandler().getLoginState();
		Intent intent = new Intent(this, App.getActivity(state == AppLoginState.LOGGED_IN
				? ActivitySwitcher.ActivityType.CONTACT_TABS : ActivitySwitcher.ActivityType.LOGIN));
		// The string array is indexed by the enum's ordinal, so it must list the login states in
		// the order AppLoginState declares them.
		String text = getResources().getStringArray(R.array.arr_login_states)[state.ordinal()];
		StatusBarResources resources = App.getGuiHelper().getStatusBarResources();
		return NotifyHelper.getInstance().createNotification(mNotificationId, intent, null,
				resources.getIconId(StatusBarResources.StatusBarResource.APP_STATE),
				resources.getBigIconId(StatusBarResources.StatusBarResource.APP_STATE), null,
				text, getString(R.string.app_name), text, false, false, false, 0, 0, null, null, null, 0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
