/*
 * Drives the engine's callback object, reached through CallRun.engine(), the way the native side
 * would, and checks what the app does in return. It covers texts and text bitmaps handed back,
 * invites turned into call state and host listener calls, and audio requests turned into
 * InitAudioEngine and SwitchOffAudioEngine calls. On a TV it also checks the capture-mode and
 * sender-request events on the bus. The test instance is itself a bus subscriber that collects
 * those two event types in mHeard. After every test the call run is closed and the instance
 * unregistered.
 */
package com.vc.jnilib.callbacks;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.vc.VideoChatSDK;
import com.vc.app.App;
import com.vc.data.enums.AudioEngineType;
import com.vc.data.preference.PreferencesManager;
import com.vc.intent.EventCaptureModeChanged;
import com.vc.intent.EventOnHardwareSenderRequest;
import com.vc.data.enums.CallState;
import com.vc.data.enums.JniConferenceType;
import com.vc.testing.CallRun;
import com.vc.testing.EngineRecorder;
import com.vc.videochat.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static com.vc.testing.CallRun.bytes;
import static com.vc.testing.CallRun.engine;
import static com.vc.testing.CallRun.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class ConferenceCallbackTest {
	/**
	 * Events in arrival order; only the TV test registers this instance, so the other tests leave
	 * it empty.
	 */
	private final List<Object> mHeard = new ArrayList<>();

	@After
	public void close() {
		// Runs after every test whatever its outcome, so a call left open by one test does not
		// carry into the next.
		new CallRun().close();
		EventBus.getDefault().unregister(this);
	}

	public void onEvent(EventCaptureModeChanged event) {
		mHeard.add(event);
	}

	public void onEvent(EventOnHardwareSenderRequest event) {
		mHeard.add(event);
	}

	@Test
	public void engineGetsTheAppsTextsAndLabels() {
		// GetString hands back bytes; the second call passes its format arguments as an array of
		// byte arrays, here filling the single placeholder with bob.
		assertEquals("Video Chat", new String(engine().GetString(R.string.app_name)));
		assertEquals("Let bob into the conference?",
				new String(engine().GetString(R.string.allow_entrance_for_val1, new byte[][]{bytes("bob")})));

		// The first bitmap gets bold-marked text with the flag true and a limit of 10, the second
		// the plain text already cut to ten letters plus an ellipsis; equal width and height show
		// the cut text lays out like the hand-cut one.
		Bitmap cut = engine().GetTextBitmap(bytes("<b>abcdefghijklmn</b>"), true, 10, 12f, Color.BLACK, Color.WHITE,
				1, 2, 3, 4, 0f, 0f, 0f, 0, 0);
		Bitmap whole = engine().GetTextBitmap(bytes("abcdefghij…"), false, 0, 12f, Color.BLACK, Color.WHITE,
				1, 2, 3, 4, 0f, 0f, 0f, 0, 0);
		assertEquals(whole.getWidth(), cut.getWidth());
		assertEquals(whole.getHeight(), cut.getHeight());
	}

	@Test
	public void invitesByConferenceType() {
		final List<String> host = new ArrayList<>();
		VideoChatSDK.getInstance().setCallListener(new VideoChatSDK.CallListener() {
			@Override
			public void onInvite(String peerId) {
				host.add("invite " + peerId);
			}

			@Override
			public void onAccept(String peerId) {
				host.add("accept " + peerId);
			}

			@Override
			public void onReject(String peerId) {
			}

			@Override
			public void onRejectByTimeout(String peerId) {
			}
		});
		// A public conference invite leaves the call IDLE and starts no screen, yet the host
		// listener still hears it, as the two invites in the final list show.
		engine().OnInviteReceived(bytes("bob"), bytes("Bob"), bytes("room"), JniConferenceType.CT_PUBLIC.ordinal(), false);
		assertEquals(CallState.IDLE, manager().getCallState());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// For a multistream invite the interlocutor becomes the conference owner the engine
		// reports, not the inviter bob.
		EngineRecorder.conferenceOwner = "owner";
		engine().OnInviteReceived(bytes("bob"), bytes("Bob"), bytes("room"), JniConferenceType.CT_MULTISTREAM.ordinal(), false);
		assertEquals(CallState.RECEIVE_CALL, manager().getCallState());
		assertEquals("owner", manager().getInterlocutorId());
		assertTrue(manager().isGroupCall());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		engine().OnAcceptReceived(bytes("bob"), bytes("Bob"));
		assertEquals("[invite bob, invite bob, accept bob]", host.toString());
	}

	@Test
	public void engineAudioRequestsReachTheAudioManager() {
		// Create requests for both directions should each start the opensl audio engine, seen as
		// InitAudioEngine with true and with false.
		int opensl = AudioEngineType.opensl.toInt();
		engine().OnMediaHandshakeReady();
		engine().OnRequestCreateAudio(true, 16000);
		engine().OnRequestCreateAudio(false, 16000);
		engine().OnHardwareReceiverRequest(bytes("alice"));
		engine().OnHardwareSenderRequest();
		// Runs pending work on the looper before the InitAudioEngine checks.
		CallRun.idle();
		assertTrue(EngineRecorder.called("InitAudioEngine", true, opensl));
		assertTrue(EngineRecorder.called("InitAudioEngine", false, opensl));

		// The release callbacks are checked straight away, with no idle in between.
		engine().OnHardwareReceiverRelease(bytes("alice"));
		engine().OnHardwareSenderRelease();
		assertTrue(EngineRecorder.called("SwitchOffAudioEngine", true, opensl));
		assertTrue(EngineRecorder.called("SwitchOffAudioEngine", false, opensl));
	}

	/**
	 * On a TV the screens also hear of the engine's capture mode and sender requests.
	 */
	@Test
	public void tvHearsTheCaptureModeAndSenderRequests() {
		// The TV mode and an API 1 preference are set, and getCameraApiVersion(true) reads that
		// stored choice, all before registering; exactly one event per engine call is then
		// expected, in call order.
		shadowOf((UiModeManager) App.getAppContext().getSystemService(Context.UI_MODE_SERVICE))
				.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		new PreferencesManager(App.getAppContext()).setCameraApiVersion(1);
		App.getManagers().getHardware().getVideo().getCameraApiVersion(true);
		EventBus.getDefault().register(this);
		engine().SetCameraCaptureMode(1);
		engine().OnHardwareSenderRequest();
		assertEquals(2, mHeard.size());
		assertTrue(mHeard.get(0) instanceof EventCaptureModeChanged);
		assertTrue(mHeard.get(1) instanceof EventOnHardwareSenderRequest);
	}
}
