/*
 * Covers how a call or a join starts before and after the runtime permission answer. The manager
 * is asked to call or join, and then the Call activity opens. The dial or join reaches the engine
 * only once audio and camera are granted, either beforehand or through onRequestPermissionsResult.
 * A refused join hangs up, finishes the screen and shows a toast.
 */
package com.vc.gui.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.vc.app.App;
import com.vc.data.enums.CallFragmentType;
import com.vc.data.enums.CallRejectCause;
import com.vc.data.enums.CallState;
import com.vc.data.enums.CameraPreviewState;
import com.vc.testing.CallRun;
import com.vc.testing.EngineRecorder;
import com.vc.videochat.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.vc.testing.CallRun.manager;
import static com.vc.testing.CallRun.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class PlaceCallTest {
	/**
	 * The order matters: it is compared with assertArrayEquals against the order in which the
	 * screen requests the permissions.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
	private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

	private final CallRun run = new CallRun();

	@After
	public void close() {
		run.close();
	}

	@Test
	public void callDialsAfterThePermissionAnswer() {
		// Without permissions, call() still returns true, but nothing is dialed yet; the screen
		// opens in the place-call state and asks for permission.
		assertTrue(manager().call(App.getAppContext(), "bob", "Bob", false));
		Call call = run.open();
		assertEquals(CallState.PLACE_CALL, manager().getCallState());
		assertTrue(shows(call, CallFragmentType.PLACE_CALL));
		assertEquals(CameraPreviewState.TOP_FRONT, manager().getCameraPreviewState());
		assertEquals("Bob", ((TextView) call.findViewById(R.id.tv_action_bar_title)).getText().toString());
		assertArrayEquals(PERMISSIONS, shadowOf(call).getLastRequestedPermission().requestedPermissions);
		assertFalse(EngineRecorder.calls.toString().contains("MakeCallP2P"));

		// Once the result is passed back with both permissions granted, the pending call is dialed
		// with its original flag, false.
		call.onRequestPermissionsResult(5533, PERMISSIONS, GRANTED);
		assertTrue(EngineRecorder.called("MakeCallP2P", "bob", false));
	}

	@Test
	public void grantedPermissionsDialAtOnce() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		// Because the permissions are already granted, the dial happens inside call() itself, and
		// the screen later asks for nothing.
		manager().call(App.getAppContext(), "bob", "", true);
		assertTrue(EngineRecorder.called("MakeCallP2P", "bob", true));

		Call call = run.open();
		assertNull(shadowOf(call).getLastRequestedPermission());
		// A second call() to another peer returns false while the first call is under way.
		assertFalse(manager().call(App.getAppContext(), "carol", "", true));
	}

	@Test
	public void refusedJoinHangsUpWithAMessage() {
		// The join result the recorder will return is set before joining, so the refusal path runs
		// as soon as the join is made.
		EngineRecorder.joinResult = CallRejectCause.INVALID_CONFERENCE.toInt();
		// The Java literal is the string \c\team, and the engine is asked to join "team", so the
		// leading part is stripped before the join.
		manager().joinByConferenceId(App.getAppContext(), "\\c\\team");
		Call call = run.open();
		TextView text = (TextView) call.findViewById(R.id.conferenceStartText);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals("Joining the conference…", text.getText().toString());

		call.onRequestPermissionsResult(5533, PERMISSIONS, GRANTED);
		assertTrue(EngineRecorder.called("JoinConference", "team"));
		assertTrue(EngineRecorder.called("Hangup", false));
		assertTrue(call.isFinishing());
		assertEquals("The conference could not be joined.", ShadowToast.getTextOfLatestToast());
	}
}
