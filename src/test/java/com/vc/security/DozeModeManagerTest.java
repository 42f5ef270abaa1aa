/*
 * Puts the device into idle (doze) mode through the power manager shadow, broadcasts the change
 * and runs the main looper so the app reacts to it. The test then expects a log line sent to the
 * engine. A new ManagersStorage should then hand out JniDummy and the Fake managers, and that JNI
 * manager logs and ignores the calls it gets.
 */
package com.vc.security;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.vc.app.App;
import com.vc.interfaces.IManagersStorage;
import com.vc.jnilib.JniDummy;
import com.vc.testing.EngineRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class DozeModeManagerTest {
	@Test
	public void dozeShutsTheEngineDownAndInertTwinsServe() {
		Context context = App.getAppContext();
		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
		context.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
		// The broadcast is handled on the main looper, so it must be idled before anything is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(EngineRecorder.called("FileLog", "NEW_LOGS", "Dose mode"));
		IManagersStorage.AppLogicManagers logic = new ManagersStorage().getAppLogic();
		assertTrue(logic.getJniManager() instanceof JniDummy);
		assertFalse(logic.getJniManager().isRunning());
		assertTrue(logic.getConnectionChangesHandler() instanceof ConnectionChangesHandlerFake);
		assertTrue(logic.getConferenceManager() instanceof ConferenceManagerFake);
		assertTrue(logic.getCodecHelper() instanceof CodecManagerFake);

		// Clearing the log first makes get(0) the message produced by GetSID alone.
		ShadowLog.clear();
		logic.getJniManager().GetSID();
		assertEquals("Engine is not running, call ignored: GetSID",
				ShadowLog.getLogsForTag(ManagersStorage.class.getSimpleName()).get(0).msg);
	}
}
