/*
 * Builds notifications with NotificationCompat and posts or cancels them by id through the system
 * NotificationManager. Ids come from a counter starting at 1 unless a caller passes its own, and
 * the three shorter createNotification overloads fill in a fresh id or a null sound uri before
 * calling the full one. The channel follows from the sound and vibrate flags and is created on
 * first use on Android O and later. createNotification only builds the notification; it appears
 * once the holder is passed to notify, and a later notify with the same id replaces it.
 */
package com.vc.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.vc.app.App;
import com.vc.videochat.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds and posts the app's notifications.
 */
public class NotifyHelper {
	private static final String CHANNEL_ALERTS = "alerts";
	private static final String CHANNEL_QUIET = "quiet";

	/**
	 * Starts at 0, so the first id is 1; incrementAndGet keeps ids distinct across threads, but
	 * ids that callers choose are not checked against it.
	 */
	private final AtomicInteger mLastId = new AtomicInteger();

	private static class SingletonHolder {
		public static final NotifyHelper HOLDER_INSTANCE = new NotifyHelper();
	}

	public static NotifyHelper getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}

	/**
	 * A posted notification: its id, the notification and what its owner keeps with it.
	 */
	public static class NotifyEventHolder {
		public final int id;
		public final Notification notification;
		/**
		 * Set and read only by the holder's owner.
		 */
		private Object mTag;

		NotifyEventHolder(int id, Notification notification) {
			this.id = id;
			this.notification = notification;
		}

		/**
		 * Changes the built notification in place, which shows once notify is called again with
		 * this holder.
		 */
		public void updateNumber(int number) {
			notification.number = number;
		}

		public Object getTag() {
			return mTag;
		}

		public void setTag(Object tag) {
			mTag = tag;
		}
	}

	private static Context getContext() {
		return App.getAppContext();
	}

	private static NotificationManager getManager() {
		return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public int generateNotificationId() {
		return mLastId.incrementAndGet();
	}

	/**
	 * Takes a fresh id and no sound uri, so sound, when asked for, is the default one.
	 */
	public NotifyEventHolder createNotification(Intent intent, Intent deleteIntent, int iconId, int bigIconId,
			Bitmap largeIcon, String tickerText, String title, String text, boolean autoCancel, boolean sound,
			boolean vibrate, int color, int number, String bigContentTitle, List<String> lines,
			List<NotificationCompat.Action> actions, int priority) {
		return createNotification(generateNotificationId(), intent, deleteIntent, iconId, bigIconId, largeIcon,
				tickerText, title, text, autoCancel, sound, vibrate, null, color, number, bigContentTitle, lines,
				actions, priority);
	}

	public NotifyEventHolder createNotification(Intent intent, Intent deleteIntent, int iconId, int bigIconId,
			Bitmap largeIcon, String tickerText, String title, String text, boolean autoCancel, boolean sound,
			boolean vibrate, Uri soundUri, int color, int number, String bigContentTitle, List<String> lines,
			List<NotificationCompat.Action> actions, int priority) {
		return createNotification(generateNotificationId(), intent, deleteIntent, iconId, bigIconId, largeIcon,
				tickerText, title, text, autoCancel, sound, vibrate, soundUri, color, number, bigContentTitle, lines,
				actions, priority);
	}

	/**
	 * Keeps the caller's id and uses no sound uri.
	 */
	public NotifyEventHolder createNotification(int id, Intent intent, Intent deleteIntent, int iconId, int bigIconId,
			Bitmap largeIcon, String tickerText, String title, String text, boolean autoCancel, boolean sound,
			boolean vibrate, int color, int number, String bigContentTitle, List<String> lines,
			List<NotificationCompat.Action> actions, int priority) {
		return createNotification(id, intent, deleteIntent, iconId, bigIconId, largeIcon, tickerText, title, text,
				autoCancel, sound, vibrate, null, color, number, bigContentTitle, lines, actions, priority);
	}

	/**
	 * The notification under this id: the intent opens an activity, the delete intent starts a
	 * service. Without a large icon the big icon is shown; without a sound uri the default sound
	 * plays. Lines, when given, are shown in the expanded view under the big title.
	 */
	public NotifyEventHolder createNotification(int id, Intent intent, Intent deleteIntent, int iconId, int bigIconId,
			Bitmap largeIcon, String tickerText, String title, String text, boolean autoCancel, boolean sound,
			boolean vibrate, Uri soundUri, int color, int number, String bigContentTitle, List<String> lines,
			List<NotificationCompat.Action> actions, int priority) {
		Context context = getContext();
		// The id also serves as the PendingIntent request code, so different ids keep their own
		// intents, and FLAG_UPDATE_CURRENT replaces the extras of an earlier intent under the same
		// id.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(sound || vibrate))
				.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setSmallIcon(iconId)
				.setLargeIcon(largeIcon != null ? largeIcon : BitmapFactory.decodeResource(context.getResources(), bigIconId))
				.setTicker(tickerText)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(autoCancel)
				.setColor(color)
				.setNumber(number)
				.setPriority(priority);
		if (deleteIntent != null) {
			builder.setDeleteIntent(PendingIntent.getService(context, id, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// For example, sound and vibrate with no uri give DEFAULT_VIBRATE | DEFAULT_SOUND; with a
		// uri the defaults hold only DEFAULT_VIBRATE, and the uri is set as the sound.
		int defaults = vibrate ? Notification.DEFAULT_VIBRATE : 0;
		if (sound && soundUri != null) {
			builder.setSound(soundUri);
		} else if (sound) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		builder.setDefaults(defaults);
		// An empty list still applies the inbox style, with only the big title.
		if (lines != null) {
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(bigContentTitle);
			for (String line : lines) {
				style.addLine(line);
			}
			builder.setStyle(style);
		}
		if (actions != null) {
			for (NotificationCompat.Action action : actions) {
				builder.addAction(action);
			}
		}
		return new NotifyEventHolder(id, builder.build());
	}

	/**
	 * The channel, created when missing where the platform needs one: notifications that play a
	 * sound or vibrate go to the alerting channel, the others to the quiet one.
	 */
	private String getChannelId(boolean alert) {
		String id = alert ? CHANNEL_ALERTS : CHANNEL_QUIET;
		// Below O there are no channels and the id is simply passed to the builder; a channel that
		// already exists is left as it is, so its name and importance are never changed here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getManager().getNotificationChannel(id) == null) {
			NotificationChannel channel = new NotificationChannel(id, getContext().getString(alert
					? R.string.notification_channel_alerts : R.string.notification_channel_quiet),
					alert ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
			channel.enableVibration(alert);
			getManager().createNotificationChannel(channel);
		}
		return id;
	}

	public void notify(NotifyEventHolder holder) {
		// A notification already shown under the same id is replaced.
		getManager().notify(holder.id, holder.notification);
	}

	public void cancelNotification(int id) {
		getManager().cancel(id);
	}
}
