package com.vc.app;

import com.vc.jnilib.JniMethods;
import com.vc.model.ServerConnectionStateHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startRunsTheEngineAndTheManagers() {
		assertTrue(App.getManagers().getAppLogic().getJniManager() instanceof JniMethods);
		assertTrue(App.getManagers().getAppLogic().getJniManager().isRunning());
		assertTrue(App.getManagers().getAppLogic().getConnectionChangesHandler() instanceof ServerConnectionStateHandler);
	}
}
