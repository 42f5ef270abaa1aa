/*
 * Drives NotificationsStorage against the chat history database and reads back what it posts
 * through Robolectric's shadow NotificationManager: titles, texts, inbox lines, counts, action
 * buttons, channels, large icons and the screens that content, action and delete intents open.
 * Each test begins with the recorder's login set to me and its fsm state to 3, no posted
 * notifications, no blocked chat peers and no recorded service starts, and ends with
 * CallRun.close(). Messages are first written to the shared database through received or sent;
 * only the following update call rebuilds the matching notification, so that order matters.
 */
package com.vc.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.vc.app.App;
import com.vc.data.NotificationsStorage.NotifyType;
import com.vc.data.chat.ChatPage;
import com.vc.data.enums.ContactTab;
import com.vc.data.enums.JniConferenceType;
import com.vc.gui.activities.Call;
import com.vc.gui.activities.ScreenActivity;
import com.vc.interfaces.IChatHistoryDatabaseManager;
import com.vc.intent.CustomIntent;
import com.vc.service.AppNotificationService;
import com.vc.service.CleanerService;
import com.vc.testing.CallRun;
import com.vc.testing.EngineRecorder;
import com.vc.videochat.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class NotificationsStorageTest {
	@Before
	public void start() {
		// The local side of every stored message is me, and the storage reads its own id from the
		// recorder, so these must match.
		EngineRecorder.login = "me";
		EngineRecorder.fsmState = 3;
		// The storage comes from getInstance each time, so anything it posted or blocked earlier
		// is wiped here; clearing the started services lets the app-state test read only the
		// starts it caused.
		storage().clearAll();
		storage().unBlockAllChatNotify();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
	}

	@After
	public void close() {
		// Ends any call a test started, so the next test does not begin inside it.
		new CallRun().close();
	}

	private static NotificationsStorage storage() {
		return NotificationsStorage.getInstance();
	}

	private static IChatHistoryDatabaseManager db() {
		return App.getManagers().getData().getChatDbManager();
	}

	private static NotificationManager manager() {
		return (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static ShadowNotificationManager bar() {
		return shadowOf(manager());
	}

	/**
	 * Stores an incoming message to me with the same flag pattern as incoming messages in
	 * ChatHistoryDatabaseManagerTest, which leaves it unread and so picked up by updateChatNotify.
	 */
	private static void received(String from, String text, long date) {
		db().addMsgToHistory(from, "me", text, date, true, false, true, false, null);
	}

	/**
	 * The seventh argument is false, so the message is stored as not yet sent and
	 * getNotSendMessages returns it; the date is null and the text is always hello.
	 */
	private static void sent(String to) {
		db().addMsgToHistory("me", to, "hello", null, false, true, false, false, null);
	}

	/**
	 * The one notification shown: its id, checked to be the only one.
	 */
	private static int shown() {
		// The count is asserted before indexing the active notifications, so an empty bar fails
		// the assertion instead of throwing an index error.
		assertEquals(1, bar().size());
		return manager().getActiveNotifications()[0].getId();
	}

	/**
	 * String.valueOf turns a missing extra into the text null rather than throwing, so an absent
	 * title or text shows up as a plain mismatch; lines does the same through Arrays.toString.
	 */
	private static String title(int id) {
		return String.valueOf(bar().getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static String text(int id) {
		return String.valueOf(bar().getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static String lines(int id) {
		return Arrays.toString(bar().getNotification(id).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	/**
	 * A notification without actions has a null array, which the loop guard treats as no buttons,
	 * giving [].
	 */
	private static String buttons(int id) {
		List<String> titles = new ArrayList<>();
		Notification.Action[] actions = bar().getNotification(id).actions;
		for (int i = 0; actions != null && i < actions.length; i++) {
			titles.add(actions[i].title.toString());
		}
		return titles.toString();
	}

	private static Intent opens(int id) {
		// The saved intent is the one the PendingIntent was built from, read through the shadow
		// without firing it.
		return shadowOf(bar().getNotification(id).contentIntent).getSavedIntent();
	}

	private static Class<?> screen(Intent intent) {
		try {
			// Maps the explicit component to its class so assertions compare against activity
			// classes; a name that cannot be loaded becomes an AssertionError so the test fails
			// rather than erroring.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static HashSet<String> peers(String... ids) {
		return new HashSet<>(Arrays.asList(ids));
	}

	/**
	 * The host's part on a swipe: it starts the service of the notification's delete intent.
	 */
	private static void swipe(int id) {
		Intent intent = shadowOf(bar().getNotification(id).deleteIntent).getSavedIntent();
		// Start id 1 delivers the delete intent as the service's first command.
		Robolectric.buildService(CleanerService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void chatNotificationShowsUnreadMessages() {
		received("alice", "first", 1000);
		received("alice", "<b>second</b>", 2000);
		storage().updateChatNotify(true);

		int id = shown();
		assertEquals("alice", title(id));
		assertEquals("second", text(id));
		assertEquals("[alice: second, alice: first]", lines(id));
		assertEquals(2, bar().getNotification(id).number);
		assertEquals("[Reply, Call back]", buttons(id));
		assertEquals(ScreenActivity.Chat.class, screen(opens(id)));
		assertEquals("alice", opens(id).getStringExtra(CustomIntent.EXTRA_PEER_ID));

		// A message from a second peer switches the same notification id to the multi-peer form:
		// the title counts all three messages, the text is sender then text of the newest, and
		// only Reply remains.
		received("bob", "hi", 3000);
		storage().updateChatNotify(true);
		assertEquals(id, shown());
		assertEquals("3 new messages", title(id));
		assertEquals("bob : hi", text(id));
		assertEquals(3, bar().getNotification(id).number);
		assertEquals("[Reply]", buttons(id));
	}

	@Test
	public void deliveredMessagesListEachRecipientOnce() {
		sent("bob");
		sent("carol");
		sent("bob");
		storage().updateSentMessagesNotify(db().getNotSendMessages("me"));

		int id = shown();
		assertEquals("Messages were delivered to:", title(id));
		assertEquals("[bob, carol]", lines(id));
		assertEquals(2, bar().getNotification(id).number);
		assertEquals(ScreenActivity.ContactTabs.class, screen(opens(id)));
		assertEquals(CustomIntent.ACTION_OPEN_CONTACT_TAB, opens(id).getAction());
		assertEquals(ContactTab.Chats.toInt(), opens(id).getIntExtra(App.getAppContext().getString(R.string.extra_activity_for_open_state), -1));

		// subList(0, 1) keeps only the first row, whose recipient is the first peer sent to, so a
		// single recipient makes the tap open that peer's chat instead; null then removes the
		// notification.
		storage().updateSentMessagesNotify(db().getNotSendMessages("me").subList(0, 1));
		assertEquals(id, shown());
		assertEquals(ScreenActivity.Chat.class, screen(opens(id)));
		assertEquals("bob", opens(id).getStringExtra(CustomIntent.EXTRA_PEER_ID));

		storage().updateSentMessagesNotify(null);
		assertEquals(0, bar().size());
	}

	@Test
	public void newContactsAddUpToTheOnesShown() {
		storage().updatePeerAddedNotify(peers("dave"));
		int id = shown();
		assertEquals("New contact added", title(id));
		assertEquals("dave has joined you", text(id));
		assertEquals(ScreenActivity.UserProfile.class, screen(opens(id)));
		assertEquals("dave", opens(id).getStringExtra(CustomIntent.EXTRA_PEER_ID));

		storage().updatePeerAddedNotify(peers("erin"));
		storage().updatePeerAddedNotify(peers("frank"));
		assertEquals(id, shown());
		assertEquals("New contacts added", title(id));
		assertEquals("dave,erin,frank joined you", text(id));
		assertEquals(3, bar().getNotification(id).number);
		assertEquals(ScreenActivity.ContactTabs.class, screen(opens(id)));
		assertEquals(ContactTab.AddressBook.toInt(), opens(id).getIntExtra(App.getAppContext().getString(R.string.extra_activity_for_open_state), -1));
	}

	@Test
	public void logoutAndCameBackNotificationsPostOneEach() {
		storage().createNotify(NotifyType.LOGOUT, "Logged out", "Log in again", "Logged out", null);
		int logout = shown();
		assertEquals("Logged out", title(logout));
		assertEquals(ScreenActivity.Login.class, screen(opens(logout)));

		storage().createNotify(NotifyType.LOGOUT, "Logged out", "Log in again", "Logged out", null);
		storage().createNotify(NotifyType.PLACE_CALL_CAME_BACK, "Call", "Back to the call", "Call", "bob");
		storage().createNotify(NotifyType.PLACE_CALL_CAME_BACK, "Call", "Back to the call", "Call", "bob");
		storage().createNotify(NotifyType.RECEIVE_CALL_CAME_BACK, "Call", "Back to the call", "Call", "bob");
		assertEquals(3, bar().size());
		// The order of getAllNotifications is not relied on; each notification is matched to its
		// expected screen by its title.
		for (Notification notification : bar().getAllNotifications()) {
			Class<?> expected = "Logged out".equals(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
					? ScreenActivity.Login.class : Call.class;
			assertEquals(expected, screen(shadowOf(notification.contentIntent).getSavedIntent()));
		}

		storage().clearNotify(NotifyType.LOGOUT);
		assertEquals(2, bar().size());
		storage().clearAll();
		assertEquals(0, bar().size());
	}

	@Test
	public void appStateRunsTheServiceInTheForeground() {
		storage().updateAppStateNotify();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CustomIntent.ACTION_START_SERVICE_FOREGROUND, start.getAction());
		ServiceController<AppNotificationService> service =
				Robolectric.buildService(AppNotificationService.class, start).create().startCommand(0, 1);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Online", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(shadowOf(service.get()).isForegroundStopped());

		storage().stopAppStateNotify();
		Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CustomIntent.ACTION_START_SERVICE_BACKGROUND, stop.getAction());
		// withIntent reuses the same service instance, so start id 2 delivers the background
		// action to the running service, which must leave the foreground and stop itself.
		service.withIntent(stop).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void newMessagesAlertAndRedrawsAreQuiet() {
		received("alice", "hi", 1000);
		storage().updateChatNotify(true);
		int id = shown();
		assertEquals("alerts", bar().getNotification(id).getChannelId());
		assertEquals(NotificationsStorage.HEADS_UP_NOTIFICATION_PRIORITY, bar().getNotification(id).priority);
		// actions[0] is Reply, matching the button order asserted in the chat test.
		Intent reply = shadowOf(bar().getNotification(id).actions[0].actionIntent).getSavedIntent();
		assertEquals(ScreenActivity.Chat.class, screen(reply));
		assertEquals("alice", reply.getStringExtra(NotificationsStorage.NOTIFICATION_ACTION_TYPE_MESSAGE));
		assertEquals(id, reply.getIntExtra(NotificationsStorage.EXTRA_NOTIFICATION_ID, 0));

		storage().updateChatNotify(false);
		assertEquals("quiet", bar().getNotification(id).getChannelId());
	}

	@Test
	public void chatShowsThePeersPictureElseTheMessageIcon() {
		received("alice", "hi", 1000);
		storage().updateChatNotify(true);
		assertEquals(0xFF2F6FD0, largeIconColor(shown()));

		// A 200x100 bitmap filled with red and PNG-encoded; PNG is lossless and ignores the
		// quality argument, so the decoded pixel compares exactly to Color.RED.
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		EngineRecorder.picture = png.toByteArray();
		storage().updateChatNotify(false);
		assertEquals(Color.RED, largeIconColor(shown()));
	}

	private static int largeIconColor(int id) {
		// getBitmap requires the large icon to be bitmap-backed; both icons in these tests are
		// read through it.
		return bar().getNotification(id).getLargeIcon().getBitmap().getPixel(1, 1);
	}

	@Test
	public void groupChatDuringGroupCallIsQuietWithReplyOnly() {
		EngineRecorder.conferenceType = JniConferenceType.CT_PUBLIC.ordinal();
		EngineRecorder.conferenceSid = "sid1";
		EngineRecorder.conferenceName = "Team";
		CallRun.engine().OnConferenceCreated(0);
		// Empty recipient, group flag true and chat id sid1 store it as a message of the running
		// conference's chat.
		db().addMsgToHistory("carol", "", "hello", 1000L, true, false, true, true, "sid1");
		storage().updateChatNotify(true);

		int id = shown();
		assertEquals("Team", title(id));
		assertEquals("[Team: hello]", lines(id));
		assertEquals("[Reply]", buttons(id));
		assertEquals("sid1", opens(id).getStringExtra(CustomIntent.EXTRA_CHAT_ID));
		assertEquals("quiet", bar().getNotification(id).getChannelId());
	}

	@Test
	public void chatLeavesOutBlockedPeersAndClearsWhenNoneLeft() {
		received("alice", "hi", 1000);
		received("bob", "hey", 2000);
		storage().blockChatNotify("bob");
		storage().updateChatNotify(true);
		int id = shown();
		assertEquals("[alice: hi]", lines(id));
		assertEquals("[Reply, Call back]", buttons(id));

		db().markChatAsRead("me", new ChatPage("alice", "", 0, false, null));
		storage().updateChatNotify(false);
		assertEquals(0, bar().size());
	}

	@Test
	public void swipeForgetsChatAndNewContactNotifications() {
		received("alice", "hi", 1000);
		storage().updateChatNotify(true);
		int chat = shown();
		swipe(chat);
		assertEquals(0, bar().size());
		storage().updateChatNotify(false);
		assertNotEquals(chat, shown());
		// Removes the chat notification so the following shown() calls see only the contact one.
		storage().clearChatNotify();

		storage().updatePeerAddedNotify(peers("dave"));
		swipe(shown());
		storage().updatePeerAddedNotify(peers("erin"));
		assertEquals("erin has joined you", text(shown()));
	}

	@Test
	public void newContactsNeedLoginAndNamedPeers() {
		EngineRecorder.fsmState = 0;
		storage().updatePeerAddedNotify(peers("dave"));
		assertEquals(0, bar().size());

		EngineRecorder.fsmState = 3;
		try {
			storage().updatePeerAddedNotify(peers("dave", ""));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(0, bar().size());
	}
}
