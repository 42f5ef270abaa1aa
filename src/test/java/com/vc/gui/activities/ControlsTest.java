/*
 * Drives the call screen through CallRun against the EngineRecorder shadow and checks the
 * conference controls. Each test first brings an incoming call into a conference. It then clicks a
 * control or fires an engine callback, and checks the views and the engine calls that
 * EngineRecorder records. Fields on EngineRecorder are set before the conference is created so
 * that the screen reads them when the creation callback arrives.
 */
package com.vc.gui.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;

import com.vc.app.App;
import com.vc.data.enums.JniConferenceType;
import com.vc.gui.views.AimView;
import com.vc.testing.CallRun;
import com.vc.testing.EngineRecorder;
import com.vc.videochat.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.vc.testing.CallRun.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class ControlsTest {
	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own CallRun,
	 * and close() ends it after the test.
	 */
	private final CallRun run = new CallRun();

	@After
	public void close() {
		run.close();
	}

	/**
	 * Shared route into a conference: an incoming call is accepted, the engine reports the
	 * conference as created, and the test idles before any control is checked.
	 */
	private Call inConference() {
		Call call = run.incoming("alice", false);
		call.acceptClick();
		engine().OnConferenceCreated(0);
		CallRun.idle();
		return call;
	}

	@Test
	public void ownerOfAPublicConferenceSharesItsLink() {
		// The login and the owner differ at first, so the share button starts hidden; these fields
		// must be set before inConference so that the first creation callback reads them.
		EngineRecorder.login = "me";
		EngineRecorder.conferenceOwner = "alice";
		EngineRecorder.conferenceType = JniConferenceType.CT_PUBLIC.ordinal();
		EngineRecorder.properties.put("url_public_conference", "https://server/c/");
		Call call = inConference();
		View share = call.findViewById(R.id.btn_share);
		assertEquals(View.GONE, share.getVisibility());

		// Once the owner matches the login, a second creation callback makes the screen re-read
		// the owner and show the button.
		EngineRecorder.conferenceOwner = "me";
		engine().OnConferenceCreated(0);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Join my Video Chat conference: https://server/c/me", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void expertModeAndThePeersFlashlight() {
		Call call = inConference();
		View flashlight = call.findViewById(R.id.btn_expert_mode_flashlight);
		// The same button toggles expert mode: the first click sends true to the peer and shows
		// the flashlight button, and the second sends false and hides it.
		call.findViewById(R.id.btn_expert_mode).performClick();
		assertTrue(EngineRecorder.called("SendCommandExpertMode", "alice", true));
		assertEquals(View.VISIBLE, flashlight.getVisibility());

		flashlight.performClick();
		assertTrue(EngineRecorder.called("SendCommandCameraFlash", "alice", true));

		call.findViewById(R.id.btn_expert_mode).performClick();
		assertTrue(EngineRecorder.called("SendCommandExpertMode", "alice", false));
		assertEquals(View.GONE, flashlight.getVisibility());
	}

	/**
	 * A marker arriving within 3 s of the last one clears the earlier markers, all of them; later
	 * ones leave them to their own removal (here held back, as the looper does not run).
	 */
	@Test
	public void aimMarkersClearOnlyWithinTheirTimeout() throws InterruptedException {
		// Worked timing: the second marker comes right after the first and clears it, leaving 1.
		// After a 3.1 s real sleep, the third marker is past the 3 s window, so both remain (2).
		// The fourth comes within the window and clears the earlier ones, leaving 1.
		Call call = inConference();
		ViewGroup area = (ViewGroup) call.findViewById(R.id.rl_gl);
		engine().OnCentrateImage(500, 500);
		engine().OnCentrateImage(100, 100);
		assertEquals(1, markers(area));

		// This is a real wall-clock sleep, so this test takes over three seconds to run.
		Thread.sleep(3100);
		engine().OnCentrateImage(200, 200);
		assertEquals(2, markers(area));
		engine().OnCentrateImage(300, 300);
		assertEquals(1, markers(area));

		CallRun.idle();
		// Moving the main looper forward by 2.5 s runs the removal that was posted for the last
		// marker, so none are left.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
		assertEquals(0, markers(area));
	}

	/**
	 * Only AimView children count, so any other views in the area do not change the result.
	 */
	private static int markers(ViewGroup area) {
		int count = 0;
		for (int i = 0; i < area.getChildCount(); i++) {
			if (area.getChildAt(i) instanceof AimView) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void cameraToggleHidesTheSelfView() {
		Call call = inConference();
		// The camera checkbox switches the camera off in the hardware manager and hides the self
		// view; a second click shows the self view again.
		call.findViewById(R.id.cb_camera).performClick();
		CallRun.idle();
		assertEquals(false, App.getManagers().getHardware().getVideo().isCameraEnabled());
		assertEquals(View.GONE, call.findViewById(R.id.vg_camera).getVisibility());

		call.findViewById(R.id.cb_camera).performClick();
		CallRun.idle();
		assertEquals(View.VISIBLE, call.findViewById(R.id.vg_camera).getVisibility());
	}

	@Test
	public void audioOutputStreamSetsTheVolumeKeys() {
		Call call = inConference();
		// Until audio is set up, the activity leaves the volume keys on the default stream. After
		// the handshake, the audio request and the receiver request, the keys follow whatever
		// non-default output stream the audio manager picked.
		assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, call.getVolumeControlStream());
		engine().OnMediaHandshakeReady();
		engine().OnRequestCreateAudio(true, 16000);
		engine().OnHardwareReceiverRequest(CallRun.bytes("alice"));
		CallRun.idle();
		int stream = App.getManagers().getHardware().getAudio().getOutputStream();
		assertTrue(stream != AudioManager.USE_DEFAULT_STREAM_TYPE);
		assertEquals(stream, call.getVolumeControlStream());
	}
}
