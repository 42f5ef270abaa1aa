/*
 * Runs ExternalSchemeHelperService on link strings and checks how it connects, logs in, calls,
 * joins, opens screens and reports results. The engine's FSM state, peer statuses, server address
 * and recorded calls all come from EngineRecorder. start builds an intent from a link and a wait
 * time, starts the service with the next start id and idles the main looper for a second. engine
 * feeds FSM transitions through the login callback, and the class collects each
 * EventConferenceResult it hears. Static login fields are reset before each test, and every
 * started service is destroyed and the bus registration dropped after it.
 */
package com.vc.service;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.vc.app.App;
import com.vc.data.chat.ChatPage;
import com.vc.data.contacts.MyProfile;
import com.vc.data.enums.CallState;
import com.vc.data.enums.PeerStatus;
import com.vc.data.preference.PreferencesManager;
import com.vc.gui.activities.Call;
import com.vc.gui.activities.ScreenActivity;
import com.vc.intent.CustomIntent;
import com.vc.intent.EventConferenceFinish;
import com.vc.intent.EventConferenceResult;
import com.vc.testing.EngineRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

import static com.vc.testing.CallRun.bytes;
import static com.vc.testing.CallRun.login;
import static com.vc.testing.CallRun.manager;
import static com.vc.testing.EngineRecorder.called;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class ExternalSchemeHelperServiceTest {
	/**
	 * Every service started in a test, kept so close can destroy them all.
	 */
	private final List<ServiceController<ExternalSchemeHelperService>> mServices = new ArrayList<>();
	/**
	 * Result codes in the order EventConferenceResult events arrive.
	 */
	private final List<Integer> mResults = new ArrayList<>();

	/**
	 * The service keeps its login state in static fields: each test starts as a new process.
	 */
	@Before
	public void open() throws Exception {
		// The fields are set by reflection, so renaming either one in the service makes every test
		// here fail with NoSuchFieldException.
		setStatic("tempLoginStatus", "0");
		setStatic("hasConnectedToPreviousServer", false);
		EventBus.getDefault().register(this);
	}

	@After
	public void close() {
		for (ServiceController<ExternalSchemeHelperService> service : mServices) {
			service.destroy();
		}
		EventBus.getDefault().unregister(this);
	}

	public void onEvent(EventConferenceResult event) {
		mResults.add(event.getResult());
	}

	private static void setStatic(String name, Object value) throws Exception {
		Field field = ExternalSchemeHelperService.class.getDeclaredField(name);
		// setAccessible lets the field be written whatever its access modifier; a null instance
		// works because the field is static.
		field.setAccessible(true);
		field.set(null, value);
	}

	private ServiceController<ExternalSchemeHelperService> start(String link, long waitMs) {
		Intent intent = ExternalSchemeHelperService.generateIntent(App.getAppContext(), link, waitMs);
		ServiceController<ExternalSchemeHelperService> service =
				Robolectric.buildService(ExternalSchemeHelperService.class, intent).create().startCommand(0, mServices.size() + 1);
		mServices.add(service);
		idle();
		return service;
	}

	/**
	 * The engine's FSM moves on, as its callback reports it.
	 */
	private static void engine(int... states) {
		// States are read as neighbouring pairs: engine(0, 1, 2) sends 0 to 1 and then 1 to 2,
		// setting fsmState to the new state before each callback and idling after it.
		for (int i = 1; i < states.length; i++) {
			EngineRecorder.fsmState = states[i];
			login().OnFSMStateChanged(states[i - 1], states[i]);
			idle();
		}
	}

	/**
	 * The service waits a moment before it calls, joins or goes on from a connected server.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static boolean stopped(ServiceController<ExternalSchemeHelperService> service) {
		return shadowOf(service.get()).isStoppedBySelf();
	}

	private static Intent nextScreen() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String server() {
		return new PreferencesManager(App.getAppContext()).getServerIp();
	}

	@Test
	public void connectsToTheLinksHostAndFallsBackToTheNext() {
		// The h value lists hosts separated by commas; the first is stored as the server and
		// connected to.
		start("h=one.example.com,two.example.com&login=alice&password=secret", 0);
		assertEquals("one.example.com", server());
		assertTrue(called("ConnectServer", "one.example.com", 0));

		// Reaching FSM state 1 alone does not move on to the second host.
		engine(0, 1);
		assertEquals("one.example.com", server());
		assertFalse(called("ConnectServer", "two.example.com", 0));

		// Only the server-unavailable callback moves on to the next host, and no ConnectService
		// call follows.
		login().OnServerUnavailable();
		idle();
		assertEquals("two.example.com", server());
		assertTrue(called("ConnectServer", "two.example.com", 0));
		assertFalse(called("ConnectService"));
	}

	@Test
	public void anEncodedPasswordIsDecodedOnce() {
		EngineRecorder.fsmState = 2;
		// With FSM state 2 the service logs in at once; decoded a single time, p%26ss%2B1%25 turns
		// its %26, %2B and %25 into &, + and %, giving p&ss+1%.
		start("login=alice&password=p%26ss%2B1%25", 0);
		assertTrue(called("LoginUser", "alice", "p&ss+1%", true, true));
	}

	@Test
	public void aLinksCallWaitsASecondWhileTheMainThreadRunsOn() {
		EngineRecorder.fsmState = 3;
		EngineRecorder.peerStatus.put("alice", PeerStatus.ONLINE.toInt());
		final List<CallState> halfway = new ArrayList<>();
		// This runnable fires at 500 ms while start idles the looper for a second and still sees
		// IDLE, so the call is placed only after a delay.
		new Handler(Looper.getMainLooper()).postDelayed(() -> halfway.add(manager().getCallState()), 500);
		start("alice", 0);
		assertEquals(Arrays.asList(CallState.IDLE), halfway);
		assertEquals(CallState.PLACE_CALL, manager().getCallState());
	}

	@Test
	public void logsInOnceConnectedWithANewIdAndStaysConnected() {
		EngineRecorder.login = "old";
		// MyProfile's id follows EngineRecorder.login, so changing it before the FSM reaches 2
		// makes the login arrive with a new id.
		assertEquals("old", MyProfile.getMyId());
		ServiceController<ExternalSchemeHelperService> service = start("h=localhost&login=alice&password=secret&encrypt=0", 0);
		assertTrue(called("ConnectServer", "localhost", 0));
		EngineRecorder.login = "alice";
		engine(0, 1, 2);

		// encrypt=0 in the link shows up as the false third argument of LoginUser; links without
		// it pass true.
		assertTrue(called("LoginUser", "alice", "secret", false, true));
		assertFalse(called("DisconnectServer"));
		assertEquals("alice", MyProfile.getMyId());
		assertTrue(stopped(service));
	}

	@Test
	public void callsAWaitedPeerWhenItComesOnline() {
		EngineRecorder.fsmState = 3;
		// A wait of 60000 ms keeps the service waiting for bob; an update while bob is not online
		// places no call.
		start("bob", 60000);
		login().OnPeerStatusUpdated(bytes("bob"));
		idle();
		assertEquals(CallState.IDLE, manager().getCallState());

		EngineRecorder.peerStatus.put("bob", PeerStatus.ONLINE.toInt());
		login().OnPeerStatusUpdated(bytes("bob"));
		idle();
		assertEquals(CallState.PLACE_CALL, manager().getCallState());
		assertEquals("bob", manager().getInterlocutorId());
		assertEquals(Call.class.getName(), nextScreen().getComponent().getClassName());
		// Two more minutes pass with no result, so a placed call ends the wait without the timeout
		// result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertTrue(mResults.isEmpty());
	}

	@Test
	public void joinsAMultiConferenceAndCallsAHotQueryHost() {
		EngineRecorder.fsmState = 3;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		start("room42?conftype=multi", 0);
		assertTrue(called("JoinConference", "room42"));
		assertTrue(manager().isGroupCall());
		// The group call is finished so the hotquery link starts from an ended call.
		manager().finishCall();

		// A host with MULTIHOST status under conftype=hotquery is called point to point at once,
		// although the link asks to wait 60000 ms.
		EngineRecorder.peerStatus.put("host7", PeerStatus.MULTIHOST.toInt());
		start("host7?conftype=hotquery", 60000);
		assertEquals(CallState.PLACE_CALL, manager().getCallState());
		assertEquals("host7", manager().getInterlocutorId());
		assertTrue(manager().isP2PCall());
	}

	@Test
	public void opensChatAndProfileAndRefusesAddressBookActions() {
		EngineRecorder.fsmState = 3;
		// The login id is the owner whose opened chats are looked up below.
		EngineRecorder.login = "me";
		start("alice?do=chat", 0);
		List<ChatPage> pages = App.getManagers().getData().getChatDbManager().getOpenedChats("me", 10, false);
		assertEquals("alice", pages.get(0).interlocutorId);
		assertEquals(ScreenActivity.Chat.class.getName(), nextScreen().getComponent().getClassName());

		start("alice?do=profile", 0);
		Intent profile = nextScreen();
		assertEquals(ScreenActivity.UserProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals("alice", profile.getStringExtra(CustomIntent.EXTRA_PEER_ID));

		ServiceController<ExternalSchemeHelperService> ban = start("alice?do=ban", 0);
		// An address-book action such as ban shows a toast, stops the service and opens no screen.
		assertEquals("Video Chat: this action can not be performed.", ShadowToast.getTextOfLatestToast());
		assertTrue(stopped(ban));
		assertNull(nextScreen());
	}

	@Test
	public void forcedTemporaryLoginRestoresThePreviousServer() {
		// The stored home server is what the temporary login must put back afterwards.
		new PreferencesManager(App.getAppContext()).putServerIp("home.example.com");
		EngineRecorder.fsmState = 3;
		ServiceController<ExternalSchemeHelperService> service =
				start("h=temp.example.com&login=guest&password=pw&templogin=1&force=1", 0);
		// force=1 on a logged-in engine (FSM 3) logs out first, and the service keeps running
		// through OnLogout.
		assertTrue(called("Logout", true));
		login().OnLogout();
		assertFalse(stopped(service));

		// Going 3, 2, 1, 2 connects to the temp server and logs the guest in, with templogin
		// showing as the false last argument of LoginUser; the home server is then stored and
		// connected again.
		engine(3, 2, 1, 2);
		assertTrue(called("ConnectServer", "temp.example.com", 0));
		assertTrue(called("LoginUser", "guest", "pw", true, false));
		assertEquals("home.example.com", server());
		assertTrue(called("ConnectServer", "home.example.com", 0));

		// Reaching state 2 again on the home server ends the service without disconnecting.
		engine(2, 1, 2);
		assertTrue(stopped(service));
		assertFalse(called("DisconnectServer"));
	}

	@Test
	public void reportsResultsAndStopsWhenDone() throws Exception {
		EngineRecorder.fsmState = 3;
		EngineRecorder.peerStatus.put("alice", PeerStatus.ONLINE.toInt());
		// The server-change flag is raised here so the check after the call shows that finishing
		// the call clears it.
		App.getManagers().getAppLogic().getConnectionChangesHandler().setServerChange(true);
		ServiceController<ExternalSchemeHelperService> call = start("alice", 0);
		assertEquals(CallState.PLACE_CALL, manager().getCallState());
		assertFalse(stopped(call));

		// Finishing the call reports result 0 and stops the service.
		manager().onCallFinished();
		idle();
		assertEquals(Arrays.asList(0), mResults);
		assertTrue(stopped(call));
		assertFalse(called("DisconnectServer"));
		assertFalse(App.getManagers().getAppLogic().getConnectionChangesHandler().isServerChange());

		ServiceController<ExternalSchemeHelperService> wait = start("bob", 60000);
		Intent bind = new Intent(App.getAppContext(), ExternalSchemeHelperService.class);
		// Binding yields a Messenger; MSG_CANCEL_WAITING ends the wait with result 4, and no
		// timeout result is added after two more minutes.
		new Messenger(wait.get().onBind(bind)).send(Message.obtain(null, ExternalSchemeHelperService.MSG_CANCEL_WAITING));
		idle();
		assertTrue(stopped(wait));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals(Arrays.asList(0, 4), mResults);
	}

	@Test
	public void aWaitThatEndsIsNotComplete() {
		EngineRecorder.fsmState = 3;
		ServiceController<ExternalSchemeHelperService> service = start("bob", 60000);
		assertFalse(stopped(service));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		// A wait that runs out reports 1 and stops the service without placing a call.
		assertEquals(Arrays.asList(1), mResults);
		assertTrue(stopped(service));
		assertEquals(CallState.IDLE, manager().getCallState());
	}

	@Test
	public void cookieAutologinDropsTheLinksCredentialsAndHost() {
		// autoLoginType 1 makes autologin available, so the link's host and credentials are
		// dropped for ConnectLast and no server address is stored.
		EngineRecorder.autoLoginType = 1;
		assertTrue(MyProfile.isAutologinAvailable());
		ServiceController<ExternalSchemeHelperService> service = start("h=video.example.com&login=alice&password=secret", 0);
		assertTrue(called("ConnectLast"));
		assertEquals("", server());
		assertTrue(stopped(service));
	}

	@Test
	public void startsFromTheEnginesState() {
		// An intent without a link stops the service at once; it is built by hand because start
		// always passes a link.
		ServiceController<ExternalSchemeHelperService> empty = Robolectric.buildService(ExternalSchemeHelperService.class,
				new Intent(App.getAppContext(), ExternalSchemeHelperService.class)).create().startCommand(0, 1);
		mServices.add(empty);
		assertTrue(stopped(empty));

		// In FSM state 5 the service neither connects to the link's host nor stops.
		EngineRecorder.fsmState = 5;
		ServiceController<ExternalSchemeHelperService> inCall = start("h=video.example.com&alice", 0);
		assertFalse(stopped(inCall));
		assertFalse(called("ConnectServer", "video.example.com", 0));

		EngineRecorder.fsmState = 2;
		// In FSM state 2 the service skips connecting and goes straight to LoginUser.
		start("login=alice&password=secret", 0);
		assertTrue(called("LoginUser", "alice", "secret", true, true));
	}

	@Test
	public void aKeyWithAnEmptyValueIsNotCalledAsAPeer() {
		EngineRecorder.fsmState = 3;
		// An empty login value must be neither called as a peer nor used for LoginUser; each
		// recorded call's text starts with a bracket and the call name.
		start("login=&password=pw", 0);
		assertEquals(CallState.IDLE, manager().getCallState());
		for (String call : EngineRecorder.calls) {
			assertFalse(call, call.startsWith("[MakeCallP2P") || call.startsWith("[LoginUser"));
		}
	}

	@Test
	public void anUnchangedServerGoesOnWithTheLogin() {
		EngineRecorder.fsmState = 2;
		// When the engine's server address already matches the link's host, no ConnectServer is
		// made and the login goes on.
		EngineRecorder.serverAddress = "video.example.com";
		start("h=video.example.com&login=alice&password=secret", 0);
		assertFalse(called("ConnectServer", "video.example.com", 0));
		assertTrue(called("LoginUser", "alice", "secret", true, true));
	}
}
