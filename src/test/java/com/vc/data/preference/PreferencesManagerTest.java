/*
 * Writes settings through PreferencesManager and reads them back, also through a second instance
 * and the app's preference holder, so the values are shown to land in shared storage. The server
 * list keeps first-seen order without duplicates, clearing the login keeps the last successful
 * one, each camera keeps its own turn angle, the preferred call type starts as ALWAYS, and a
 * manager on a named file keeps a login separate from the default one.
 */
package com.vc.data.preference;

import android.content.Context;

import com.vc.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PreferencesManagerTest {
	private final PreferencesManager pm = new PreferencesManager(App.getAppContext());

	@Test
	public void storesAndReadsSettings() {
		pm.addToServersArray("one.example");
		pm.addToServersArray("two.example");
		pm.addToServersArray("one.example");
		assertEquals(Arrays.asList("one.example", "two.example"), pm.getServersArray());
		pm.deleteFromServersArray("one.example");
		assertEquals(Arrays.asList("two.example"), new PreferencesManager(App.getAppContext()).getServersArray());

		pm.putLogin("alice");
		pm.clearLogin();
		assertEquals("", pm.getLogin());
		assertEquals("alice", pm.getLastSuccessfulLogin());

		pm.specifyBuiltInCamera1TurnAngle(90);
		pm.specifyBuiltInCamera2TurnAngle(180);
		pm.specifyExternalCameraTurnAngle(270);
		assertEquals(90, pm.getSpecifiedBuiltInCamera1TurnAngle());
		assertEquals(180, pm.getSpecifiedBuiltInCamera2TurnAngle());
		assertEquals(270, pm.getSpecifiedExternalCameraTurnAngle());

		assertEquals("ALWAYS", pm.getPreferredCallType());
		pm.setPreferredCallType("NEVER");
		assertEquals("NEVER", App.getManagers().getData().getPreferenceHolder().getPreferredCallType());

		PreferencesManager named = new PreferencesManager(App.getAppContext(), "named", Context.MODE_PRIVATE);
		named.putLogin("bob");
		assertEquals("bob", named.getLogin());
		assertEquals("", pm.getLogin());
	}
}
