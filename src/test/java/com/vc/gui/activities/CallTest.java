/*
 * Drives the call screen through CallRun, which delivers an incoming call from the engine side,
 * while EngineRecorder records the engine calls the app makes. Tests answer or end calls by
 * buttons, the headset key, back presses, the host-facing VideoChatSDK methods or engine
 * callbacks, then check the call state, the fragments shown, the ringtone and vibrator, and the
 * events reported to a host CallListener. CallRun.idle() runs after engine callbacks before the
 * screen is checked.
 */
package com.vc.gui.activities;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;

import com.vc.VideoChatSDK;
import com.vc.app.App;
import com.vc.data.enums.CallFragmentType;
import com.vc.data.enums.CallRejectCause;
import com.vc.data.enums.CallState;
import com.vc.data.enums.CameraPreviewState;
import com.vc.data.preference.PreferencesManager;
import com.vc.testing.CallRun;
import com.vc.testing.EngineRecorder;
import com.vc.videochat.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.vc.testing.CallRun.bytes;
import static com.vc.testing.CallRun.engine;
import static com.vc.testing.CallRun.login;
import static com.vc.testing.CallRun.manager;
import static com.vc.testing.CallRun.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class CallTest {
	private final CallRun run = new CallRun();

	@After
	public void close() {
		run.close();
	}

	@Test
	public void incomingCallRingsAndIsAnsweredAutomatically() {
		CallRun.pref(R.string.pr_cb_key_auto_receive_calls, true);
		final List<String> host = new ArrayList<>();
		VideoChatSDK.getInstance().setCallListener(new HostListener(host));
		// Set up before the call, so the ringtone's player is captured as the first one created.
		final List<ShadowMediaPlayer> ringtones = ringtones();

		Call call = run.incoming("alice@server", false);
		CallRun.idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, ringtones.get(0).getState());

		assertEquals(CallState.RECEIVE_CALL, manager().getCallState());
		assertEquals("[invite alice@server]", host.toString());
		assertTrue(shows(call, CallFragmentType.RECEIVE_CALL));
		assertEquals(View.VISIBLE, call.findViewById(R.id.btn_accept).getVisibility());
		assertEquals("alice@server", ((android.widget.TextView) call.findViewById(R.id.tv_action_bar_title)).getText().toString());
		assertEquals(CameraPreviewState.TOP_BACK, manager().getCameraPreviewState());
		assertTrue(shadowOf((Vibrator) App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertFalse(EngineRecorder.called("InviteAccept"));

		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(Call.AUTO_REPLY_TIMEOUT));
		CallRun.idle();
		assertTrue(EngineRecorder.called("InviteAccept"));
		assertFalse(shadowOf((Vibrator) App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(ShadowMediaPlayer.State.END, ringtones.get(0).getState());
	}

	/**
	 * The media players made from now on: the ringtone's.
	 */
	private static List<ShadowMediaPlayer> ringtones() {
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		// setCreateListener is static on ShadowMediaPlayer, so every player created later in the
		// test is appended to this list.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		return players;
	}

	@Test
	public void answerWithVideoShowsTheConferenceView() {
		Call call = run.incoming("alice", false);
		call.findViewById(R.id.btn_accept).performClick();
		assertTrue(EngineRecorder.called("InviteAccept"));

		engine().OnConferenceCreated(0);
		CallRun.idle();
		assertEquals(CallState.CONFERENCE, manager().getCallState());
		assertTrue(shows(call, CallFragmentType.CONFERENCE_GL_VIEW));
		assertFalse(shows(call, CallFragmentType.RECEIVE_CALL));
		assertEquals(CameraPreviewState.DEFAULT, manager().getCameraPreviewState());
	}

	@Test
	public void headsetKeyAnswersWithoutVideoIntoTheVoiceView() {
		CallRun.pref(R.string.pr_list_key_allow_show_video_policy, "NEVER");
		Call call = run.incoming("alice", false);
		call.findViewById(R.id.cb_camera).performClick();
		call.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		assertTrue(EngineRecorder.called("InviteAccept"));
		assertFalse(new PreferencesManager(App.getAppContext()).isLastReceiveWithVideo());

		engine().OnConferenceCreated(0);
		CallRun.idle();
		assertTrue(shows(call, CallFragmentType.VOICE_CALL));
		assertFalse(shows(call, CallFragmentType.CONFERENCE_GL_VIEW));
	}

	@Test
	public void hostAnswersIntoTheCardboardView() {
		CallRun.pref(R.string.pr_cb_key_use_cardboard, "1");
		Call call = run.incoming("alice", false);
		assertTrue(VideoChatSDK.getInstance().acceptCall());
		assertFalse(VideoChatSDK.getInstance().acceptCall());

		engine().OnConferenceCreated(0);
		CallRun.idle();
		assertTrue(shows(call, CallFragmentType.CARDBOARD_VIEW));
		assertEquals(View.GONE, call.findViewById(R.id.rl_call).getVisibility());
		assertEquals(View.GONE, call.findViewById(R.id.vg_camera).getVisibility());
	}

	@Test
	public void audioCallShowsItsVoiceViewAgainAfterARestart() {
		Call call = run.incoming("alice", true);
		call.findViewById(R.id.btn_accept).performClick();
		engine().OnConferenceCreated(0);
		CallRun.idle();
		assertTrue(shows(call, CallFragmentType.VOICE_CALL));

		run.controller.pause().stop().restart();
		CallRun.idle();
		assertTrue(shows(call, CallFragmentType.VOICE_CALL));
	}

	@Test
	public void declineRefusesTheCallAndClosesTheScreen() {
		Call call = run.incoming("alice", false);
		call.findViewById(R.id.btn_decline).performClick();
		assertTrue(EngineRecorder.called("RejectPeer", "alice"));
		assertEquals(CallState.IDLE, manager().getCallState());
		assertTrue(call.isFinishing());
	}

	@Test
	public void aCallTheHostRefusesIsNotAnsweredWithTheNextOne() {
		CallRun.pref(R.string.pr_cb_key_auto_receive_calls, true);
		run.incoming("alice", false);
		run.controller.pause();
		assertTrue(VideoChatSDK.getInstance().hangupCall());
		run.controller.stop().destroy();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

		engine().OnInviteReceived(bytes("bob"), bytes("bob"), bytes(""), 0, false);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(CallState.RECEIVE_CALL, manager().getCallState());
		assertFalse(EngineRecorder.called("InviteAccept"));
	}

	@Test
	public void backHidesTheGridFirstAndThenHangsUp() {
		Call call = run.incoming("alice", false);
		VideoChatSDK.getInstance().acceptCall();
		engine().OnConferenceCreated(0);
		engine().OnConferenceUsersClicked(true);
		CallRun.idle();
		assertTrue(shows(call, CallFragmentType.USERS_GRID));

		call.onBackPressed();
		CallRun.idle();
		assertFalse(shows(call, CallFragmentType.USERS_GRID));
		assertFalse(call.isFinishing());

		call.onBackPressed();
		assertTrue(EngineRecorder.called("Hangup", false));
		assertTrue(call.isFinishing());
	}

	@Test
	public void logoutEndsTheCall() {
		Call call = run.incoming("alice", false);
		VideoChatSDK.getInstance().acceptCall();
		engine().OnConferenceCreated(0);
		CallRun.idle();

		login().OnLogout();
		assertTrue(EngineRecorder.called("Hangup", false));
		assertEquals(CallState.IDLE, manager().getCallState());
		assertTrue(call.isFinishing());
	}

	@Test
	public void conferenceDeletedClosesTheScreen() {
		Call call = run.incoming("alice", false);
		VideoChatSDK.getInstance().acceptCall();
		engine().OnConferenceCreated(0);
		engine().OnMediaHandshakeReady();
		CallRun.idle();

		engine().OnConferenceDeleted();
		CallRun.idle();
		assertEquals(CallState.IDLE, manager().getCallState());
		assertTrue(call.isFinishing());
		assertTrue(EngineRecorder.called("AudioSessionDone"));
	}

	@Test
	public void peerGivingUpStopsTheRingingAndTellsTheHost() {
		final List<String> host = new ArrayList<>();
		VideoChatSDK.getInstance().setCallListener(new HostListener(host));
		final List<ShadowMediaPlayer> ringtones = ringtones();
		Call call = run.incoming("alice", false);

		engine().OnRejectReceived(bytes("alice"), bytes(""), CallRejectCause.REJECTED_BY_TIMEOUT.toInt());
		CallRun.idle();
		assertTrue(call.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, ringtones.get(0).getState());
		assertFalse(shadowOf((Vibrator) App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals("[invite alice, timeout alice, reject alice]", host.toString());
		assertEquals("alice: nobody answered", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Records each callback as its kind followed by the peer id, in arrival order, so a test
	 * compares the whole sequence as one string.
	 */
	static class HostListener implements VideoChatSDK.CallListener {
		private final List<String> mEvents;

		HostListener(List<String> events) {
			mEvents = events;
		}

		@Override
		public void onInvite(String peerId) {
			mEvents.add("invite " + peerId);
		}

		@Override
		public void onAccept(String peerId) {
			mEvents.add("accept " + peerId);
		}

		@Override
		public void onReject(String peerId) {
			mEvents.add("reject " + peerId);
		}

		@Override
		public void onRejectByTimeout(String peerId) {
			mEvents.add("timeout " + peerId);
		}
	}
}
