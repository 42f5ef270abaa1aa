/*
 * Runs under Robolectric so that App is created as at start-up, then prints which engine,
 * connection handler and conference manager classes the managers storage holds, whether the engine
 * runs, the server state and the device preset. It then has CallRun deliver one incoming call,
 * walks the call screen's view tree for visible buttons, and prints the call state, the action-bar
 * title, those button labels, the camera preview state and whether the vibrator is on.
 */
package com.vc.app;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vc.gui.activities.Call;
import com.vc.interfaces.IManagersStorage;
import com.vc.testing.CallRun;
import com.vc.videochat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (README): Robolectric plays the host and creates App; this prints what the
 * started program holds, then plays the engine's part once, an incoming call delivered to the
 * program's registered ConferenceCallback, and prints what the call screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void run() {
		IManagersStorage managers = App.getManagers();
		System.out.println("Engine: " + managers.getAppLogic().getJniManager().getClass().getSimpleName()
				+ ", running: " + managers.getAppLogic().getJniManager().isRunning());
		System.out.println("Connection: " + managers.getAppLogic().getConnectionChangesHandler().getClass().getSimpleName()
				+ ", server " + managers.getAppLogic().getConnectionChangesHandler().getServerState());
		System.out.println("Conference: " + managers.getAppLogic().getConferenceManager().getClass().getSimpleName());
		System.out.println("Device preset:\n" + App.getDevPreset().getFullPresets());

		Call call = new CallRun().incoming("alice@example", false);
		List<String> buttons = new ArrayList<>();
		// The walk starts at the call layout's root group, so only buttons inside it are gathered,
		// in view-tree order.
		collectButtons((ViewGroup) call.findViewById(R.id.rl_call), buttons);
		// The ringing flag is read from Robolectric's shadow of the system vibrator: it is true
		// while a vibration was started and not cancelled.
		System.out.println("Incoming call: " + managers.getAppLogic().getConferenceManager().getCallState()
				+ ", title \"" + ((TextView) call.findViewById(R.id.tv_action_bar_title)).getText()
				+ "\", buttons " + buttons
				+ ", preview " + managers.getAppLogic().getConferenceManager().getCameraPreviewState()
				+ ", ringing " + shadowOf((Vibrator) App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	/**
	 * Depth-first walk: a Button that isShown (it and all its ancestors visible) adds its text;
	 * any other ViewGroup is descended into; a hidden Button and plain views add nothing.
	 */
	private static void collectButtons(ViewGroup group, List<String> buttons) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button && child.isShown()) {
				buttons.add(((Button) child).getText().toString());
			} else if (child instanceof ViewGroup) {
				collectButtons((ViewGroup) child, buttons);
			}
		}
	}
}
