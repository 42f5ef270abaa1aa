/*
 * Covers the participant grid and the add-user list in a conference whose peers come from
 * EngineRecorder.conferencePeers. Peers are added to that list, then OnConferencePeersUpdated
 * makes the screen re-read it. The tests check that the grid shows, resizes and hides, that
 * touches on the video close it, that the per-peer action dialog reaches the engine, and that the
 * invite list holds only contacts who are not already present.
 */
package com.vc.gui.activities;

import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.vc.data.contacts.PeerConference;
import com.vc.data.contacts.PeerDescription;
import com.vc.data.enums.CallFragmentType;
import com.vc.interfaces.observer.OnConferenceUiEventListener.ConferencePeerAction;
import com.vc.testing.CallRun;
import com.vc.testing.EngineRecorder;
import com.vc.videochat.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.vc.testing.CallRun.engine;
import static com.vc.testing.CallRun.manager;
import static com.vc.testing.CallRun.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class, qualifiers = "w400dp-h700dp")
public class ParticipantsTest {
	private final CallRun run = new CallRun();

	@After
	public void close() {
		run.close();
	}

	/**
	 * Peers must be in the recorder's list before the update callback, because the screen reads
	 * the list when that callback fires.
	 */
	private Call inConferenceWith(String... peers) {
		for (String peer : peers) {
			EngineRecorder.conferencePeers.add(new PeerConference(peer));
		}
		Call call = run.incoming("alice", false);
		call.acceptClick();
		engine().OnConferenceCreated(0);
		engine().OnConferencePeersUpdated();
		CallRun.idle();
		return call;
	}

	@Test
	public void gridShowsResizesRefreshesAndHides() {
		Call call = inConferenceWith("carol");
		engine().OnConferenceUsersClicked(true);
		CallRun.idle();
		assertTrue(shows(call, CallFragmentType.USERS_GRID));
		GridView grid = (GridView) call.findViewById(R.id.gv_users);
		assertEquals(1, grid.getAdapter().getCount());

		// Checked without idling: the adapter count rises from 1 to 2 within the update callback
		// itself.
		EngineRecorder.conferencePeers.add(new PeerConference("dave"));
		engine().OnConferencePeersUpdated();
		assertEquals(2, grid.getAdapter().getCount());

		// The bottom button minimizes both the shown grid type and the grid params. The top button
		// restores the type; the params are not checked afterwards.
		call.findViewById(R.id.btn_grid_bottom).performClick();
		assertTrue(manager().getShowUserGridType().isMinimized());
		assertTrue(manager().getUserGridParams().isMinimized());
		call.findViewById(R.id.btn_grid_top).performClick();
		assertFalse(manager().getShowUserGridType().isMinimized());

		engine().OnConferenceUsersClicked(false);
		CallRun.idle();
		assertFalse(shows(call, CallFragmentType.USERS_GRID));
	}

	/**
	 * The first touch on the conference's video arms the grid's closing, the second closes it.
	 */
	@Test
	public void touchesOnTheVideoHideTheGrid() {
		Call call = inConferenceWith("carol");
		engine().OnConferenceUsersClicked(true);
		CallRun.idle();
		View video = call.findViewById(R.id.rl_gl);
		// Arguments are downTime 0, eventTime 0, ACTION_DOWN, x 1, y 1, meta 0. The first touch
		// only arms the closing, so the grid is still shown after it.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		CallRun.idle();
		assertTrue(shows(call, CallFragmentType.USERS_GRID));

		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		CallRun.idle();
		assertFalse(shows(call, CallFragmentType.USERS_GRID));
	}

	@Test
	public void participantActionsReachTheEngine() {
		Call call = inConferenceWith("carol");
		engine().OnConferenceUsersClicked(true);
		CallRun.idle();
		GridView grid = (GridView) call.findViewById(R.id.gv_users);
		ConferencePeerAction[] actions = {ConferencePeerAction.KICK, ConferencePeerAction.BAN,
				ConferencePeerAction.INVITE_TO_PODIUM, ConferencePeerAction.ADD_TO_AB};
		// Each pass reopens the dialog by clicking the first peer. The dialog item is picked by
		// the action's ordinal, so this relies on the dialog's item order matching the enum order.
		for (ConferencePeerAction action : actions) {
			grid.performItemClick(null, 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action.ordinal());
		}
		assertTrue(EngineRecorder.called("KickPeer", "carol"));
		assertTrue(EngineRecorder.called("AddToBanList", "carol"));
		assertTrue(EngineRecorder.called("InviteToPodium", "carol"));
		assertTrue(EngineRecorder.called("AddToContactList", "carol"));
	}

	@Test
	public void addUserListOpensOnlyWithSomeoneToInvite() {
		// The only contact is already in the conference, so there is nobody to invite: a toast
		// appears and the list does not open.
		EngineRecorder.contacts.add(new PeerDescription("carol"));
		Call call = inConferenceWith("carol");
		call.findViewById(R.id.btn_add_users).performClick();
		CallRun.idle();
		assertEquals("There is nobody to invite.", ShadowToast.getTextOfLatestToast());
		assertFalse(shows(call, CallFragmentType.USERS_ADD_LIST));

		EngineRecorder.contacts.add(new PeerDescription("erin"));
		call.findViewById(R.id.btn_add_users).performClick();
		CallRun.idle();
		ListView list = (ListView) CallRun.fragment(call, CallFragmentType.USERS_ADD_LIST).getView();
		// A second contact who is not in the conference makes the list open, and it holds just
		// that one entry; clicking it invites them.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertTrue(EngineRecorder.called("InvitePeer", "erin"));
	}
}
