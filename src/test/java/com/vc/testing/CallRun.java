package com.vc.testing;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.vc.app.App;
import com.vc.data.enums.CallFragmentType;
import com.vc.gui.activities.Call;
import com.vc.interfaces.IConferenceManager;
import com.vc.jnilib.callbacks.ConferenceCallback;
import com.vc.jnilib.callbacks.LoginCallback;
import com.vc.stubs.engine.EngineShadow;
import com.vc.videochat.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the engine's and the host's part in call tests: engine events go to the ConferenceCallback
 * the program registered, and the Call screen the program starts is run by an ActivityController.
 */
public class CallRun {
	public ActivityController<Call> controller;

	/**
	 * An event that another thread posted to the main thread as an earlier test ended is dropped
	 * with the main looper's queue, and EventBus then waits for that message for good: no event
	 * posted from the audio thread would reach the screen. The bus is told that none is pending.
	 */
	public CallRun() {
		ReflectionHelpers.setField(ReflectionHelpers.getField(EventBus.getDefault(), "mainThreadPoster"), "handlerActive", false);
	}

	public static ConferenceCallback engine() {
		String tag = new ConferenceCallback(App.getAppContext()).getTag();
		return (ConferenceCallback) EngineShadow.getCallback(tag);
	}

	public static LoginCallback login() {
		return (LoginCallback) EngineShadow.getCallback(new LoginCallback().getTag());
	}

	public static byte[] bytes(String text) {
		return text.getBytes();
	}

	public static IConferenceManager manager() {
		return App.getManagers().getAppLogic().getConferenceManager();
	}

	public static void pref(int keyResId, Object value) {
		String key = App.getAppContext().getString(keyResId);
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

	/**
	 * Runs the call screen the program asked Android to start.
	 */
	public Call open() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		controller = Robolectric.buildActivity(Call.class, intent).setup();
		return controller.get();
	}

	/**
	 * The engine's invitation to a private call, and the call screen it opens.
	 */
	public Call incoming(String peerId, boolean isAudio) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getAppContext(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		engine().OnInviteReceived(bytes(peerId), bytes(peerId), bytes(""), 0, isAudio);
		return open();
	}

	/**
	 * Runs what the main thread and the audio manager's thread have queued, ending on the main thread,
	 * which gets what the audio thread posts.
	 */
	public static void idle() {
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper.getThread().getName().equals("AudioManager") && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Fragment fragment(Call call, CallFragmentType type) {
		boolean gl = type == CallFragmentType.CONFERENCE_GL_VIEW || type == CallFragmentType.CARDBOARD_VIEW
				|| type == CallFragmentType.VOICE_CALL;
		String tag = "Call_Activity:" + (gl ? R.id.rl_gl : R.id.rl_call) + ":" + type;
		Fragment fragment = call.getSupportFragmentManager().findFragmentByTag(tag);
		return fragment != null && fragment.isAdded() && !fragment.isDetached() ? fragment : null;
	}

	public static boolean shows(Call call, CallFragmentType type) {
		return fragment(call, type) != null;
	}

	/**
	 * Takes the screen off the event bus, so that it hears nothing in later tests, and stops the
	 * audio manager's thread.
	 */
	public void close() {
		if (controller != null) {
			EventBus.getDefault().unregister(controller.get());
		}
		App.getManagers().getHardware().getAudio().stopManager();
	}
}
