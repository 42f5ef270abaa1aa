/*
 * Robolectric tests that drive the app's audio manager as a call would, then check where the sound
 * goes. Each test calls the hardware manager's session, player, recorder, acquire and release
 * methods, and feeds in Android broadcasts, audio-focus callbacks and shadow settings. The
 * assertions cover the chosen output and input devices, the AudioManager mode and routing, and the
 * engine calls that the EngineRecorder shadow records. Every helper that starts work ends with
 * idle(), so an assertion sees what was queued on the main looper and on the "AudioManager"
 * looper. Recorded calls are cleared before each test and the manager is stopped after it. mHeard
 * gathers observer callbacks and bus events as strings, for the tests that subscribe.
 */
package com.vc.hwlib.audio;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.vc.app.App;
import com.vc.data.enums.AudioEngineType;
import com.vc.data.enums.AudioInDeviceType;
import com.vc.data.enums.AudioOutDevice;
import com.vc.data.enums.DevicePropertyType;
import com.vc.data.struct.AudioTask;
import com.vc.intent.EventAudioOutChanged;
import com.vc.interfaces.IAudioManager;
import com.vc.interfaces.IVibrationManager;
import com.vc.testing.EngineRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call's audio as the engine drives it (through the managers, as its callbacks do) and as
 * Android drives it (broadcasts, focus, the audio and Bluetooth shadows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class AudioHelperTest {
	/**
	 * Every simulated Bluetooth device is looked up by this address. The SCO test checks that the
	 * headset descriptor's UUID ends with it.
	 */
	private static final String HEADSET_ADDRESS = "00:11:22:33:44:55";

	/**
	 * Each observer callback and bus event is added as one string. Assertions use contains() and
	 * pass toString() as the message, so a failure shows everything that was heard.
	 */
	private final List<String> mHeard = new ArrayList<>();

	private static IAudioManager audio() {
		return App.getManagers().getHardware().getAudio();
	}

	private static AudioManager audioManager() {
		return (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Runs what the main thread and the audio thread have queued.
	 */
	private static void idle() {
		// Two passes, because a task run on one looper can post to the other. For example, a
		// broadcast handled on the main thread hands work to the audio thread, which may report
		// back to the main thread; the second pass runs what the first one posted.
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Only a live thread named "AudioManager" is idled. The looper of a thread that has
			// already ended is skipped.
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper.getThread().getName().equals("AudioManager") && looper.getThread().isAlive())
					shadowOf(looper).idle();
		}
	}

	/**
	 * Moves the main looper's clock forward by ms, so delayed tasks that fall due within that time
	 * run. idle() then drains whatever they posted, including work posted to the audio thread.
	 */
	private static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		idle();
	}

	/**
	 * The engine's part in a call's start: media handshake, create requests, hardware requests.
	 */
	private static void startCall() {
		// The calls follow the engine's order: session first, then player and recorder, then the
		// receiver and sender acquisitions. The tests expect these to lead to InitAudioEngine for
		// both the true and the false side.
		audio().startAudioSession();
		audio().requestPlayer(16000);
		audio().requestRecorder(16000);
		App.getManagers().getHardware().hardwareAcquireReceiver();
		App.getManagers().getHardware().hardwareAcquireSender();
		idle();
	}

	private static void endCall() {
		// The session is stopped before the audio task is released. Tests then expect
		// SwitchOffAudioEngine on both sides, AudioSessionDone and MODE_NORMAL.
		audio().stopAudioSession();
		audio().releaseAudioTask();
		idle();
	}

	private static void broadcast(Intent intent) {
		App.getAppContext().sendBroadcast(intent);
		idle();
	}

	/**
	 * These are the standard ACTION_HEADSET_PLUG extras: state 1 means plugged and 0 unplugged;
	 * microphone 1 means the headset has a mic. plugHeadset(1, 0) therefore simulates headphones
	 * without a mic.
	 */
	private static void plugHeadset(int state, int microphone) {
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone));
	}

	private static void bluetooth(String action, int state) {
		// The device comes from the default adapter's shadow, built from the fixed address. The
		// intent carries it as EXTRA_DEVICE, together with the profile state.
		final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HEADSET_ADDRESS);
		broadcast(new Intent(action).putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	private static void scoAudio(int state) {
		broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
	}

	/**
	 * Searches the list for kind 1, which this file uses for outputs (kind 0 is inputs, as
	 * output() and input() show). Returns null when no device of that type is listed; tests use
	 * that to check a device was removed.
	 */
	private static AudioDeviceDescriptor device(AudioOutDevice type) {
		for (AudioDeviceDescriptor dev : audio().getAudioDevicesList(1))
			if (dev.getTypeOut() == type)
				return dev;
		return null;
	}

	private static AudioOutDevice output() {
		// Null when there is no current output device, for example after endCall.
		final AudioDeviceDescriptor dev = audio().getCurrentDevice(1);
		return dev != null ? dev.getTypeOut() : null;
	}

	private static AudioInDeviceType input() {
		final AudioDeviceDescriptor dev = audio().getCurrentDevice(0);
		return dev != null ? dev.getTypeIn() : null;
	}

	/**
	 * Counts recorded entries equal to Arrays.deepToString of the arguments. For example,
	 * count("ApplyAudioAction", false, 3) matches the entry "[ApplyAudioAction, false, 3]". The
	 * list's lock is held while counting because engine callbacks can record from other threads
	 * while the test reads.
	 */
	private static int count(Object... call) {
		synchronized (EngineRecorder.calls) {
			return Collections.frequency(EngineRecorder.calls, java.util.Arrays.deepToString(call));
		}
	}

	/**
	 * The key is the resource string. commit() writes synchronously, so the manager sees the new
	 * value the next time it reads it.
	 */
	private static void setPreference(int key, String value) {
		PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit()
				.putString(App.getAppContext().getString(key), value).commit();
	}

	/**
	 * Polls up to 500 times at 10 ms, about 5 s. The java engine calls back from its own threads,
	 * which idle() does not run. The final assert uses the name as its failure message.
	 */
	private static void awaitEngineCall(String name) throws InterruptedException {
		for (int i = 0; i < 500 && !EngineRecorder.called(name); i++)
			Thread.sleep(10);
		assertTrue(name, EngineRecorder.called(name));
	}

	/**
	 * Each device-list change is logged as "list OUT/IN", or as "list removed" when new_dev is
	 * null. Switch results are logged with their success flag, for example "out SPEAKERPHONE
	 * false".
	 */
	private final IDeviceListObserver mObserver = new IDeviceListObserver() {
		@Override
		public void deviceListChanged(int old_dev_id, AudioDeviceDescriptor new_dev) {
			mHeard.add("list " + (new_dev != null ? new_dev.getTypeOut() + "/" + new_dev.getTypeIn() : "removed"));
		}

		@Override
		public void inputDeviceChanged(AudioDeviceDescriptor dev, boolean result) {
			mHeard.add("in " + dev.getTypeIn() + " " + result);
		}

		@Override
		public void outputDeviceChanged(AudioDeviceDescriptor dev, boolean result) {
			mHeard.add("out " + dev.getTypeOut() + " " + result);
		}
	};

	/**
	 * An EventBus subscriber method, found by its onEvent name. It only receives events in the
	 * tests that register this instance.
	 */
	public void onEvent(EventAudioOutChanged event) {
		mHeard.add("stream " + event.oldStream + " > " + event.newStream);
	}

	/**
	 * Robolectric runs no @Resetter of a shadow named only in @Config, so the recorded calls of
	 * earlier tests are dropped here.
	 */
	@Before
	public void forgetEarlierCalls() {
		EngineRecorder.calls.clear();
	}

	@After
	public void stopAudio() {
		// The manager is stopped after every test, so threads and receivers do not leak into the
		// next one. The unregister call matters only for the tests that registered this instance.
		audio().stopManager();
		EventBus.getDefault().unregister(this);
	}

	@Test
	public void javaEngineMovesAudioOnItsOwnThreadsUntilTheCallEnds() throws InterruptedException {
		// The value "0" selects the java engine, as the following assertion shows.
		setPreference(com.vc.videochat.R.string.pr_list_key_audio_engine_type, "0");
		startCall();
		assertEquals(AudioEngineType.java, audio().getEngineType());
		awaitEngineCall("GetAudioData");
		awaitEngineCall("OnAudioRecordReady");
		// With the java engine, the native player is never initialised with the java type.
		assertFalse(EngineRecorder.called("InitAudioEngine", true, AudioEngineType.java.toInt()));

		endCall();
		// After the call ends, no live thread may have a name that starts with "Audio" and ends
		// with "Java".
		for (Thread thread : Thread.getAllStackTraces().keySet())
			assertFalse(thread.getName(), thread.getName().startsWith("Audio") && thread.getName().endsWith("Java"));
		assertTrue(EngineRecorder.called("AudioSessionDone"));
	}

	@Test
	public void engineReleaseOfTheReceiverStopsThePlayerBeforeReturning() {
		startCall();
		// There is no idle() between the release and the asserts. The player side must therefore
		// be switched off synchronously, while the recorder side stays on until the sender is
		// released.
		App.getManagers().getHardware().hardwareReleaseReceiver();
		assertTrue(EngineRecorder.called("SwitchOffAudioEngine", true, AudioEngineType.opensl.toInt()));
		assertFalse(EngineRecorder.called("SwitchOffAudioEngine", false, AudioEngineType.opensl.toInt()));
		App.getManagers().getHardware().hardwareReleaseSender();
		assertTrue(EngineRecorder.called("SwitchOffAudioEngine", false, AudioEngineType.opensl.toInt()));
		assertNull(audio().getCurrentDevice(0));
	}

	@Test
	public void wiredHeadsetTakesTheCallWhilePluggedIn() {
		startCall();
		audio().addDevListListener(mObserver);
		plugHeadset(1, 1);
		assertEquals(AudioOutDevice.WIRED_HEADSET, output());
		assertEquals(AudioInDeviceType.WIRED_HEADSET, input());
		assertTrue(audio().isAudioHeadSetPresents());
		assertFalse(audioManager().isSpeakerphoneOn());
		// The list event reports the headset as a WIRED_HEADSET output with a NONEXISTENT input.
		assertTrue(mHeard.toString(), mHeard.contains("list WIRED_HEADSET/NONEXISTENT"));
		assertTrue(mHeard.toString(), mHeard.contains("out WIRED_HEADSET true"));

		mHeard.clear();
		plugHeadset(0, 0);
		assertEquals(AudioOutDevice.SPEAKERPHONE, output());
		assertEquals(AudioInDeviceType.MICROPHONE, input());
		assertFalse(audio().isAudioHeadSetPresents());
		assertTrue(mHeard.toString(), mHeard.contains("list removed"));
		assertTrue(mHeard.toString(), mHeard.contains("out SPEAKERPHONE true"));
		// Once the headset entry is removed, two outputs remain.
		assertEquals(2, audio().getAudioDevicesList(1).size());
	}

	@Test
	public void headphonesKeepTheBuiltInMicrophone() {
		startCall();
		plugHeadset(1, 0);
		assertEquals(AudioOutDevice.WIRED_HEADPHONES, output());
		assertEquals(AudioInDeviceType.MICROPHONE, input());
	}

	@Test
	public void switchingOutputAndInputByDeviceId() {
		startCall();
		audio().switchAudioOut(device(AudioOutDevice.QUIET_SPEAKER).getId());
		idle();
		assertEquals(AudioOutDevice.QUIET_SPEAKER, output());
		assertFalse(audioManager().isSpeakerphoneOn());

		// With the headset plugged in, choosing the built-in microphone also moves the output to
		// the speakerphone, as the two asserts below check.
		plugHeadset(1, 1);
		AudioDeviceDescriptor mic = null;
		for (AudioDeviceDescriptor dev : audio().getAudioDevicesList(0))
			if (dev.getTypeIn() == AudioInDeviceType.MICROPHONE)
				mic = dev;
		audio().switchAudioIn(mic.getId());
		idle();
		assertEquals(AudioInDeviceType.MICROPHONE, input());
		assertEquals(AudioOutDevice.SPEAKERPHONE, output());
	}

	@Test
	public void switchToAnUnknownDeviceFailsAndKeepsTheOutput() {
		startCall();
		audio().addDevListListener(mObserver);
		// No device has id 99. The observer hears a failed switch reported for the device that
		// stays current, SPEAKERPHONE.
		audio().switchAudioOut(99);
		idle();
		assertEquals(AudioOutDevice.SPEAKERPHONE, output());
		assertTrue(mHeard.toString(), mHeard.contains("out SPEAKERPHONE false"));
	}

	@Test
	public void savedPreferredDevicesComeFirst() {
		// The saved preference holds the device's UUID. It has to be written before startCall,
		// because the device choice happens when the call starts.
		setPreference(com.vc.videochat.R.string.pr_list_available_speakers_list, device(AudioOutDevice.QUIET_SPEAKER).getUuid());
		startCall();
		assertEquals(AudioOutDevice.QUIET_SPEAKER, output());
	}

	@Test
	public void faceProximityMovesTheSpeakerToTheEarpieceAndBack() {
		startCall();
		audio().setFaceProximity(true);
		idle();
		assertEquals(AudioOutDevice.QUIET_SPEAKER, output());
		audio().setFaceProximity(false);
		idle();
		assertEquals(AudioOutDevice.SPEAKERPHONE, output());
	}

	@Test
	public void earpieceChosenByHandStaysWhenTheFaceMovesAway() {
		startCall();
		audio().switchAudioOut(device(AudioOutDevice.QUIET_SPEAKER).getId());
		idle();
		audio().setFaceProximity(true);
		// There is no idle() between the two proximity changes. Even so, an earpiece chosen by
		// hand must survive the face moving away.
		audio().setFaceProximity(false);
		idle();
		assertEquals(AudioOutDevice.QUIET_SPEAKER, output());
	}

	@Test
	public void bluetoothHeadsetTakesTheCallOnceScoConnectsAndLeavesWithIt() {
		// Must be set before the headset connects. Without it, the headset's output parameters are
		// invalid and the call stays on the speaker, as the next test shows.
		shadowOf(audioManager()).setIsBluetoothScoAvailableOffCall(true);
		startCall();
		bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED);
		assertTrue(device(AudioOutDevice.BLUETOOTH_HEADSET).getUuid().endsWith(HEADSET_ADDRESS));
		assertEquals(AudioOutDevice.BLUETOOTH_HEADSET, output());
		// The action is applied once when the headset connects and again once SCO audio connects,
		// which makes a count of 2 below.
		assertEquals(1, count("ApplyAudioAction", false, 3));

		scoAudio(AudioManager.SCO_AUDIO_STATE_CONNECTED);
		assertEquals(AudioOutDevice.BLUETOOTH_HEADSET, output());
		assertEquals(AudioInDeviceType.BLUETOOTH_HEADSET, input());
		assertTrue(audioManager().isBluetoothScoOn());
		assertEquals(2, count("ApplyAudioAction", false, 3));

		bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(AudioOutDevice.SPEAKERPHONE, output());
		assertEquals(AudioInDeviceType.MICROPHONE, input());
		assertFalse(audioManager().isBluetoothScoOn());
		assertNull(device(AudioOutDevice.BLUETOOTH_HEADSET));
	}

	@Test
	public void bluetoothHeadsetWithoutScoLeavesTheCallOnTheSpeaker() {
		startCall();
		bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED);
		assertEquals(AudioOutDevice.SPEAKERPHONE, output());
		assertTrue(device(AudioOutDevice.BLUETOOTH_HEADSET).getOutParams().isInvalid());
	}

	@Test
	public void scoThatNeverConnectsGivesTheCallBackToTheSpeaker() {
		shadowOf(audioManager()).setIsBluetoothScoAvailableOffCall(true);
		startCall();
		bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED);
		// 10 s pass with no SCO connection, so the call goes back to the speaker and microphone.
		// Each engine side is initialised twice: once at the start and once after the fallback.
		later(10000);
		assertEquals(AudioOutDevice.SPEAKERPHONE, output());
		assertEquals(AudioInDeviceType.MICROPHONE, input());
		assertEquals(2, count("InitAudioEngine", true, AudioEngineType.opensl.toInt()));
		assertEquals(2, count("InitAudioEngine", false, AudioEngineType.opensl.toInt()));
	}

	@Test
	public void muteReachesTheEngineAndOnlyThePlayersOutlivesTheCall() {
		// The player is muted before the call and the engine still receives it. At the end, the
		// player's mute survives the call while the recorder's is cleared; true selects the player
		// and false the recorder.
		audio().mutePlayer(true);
		startCall();
		assertTrue(EngineRecorder.called("MuteAudioStream", true, true));
		audio().muteRecorder(true);
		idle();
		assertTrue(audio().getMuteState(false));
		assertTrue(EngineRecorder.called("MuteAudioStream", false, true));
		audio().mutePlayer(false);
		idle();
		assertFalse(audio().getMuteState(true));
		assertTrue(EngineRecorder.called("MuteAudioStream", true, false));

		audio().mutePlayer(true);
		endCall();
		assertTrue(audio().getMuteState(true));
		assertFalse(audio().getMuteState(false));
	}

	@Test
	public void soundsPlayOnlyOutsideACallUntilReleased() {
		final Uri uri = Uri.parse("content://media/ringtone");
		// Registering a 1000 ms clip for this URI lets the shadow player prepare and start. The
		// create listener collects every player in order, so players.get(1) is the one made after
		// the call.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getAppContext(), uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		final AudioTask ring = new AudioTask(uri, AudioManager.STREAM_RING, true);
		audio().runAudioTask(ring);
		idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(AudioManager.STREAM_RING, players.get(0).getTheAudioStreamType());

		startCall();
		// Starting the call ends the ringing player. Asking to ring again during the call creates
		// no player, so the count stays at 1.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		audio().runAudioTask(ring);
		idle();
		assertEquals(1, players.size());

		endCall();
		audio().runAudioTask(new AudioTask(uri, AudioManager.STREAM_NOTIFICATION, false));
		idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		audio().releaseAudioTask();
		idle();
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}

	@Test
	public void presetForcesEchoCancellingAndTunesTheEcho() {
		startCall();
		// With the device preset left in place, the echo tune is 120 and cancelling is forced on.
		// A later setEchoOffset(80) reaches the engine as a new tune.
		assertTrue(EngineRecorder.called("AudioEchoTune", 120));
		assertTrue(EngineRecorder.called("SetEchoCancel", true));
		assertTrue(EngineRecorder.called("SetAudioCapabilites", AudioInDeviceType.MICROPHONE.toInt(),
				AudioOutDevice.SPEAKERPHONE.toInt(), 1, 2, true, false));
		audio().setEchoOffset(80);
		idle();
		assertTrue(EngineRecorder.called("AudioEchoTune", 80));
	}

	@Test
	public void echoPreferenceOffTurnsCancellingOffWithoutAPresetForcingIt() {
		// Clearing FORCE_AEC lets the preference "2" decide, and the stored int 50 becomes the
		// tune. A registered AEC descriptor gives the effect shadow a built-in canceller. It stays
		// unused until setEchoCancellerMode(0).
		App.getDevPreset().clearProperty(DevicePropertyType.FORCE_AEC);
		setPreference(com.vc.videochat.R.string.pr_list_echocancellation_setting, "2");
		PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit()
				.putInt(App.getAppContext().getString(com.vc.videochat.R.string.pr_audio_echo_tune_setting), 50).commit();
		ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
				UUID.randomUUID().toString(), "", "", ""));
		startCall();
		assertTrue(EngineRecorder.called("SetEchoCancel", false));
		assertTrue(EngineRecorder.called("SetAudioCapabilites", AudioInDeviceType.MICROPHONE.toInt(),
				AudioOutDevice.SPEAKERPHONE.toInt(), 1, 2, false, true));
		assertTrue(EngineRecorder.called("AudioEchoTune", 50));
		assertFalse(audio().isBuiltInEchoCancellation());

		audio().setEchoCancellerMode(0);
		idle();
		assertTrue(audio().isBuiltInEchoCancellation());
		assertTrue(EngineRecorder.called("SetEchoCancel", true));
	}

	@Test
	public void echoIsNotCancelledOnAHeadset() {
		App.getDevPreset().clearProperty(DevicePropertyType.FORCE_AEC);
		startCall();
		plugHeadset(1, 1);
		// The preset's forcing is cleared above, so plugging in a headset switches echo cancelling
		// off.
		assertTrue(EngineRecorder.called("SetEchoCancel", false));
	}

	@Test
	public void lostFocusStopsBothStreamsAndRegainedFocusRestartsThem() {
		startCall();
		// Focus is requested for STREAM_VOICE_CALL. The test calls the recorded listener directly
		// to simulate focus being lost and regained.
		final ShadowAudioManager.AudioFocusRequest request = shadowOf(audioManager()).getLastAudioFocusRequest();
		assertEquals(AudioManager.STREAM_VOICE_CALL, request.streamType);
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		idle();
		assertEquals(1, count("SwitchOffAudioEngine", true, AudioEngineType.opensl.toInt()));
		assertEquals(1, count("SwitchOffAudioEngine", false, AudioEngineType.opensl.toInt()));

		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle();
		// Each side has 2 inits: one from startCall and one after focus is regained. The
		// speakerphone routing is restored as well.
		assertEquals(2, count("InitAudioEngine", true, AudioEngineType.opensl.toInt()));
		assertEquals(2, count("InitAudioEngine", false, AudioEngineType.opensl.toInt()));
		assertTrue(audioManager().isSpeakerphoneOn());
	}

	@Test
	public void ringerModeLeavingVibrateStopsTheVibration() {
		startCall();
		final Vibrator vibrator = (Vibrator) App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
		App.getManagers().getHardware().getVibrationManager().vibrate(IVibrationManager.VibrationType.RING);
		// The vibrator keeps running while the ringer mode is vibrate. Moving to silent stops it,
		// and the manager then reports silent mode.
		broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_VIBRATE));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
		assertTrue(shadowOf(vibrator).isVibrating());

		broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
		assertFalse(shadowOf(vibrator).isVibrating());
		assertTrue(audio().defineIfSilentModeSetting());
	}

	@Test
	public void outputStreamChangesArePostedAndReinitChangesTheNextSessionsEngine() throws InterruptedException {
		EventBus.getDefault().register(this);
		startCall();
		// The first posted change has oldStream Integer.MIN_VALUE, so there was no earlier stream.
		assertTrue(mHeard.toString(), mHeard.contains("stream " + Integer.MIN_VALUE + " > " + AudioManager.STREAM_VOICE_CALL));
		assertEquals(AudioManager.STREAM_VOICE_CALL, audio().getOutputStream());
		endCall();

		setPreference(com.vc.videochat.R.string.pr_list_key_audio_engine_type, "0");
		// The reinit happens between calls. The engine-type preference takes effect when the next
		// session starts, which the GetAudioData call from the java engine confirms.
		audio().reqReinitNativeAudio();
		idle();
		assertEquals(AudioEngineType.java, audio().getEngineType());
		startCall();
		awaitEngineCall("GetAudioData");
	}

	/**
	 * A call that starts while Bluetooth headphones play goes on them, as music, on the java
	 * engine's player.
	 */
	@Test
	public void playingBluetoothHeadphonesTakeTheCallAsMusic() throws InterruptedException {
		setPreference(com.vc.videochat.R.string.pr_list_key_audio_engine_type, "0");
		EventBus.getDefault().register(this);
		// An A2DP connection that is already playing before the call starts routes the call to
		// Bluetooth headphones on STREAM_MUSIC.
		bluetooth(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED);
		bluetooth(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED, BluetoothA2dp.STATE_PLAYING);
		startCall();
		assertEquals(AudioManager.STREAM_MUSIC, audio().getOutputStream());
		assertTrue(mHeard.toString(), mHeard.contains("stream " + Integer.MIN_VALUE + " > " + AudioManager.STREAM_MUSIC));
		assertEquals(AudioOutDevice.BLUETOOTH_HEADPHONES, output());
		awaitEngineCall("GetAudioData");
	}

	@Test
	public void callStartsAndEndsBothStreamsOnTheNativeEngine() {
		startCall();
		assertTrue(EngineRecorder.called("InitAudioEngine", true, AudioEngineType.opensl.toInt()));
		assertTrue(EngineRecorder.called("InitAudioEngine", false, AudioEngineType.opensl.toInt()));
		assertTrue(EngineRecorder.called("ApplyAudioAction", true, 3));
		assertTrue(EngineRecorder.called("ApplyAudioAction", false, 3));
		assertEquals(AudioOutDevice.SPEAKERPHONE, output());
		assertEquals(AudioInDeviceType.MICROPHONE, input());
		// During the call the mode is MODE_IN_COMMUNICATION with the speaker on; after it the mode
		// is back to MODE_NORMAL and there is no current output.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager().getMode());
		assertTrue(audioManager().isSpeakerphoneOn());

		endCall();
		assertTrue(EngineRecorder.called("SwitchOffAudioEngine", true, AudioEngineType.opensl.toInt()));
		assertTrue(EngineRecorder.called("SwitchOffAudioEngine", false, AudioEngineType.opensl.toInt()));
		assertTrue(EngineRecorder.called("AudioSessionDone"));
		assertNull(audio().getCurrentDevice(1));
		assertEquals(AudioManager.MODE_NORMAL, audioManager().getMode());
	}
}
