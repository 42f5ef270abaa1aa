/*
 * Checks the dialogs the conference shows for peer requests and how each answer reaches the
 * engine. Each request arrives as an engine callback carrying the peer as bytes. answer() then
 * checks the dialog's text and presses a button or cancels, and the test looks for the matching
 * accept or reject call. Roles or codes that need no answer show no dialog.
 */
package com.vc.gui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vc.data.enums.ParticipantRole;
import com.vc.testing.CallRun;
import com.vc.testing.EngineRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.vc.testing.CallRun.bytes;
import static com.vc.testing.CallRun.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class RequestsTest {
	private final CallRun run = new CallRun();

	@After
	public void close() {
		run.close();
	}

	private void inConference() {
		run.incoming("alice", false).acceptClick();
		engine().OnConferenceCreated(0);
		CallRun.idle();
	}

	/**
	 * Checks the dialog shown and gives it the user's answer: a button, or none (cancel).
	 */
	private static void answer(String message, Integer button) {
		CallRun.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Title and message are joined by a space, and trim drops that space when one part is
		// empty; for example "Podium request" + " " + "speaker wants to take the podium."
		assertEquals(message, (shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage()).trim());
		if (button == null) {
			dialog.cancel();
		} else {
			dialog.getButton(button).performClick();
		}
		CallRun.idle();
	}

	@Test
	public void requestsAskTheUserAndTheAnswersReachTheEngine() {
		inConference();

		engine().OnRecordRequestReceived(bytes("rec"));
		answer("rec wants to record your conversation. Allow?", DialogInterface.BUTTON_POSITIVE);
		assertTrue(EngineRecorder.called("AcceptRecordRequest", "rec"));

		engine().OnRequestInviteReceived(bytes("guest"));
		answer("Let guest into the conference?", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(EngineRecorder.called("RejectPeer", "guest"));

		engine().OnRoleInquiry(bytes("speaker"), ParticipantRole.PR_PODIUM.ordinal());
		answer("Podium request speaker wants to take the podium.", DialogInterface.BUTTON_POSITIVE);
		assertTrue(EngineRecorder.called("AcceptRole", "speaker", ParticipantRole.PR_PODIUM.ordinal()));

		engine().OnMyRoleInquiry(bytes("host"), ParticipantRole.PR_REPORTER.ordinal());
		// Cancelling the offer counts as a refusal: the role is rejected with the same role code.
		answer("Podium offer host offers you the podium.", null);
		assertTrue(EngineRecorder.called("RejectRole", "host", ParticipantRole.PR_REPORTER.ordinal()));
	}

	@Test
	public void otherRolesAndUnknownCodesAskNothing() {
		inConference();
		// Unlike the podium and reporter cases above, a leader inquiry, a podium offer to me and
		// the unknown code 99 show no dialog.
		engine().OnRoleInquiry(bytes("speaker"), ParticipantRole.PR_LEADER.ordinal());
		engine().OnMyRoleInquiry(bytes("host"), ParticipantRole.PR_PODIUM.ordinal());
		engine().OnRoleInquiry(bytes("speaker"), 99);
		CallRun.idle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
