package com.vc.app;

import com.vc.interfaces.IManagersStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): Robolectric plays the host and creates App; this prints what the
 * started program holds.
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
	}
}
