/*
 * Walks LoginFormsStateHelper.getState through its form states by changing only the active
 * network, the engine's FSM state number and the select-server flag. The helper is a shared
 * instance, so its form states are reset first. The result depends on what the helper has already
 * shown, not only on the current inputs.
 */
package com.vc.model;

import android.content.Context;
import android.net.ConnectivityManager;

import com.vc.app.App;
import com.vc.model.LoginFormsStateHelper.LogginFormsStates;
import com.vc.testing.EngineRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class LoginFormsStateHelperTest {
	@Test
	public void formFollowsLoginNetworkAndServer() {
		ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(cm);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		LoginFormsStateHelper helper = LoginFormsStateHelper.getInstance();
		helper.resetFormStates();

		// Offline with FSM state 1 gives the splash; online with the same state gives the online
		// splash until the login form has been reached.
		network.setActiveNetworkInfo(null);
		EngineRecorder.fsmState = 1;
		assertEquals(LogginFormsStates.NOT_LOGGED_IN_FAKE_SPLASH_OFFLINE, helper.getState());

		network.setActiveNetworkInfo(online);
		assertEquals(LogginFormsStates.NOT_LOGGED_IN_FAKE_SPLASH_ONLINE_NOT_CONNECTED, helper.getState());

		EngineRecorder.fsmState = 2;
		assertEquals(LogginFormsStates.NOT_LOGGED_IN_LOGIN_FORM_ONLINE_CONNECTED, helper.getState());

		// While set, select-server takes the place of the connected login form; it is cleared
		// again so the later steps are not masked.
		helper.setSelectServer(true);
		assertEquals(LogginFormsStates.NOT_LOGGED_IN_SELECT_SERVER, helper.getState());
		helper.setSelectServer(false);

		EngineRecorder.fsmState = 3;
		assertEquals(LogginFormsStates.LOGGED_IN, helper.getState());

		// Back at FSM 1 after a login, the helper shows the login form rather than the splash it
		// showed earlier for the same state.
		EngineRecorder.fsmState = 1;
		assertEquals(LogginFormsStates.NOT_LOGGED_IN_LOGIN_FORM_ONLINE_NOT_CONNECTED, helper.getState());

		EngineRecorder.fsmState = 0;
		assertEquals(LogginFormsStates.NOT_LOGGED_IN_LOGIN_FORM_ONLINE_DISCONNECTED, helper.getState());
		// Losing the network brings the offline splash back even after the login form was shown.
		network.setActiveNetworkInfo(null);
		assertEquals(LogginFormsStates.NOT_LOGGED_IN_FAKE_SPLASH_OFFLINE, helper.getState());
	}
}
