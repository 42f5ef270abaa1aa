/*
 * Checks, through calls recorded by the EngineRecorder shadow, that starting App prepared the
 * native engine with the app's files directory and the SDK level and opened the client with the
 * shown arguments, leaving a running JniMethods engine and a ServerConnectionStateHandler in the
 * managers storage.
 */
package com.vc.app;

import android.os.Build;

import com.vc.jnilib.JniMethods;
import com.vc.model.ServerConnectionStateHandler;
import com.vc.testing.EngineRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class StartTest {
	@Test
	public void startLoadsAndRunsTheEngine() {
		assertTrue(EngineRecorder.called("PrepareJni", App.getAppContext().getFilesDir().getAbsolutePath(), Build.VERSION.SDK_INT));
		assertTrue(EngineRecorder.called("OpenClient", 0x00020000, true));
		assertTrue(App.getManagers().getAppLogic().getJniManager() instanceof JniMethods);
		assertTrue(App.getManagers().getAppLogic().getJniManager().isRunning());
		assertTrue(App.getManagers().getAppLogic().getConnectionChangesHandler() instanceof ServerConnectionStateHandler);
	}
}
