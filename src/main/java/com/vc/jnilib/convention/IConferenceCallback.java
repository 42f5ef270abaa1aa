/*
 * Declares the methods the engine calls about calls, conferences, roles, media hardware and its
 * conference view. Peer ids, names and other text arrive as UTF-8 byte arrays, which LoginCallback
 * turns into strings with FormatHelper.fromUTF8. Roles, results and causes arrive as int codes.
 * Three methods work the other way: they hand the engine text for a resource id as bytes, with or
 * without byte-array arguments, and a rendered text Bitmap.
 */
package com.vc.jnilib.convention;

import android.graphics.Bitmap;

/**
 * The engine's calls about calls and conferences; text arrives and leaves as UTF-8 bytes.
 */
public interface IConferenceCallback {
	void OnConferenceCreated(int result);

	void OnConferenceDeleted();

	void OnConferenceJoinReceived(byte[] conferenceId, byte[] conferenceName);

	void OnAcceptReceived(byte[] peerId, byte[] displayName);

	void OnRejectReceived(byte[] peerId, byte[] displayName, int cause);

	void OnInviteSended(byte[] peerId);

	void OnRequestInviteReceived(byte[] peerId);

	void OnRequestInviteSended(byte[] peerId);

	void OnRegistrationInfoReceived(byte[] peerId);

	void OnListenersFilterChanged(int filter);

	void OnRoleInquiry(byte[] peerId, int participantRole);

	void OnMyRoleInquiry(byte[] peerId, int participantRole);

	/**
	 * Carries both the role held and the role asked for, with an int result for the answer.
	 */
	void OnMyRoleAnswer(byte[] peerId, int currentRole, int newRole, int result);

	void OnRoleConfirm(byte[] peerId, int participantRole);

	void OnRoleNotify(byte[] peerId, int participantRole);

	void OnMediaHandshakeReady();

	/**
	 * isPlayer chooses between the player and the recorder. IAudioManager's requestPlayer and
	 * requestRecorder take the same sample frequency.
	 */
	void OnRequestCreateAudio(boolean isPlayer, int sampleFrequency);

	void OnMyRoleConfirm(int participantRole);

	void OnMyRoleNotify(int participantRole);

	void OnHardwareSenderRequest();

	void OnHardwareReceiverRequest(byte[] peerId);

	void OnHardwareSenderRelease();

	void OnHardwareReceiverRelease(byte[] peerId);

	void OnConferencePeersUpdated();

	void OnConferenceUsersClicked(boolean show);

	void OnRecordRequestReceived(byte[] peerId);

	void OnCentrateImage(int x, int y);

	void SetCameraCaptureMode(int mode);

	void OnInviteReceived(byte[] peerId, byte[] displayName, byte[] conferenceName, int conferenceType,
			boolean isAudioCall);

	byte[] GetString(int resId);

	byte[] GetString(int resId, byte[][] args);

	/**
	 * Draws the text into a Bitmap with the given size, colours, padding and shadow. maxLength and
	 * maxwidth bound the text and the width, and needParseHtml marks the text as HTML.
	 */
	Bitmap GetTextBitmap(byte[] text, boolean needParseHtml, int maxLength, float textSize, int textColor,
			int bgColor, int paddingL, int paddingT, int paddingR, int paddingB, float shadowRadius,
			float shadowDx, float shadowDy, int shadowColor, int maxwidth);
}
