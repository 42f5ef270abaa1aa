/*
 * Exercises the chat-history database behind IChatHistoryDatabaseManager, taken from the app's
 * managers storage, through helpers that insert incoming, outgoing and group messages with fixed
 * flag patterns. Tests write rows, then read them back as counts, cursors, and ChatMessage or
 * ChatPage lists, covering unread tracking, the outbox of unsent messages, opened-chat pages, the
 * newest message per chat, buzz flags, deletion per owner and argument checks. Several where
 * clauses name table columns directly, so they depend on the schema.
 */
package com.vc.data.db;

import android.database.Cursor;

import com.vc.app.App;
import com.vc.data.chat.ChatMessage;
import com.vc.data.chat.ChatPage;
import com.vc.interfaces.IChatHistoryDatabaseManager;
import com.vc.security.ManagersStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.vc.data.enums.NotifyVisibilityType.APP_AND_STATUS_BAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryDatabaseManagerTest {
	private static final String ME = "me";
	/**
	 * Single-column projection, so text() reads column 0 as the message text.
	 */
	private static final String[] MESSAGE = {"message"};
	private IChatHistoryDatabaseManager mDb;

	@Before
	public void setUp() {
		mDb = App.getManagers().getData().getChatDbManager();
	}

	private void incoming(String from, String msg, long date) {
		// Stored sent and unread, outside any group; it counts as unread until markChatAsRead.
		mDb.addMsgToHistory(from, ME, msg, date, true, false, true, false, null);
	}

	private void outgoing(String to, String msg, long date, boolean sent) {
		// The sent flag decides whether the row appears in getNotSendMessages.
		mDb.addMsgToHistory(ME, to, msg, date, false, true, sent, false, null);
	}

	private void inGroup(String chatId, String from, String msg, long date) {
		// Group flag true with a chat id; the recipient is still ME.
		mDb.addMsgToHistory(from, ME, msg, date, true, false, true, true, chatId);
	}

	private static String text(Cursor cursor) {
		// Reads the first row's first column and closes the cursor, so a cursor passed here cannot
		// be used again.
		cursor.moveToFirst();
		String text = cursor.getString(0);
		cursor.close();
		return text;
	}

	private static List<String> texts(List<ChatMessage> msgs) {
		List<String> texts = new ArrayList<>();
		for (ChatMessage msg : msgs) {
			texts.add(msg.message);
		}
		return texts;
	}

	private static ChatPage peer(String id) {
		// A peer page is keyed by interlocutor id with an empty chat id; group() is the reverse
		// with the group flag set.
		return new ChatPage(id, "", 0, false, "");
	}

	private static ChatPage group(String chatId) {
		return new ChatPage("", chatId, 0, true, "");
	}

	@Test
	public void storesMessagesAndReadsAChatBack() {
		incoming("alice", "first", 100L);
		outgoing("alice", "second", 200L, true);
		inGroup("chat1", "bob", "to all", 150L);
		String where = "multi_recipient = ? AND (userid_from = ? OR userid_to = ?)";
		String[] args = {"0", "alice", "alice"};

		assertEquals(2, mDb.getMsgsCount(where, args));
		assertEquals(1, mDb.getMsgsCount("chat_id = ?", new String[]{"chat1"}));
		assertEquals("first", text(mDb.getChatHistoryRow(MESSAGE, where, args, 0)));
		assertEquals("first", text(mDb.getChatHistoryRow(MESSAGE, where, args, 1, true)));
		Cursor ids = mDb.getMsgsIds(where, args);
		ids.moveToLast();
		assertEquals("second", text(mDb.getChatHistoryRow(MESSAGE, ids.getLong(0))));
		ids.close();
	}

	@Test
	public void unreadMessagesFeedTheNotificationsUntilRead() {
		incoming("alice", "a1", 100L);
		incoming("alice", "a2", 300L);
		incoming("bob", "b1", 200L);
		outgoing("bob", "mine", 400L, true);
		inGroup("chat1", "carol", "g1", 500L);

		assertEquals(2, mDb.getUnreadPeerMsgsCount(ME, "ALICE"));
		assertEquals(Arrays.asList("alice", "alice", "bob"), mDb.getUnreadPeers(ME, false));
		ArrayList<ChatMessage> notify = mDb.getNotifyMessages(ME, APP_AND_STATUS_BAR);
		Collections.sort(notify);
		assertEquals(Arrays.asList("a2", "b1", "a1"), texts(notify));
		assertEquals(Arrays.asList("g1"), texts(mDb.getGroupNotifyMessages("chat1", APP_AND_STATUS_BAR)));

		assertEquals(2, mDb.markChatAsRead(ME, peer("Alice")));
		mDb.markChatAsRead(ME, group("chat1"));
		assertEquals(0, mDb.getUnreadPeerMsgsCount(ME, "ALICE"));
		assertEquals(Arrays.asList("b1"), texts(mDb.getNotifyMessages(ME, APP_AND_STATUS_BAR)));
		assertTrue(mDb.getGroupNotifyMessages("chat1", APP_AND_STATUS_BAR).isEmpty());
	}

	@Test
	public void unsentMessagesWaitInTheOutbox() {
		outgoing("alice", "queued", 100L, false);
		outgoing("bob", "delivered", 200L, true);

		List<ChatMessage> outbox = mDb.getNotSendMessages(ME);
		assertEquals(1, outbox.size());
		assertEquals("alice", outbox.get(0).interlocutor);
		assertEquals("queued", outbox.get(0).message);
		mDb.markMessagesAsSend(ME);
		assertTrue(mDb.getNotSendMessages(ME).isEmpty());
	}

	@Test
	public void openedChatsComeBackWithTheirDates() {
		long now = System.currentTimeMillis();
		// A new ManagersStorage hands out the same database manager instance, so both see the same
		// data.
		assertSame(mDb, new ManagersStorage().getData().getChatDbManager());
		mDb.openChat(ME, "alice");
		// An empty peer id with a chat id and title opens a group page.
		mDb.openChat(ME, "", "chat1", "Team");
		mDb.openChat(ME, "", "chat2", "Friends");
		incoming("alice", "hi", 100L);
		incoming("bob", "hello", 100L);
		inGroup("chat2", "carol", "g", 100L);

		// A page also appears for a peer whose message arrives without an opened chat. Pages with
		// new messages carry dates more than five seconds past the test start rather than their
		// message dates of 100, and come before pages without; the group page with a message
		// reports a count of 1.
		List<ChatPage> peers = mDb.getOpenedChats(ME, 10, false);
		assertEquals(2, peers.size());
		assertEquals("alice", peers.get(0).interlocutorId);
		assertTrue(peers.get(0).getDate() > now + 5000);
		assertEquals("bob", peers.get(1).interlocutorId);
		List<ChatPage> groups = mDb.getOpenedChats(ME, 10, true);
		assertEquals(2, groups.size());
		assertEquals("chat2", groups.get(0).chatId);
		assertEquals("Friends", groups.get(0).chatTitle);
		assertEquals(1, groups.get(0).msgCount);
		assertTrue(groups.get(0).getDate() > now + 5000);
		assertEquals("Team", groups.get(1).chatTitle);
	}

	@Test
	public void savedChatPagesOpenAndClose() {
		// Saving updates the listed pages and keeps unlisted ones: after the second save both peer
		// pages and the group page remain, and the re-saved page's date is 200, placing it after
		// the page dated 400.
		mDb.saveOpenedChats(ME, Arrays.asList(new ChatPage("alice", "", 500L, false, ""),
				new ChatPage("bob", "", 400L, false, ""), new ChatPage("", "chat1", 300L, true, "")));
		mDb.saveOpenedChats(ME, Arrays.asList(new ChatPage("alice", "", 200L, false, "")));
		List<ChatPage> peers = mDb.getOpenedChats(ME, 10, false);
		assertEquals("bob", peers.get(0).interlocutorId);
		assertEquals(200L, peers.get(1).getDate());
		assertEquals("chat1", mDb.getOpenedChats(ME, 10, true).get(0).chatId);

		mDb.saveOpenedChats("other", Arrays.asList(new ChatPage("bob", "", 400L, false, "")));
		outgoing("alice", "hi", 100L, true);
		// Only the page without messages is closed; the call returns the page still open, and the
		// other owner's page of the same peer survives. closeChat then matches the peer id
		// regardless of case.
		assertEquals("alice", mDb.closeEmptyChatPages(ME, peers).get(0).interlocutorId);
		assertEquals(1, mDb.getOpenedChats(ME, 10, false).size());
		assertEquals("bob", mDb.getOpenedChats("other", 10, false).get(0).interlocutorId);
		mDb.closeChat(ME, peer("Alice"));
		assertTrue(mDb.getOpenedChats(ME, 10, false).isEmpty());
		mDb.closeAllChats(ME);
		assertTrue(mDb.getOpenedChats(ME, 10, true).isEmpty());
	}

	@Test
	public void chatListShowsTheNewestMessagePerChat() {
		incoming("alice", "old", 100L);
		outgoing("alice", "newest", 300L, true);
		incoming("bob", "from bob", 200L);
		outgoing("bob", "older to bob", 50L, true);
		inGroup("chat1", "carol", "g old", 100L);
		inGroup("chat1", "dave", "g new", 400L);

		List<ChatMessage> list = mDb.getMessages(ME, Arrays.asList("alice", "bob"), Arrays.asList("chat1"));
		assertEquals(Arrays.asList("newest", "from bob", "g new"), texts(list));
		assertEquals("dave", list.get(2).interlocutor);
	}

	@Test
	public void buzzesAndDeletesChatsOfOneOwnerOnly() {
		incoming("alice", ":!:", 100L);
		incoming("bob", "hi", 200L);
		inGroup("chat1", "bob", "g", 300L);
		mDb.addMsgToHistory("alice", "other", "not mine", 400L, true, false, true, false, null);

		assertEquals(Arrays.asList("alice"), mDb.getBuzzPeers(ME));
		mDb.setChatBuzzed("bob", true);
		mDb.setChatBuzzed("alice", false);
		assertEquals(Arrays.asList("bob"), mDb.getBuzzPeers(ME));

		mDb.deleteChat(ME, peer("alice"));
		mDb.deleteChat(ME, group("chat1"));
		assertEquals(1, mDb.getMsgsCount("userid_to = ?", new String[]{ME}));
		mDb.deleteAllChats(ME);
		assertEquals(0, mDb.getMsgsCount("userid_to = ?", new String[]{ME}));
		assertEquals(1, mDb.getMsgsCount(null, null));
	}

	@Test
	public void missingIdsAreRefused() {
		assertThrows(IllegalArgumentException.class, () -> mDb.setChatBuzzed(null, true));
		assertThrows(IllegalArgumentException.class, () -> mDb.markChatAsRead(null, peer("alice")));
		assertThrows(IllegalArgumentException.class, () -> mDb.markChatAsRead(ME, null));
		assertThrows(IllegalArgumentException.class, () -> mDb.deleteChat(ME, null));
		assertThrows(IllegalArgumentException.class, () -> mDb.deleteAllChats(null));
		assertThrows(IllegalArgumentException.class, () -> mDb.closeChat(null, peer("alice")));
		assertThrows(IllegalArgumentException.class, () -> mDb.openChat(ME, null));
		assertThrows(IllegalStateException.class, () -> mDb.openChat(ME, ""));
		assertThrows(IllegalArgumentException.class, () -> mDb.closeEmptyChatPages(ME, Arrays.asList(group(""))));
	}

	@Test
	public void aPageWithoutItsIdSavesNothing() {
		assertThrows(IllegalArgumentException.class,
				() -> mDb.saveOpenedChats(ME, Arrays.asList(peer("alice"), peer(""))));
		mDb.openChat("", "alice");
		assertTrue(mDb.getOpenedChats(ME, 10, false).isEmpty());
		assertTrue(mDb.getOpenedChats("", 10, false).isEmpty());
	}
}
