/*
 * Stands in for the engine by writing a text record of the calls tests check and by answering the
 * engine's getters from static fields that a test sets beforehand. Each record entry is
 * Arrays.deepToString of a call name and some of its arguments, and called looks for an equal
 * string. Most recording natives return record's true, so the program sees success. PrepareJni
 * resets the record and every field, after EngineShadow has dropped the registered callbacks. The
 * record list is synchronized because camera and audio threads add to it as well as the main
 * thread.
 */
package com.vc.testing;

import com.vc.data.contacts.PeerConference;
import com.vc.data.contacts.PeerDescription;
import com.vc.data.enums.CallRejectCause;
import com.vc.jnilib.JniMethods;
import com.vc.jnilib.data.VCodecDescriptor;
import com.vc.stubs.engine.EngineShadow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine stand-in for tests (@Config(shadows = EngineRecorder.class)): it records the calls
 * tests check, and answers the engine state a test sets. Each start of the program (PrepareJni)
 * begins a new record.
 */
@Implements(JniMethods.class)
public class EngineRecorder extends EngineShadow {
	/**
	 * Entries such as "[Hangup, true]"; an argument's type is lost, so an Integer 1 and a String
	 * "1" give the same entry.
	 */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Answer fields, read by the getters below; PrepareJni sets each back to its start value.
	 */
	public static int fsmState;
	public static int previewSizeIndex;
	public static int joinResult;
	public static int conferenceType;
	public static String conferenceOwner;
	public static String login;
	public static String serverAddress;
	public static String conferenceSid;
	public static String conferenceName;
	public static byte[] picture;
	public static final Map<String, String> properties = new HashMap<>();
	public static final List<PeerConference> conferencePeers = new ArrayList<>();
	public static final List<PeerDescription> contacts = new ArrayList<>();
	public static final Map<String, Integer> peerStatus = new HashMap<>();
	public static int autoLoginType;

	/**
	 * Returns true so that boolean natives can record and report success in one statement.
	 */
	private static boolean record(Object... call) {
		calls.add(Arrays.deepToString(call));
		return true;
	}

	/**
	 * A null field stays null, the native's "no value"; text is encoded with the platform's
	 * default charset.
	 */
	private static byte[] utf8(String text) {
		return text == null ? null : text.getBytes();
	}

	/**
	 * Whether the engine got this call with these arguments.
	 */
	public static boolean called(Object... call) {
		// Matching is by the whole text, so a test must give the same name, the same arguments and
		// the same order as the record call, e.g. called("MuteAudioStream", true, false).
		return calls.contains(Arrays.deepToString(call));
	}

	@Implementation
	protected int GetFSMState() {
		return fsmState;
	}

	@Implementation
	protected void PrepareJni(String filesDirPath, String externalDirPath, String uuid, String versionName, Object assets, int sdkVer, int flags) {
		// The base class drops the registered callbacks first.
		super.PrepareJni(filesDirPath, externalDirPath, uuid, versionName, assets, sdkVer, flags);
		// The record is cleared before PrepareJni is added, so the new record starts with that
		// entry instead of losing it.
		calls.clear();
		fsmState = 0;
		previewSizeIndex = 0;
		// Joining succeeds unless a test says otherwise.
		joinResult = CallRejectCause.JOIN_OK.toInt();
		conferenceType = 0;
		conferenceOwner = null;
		login = null;
		serverAddress = null;
		conferenceSid = null;
		conferenceName = null;
		picture = null;
		properties.clear();
		conferencePeers.clear();
		contacts.clear();
		peerStatus.clear();
		autoLoginType = 0;
		record("PrepareJni", filesDirPath, sdkVer);
	}

	@Implementation
	protected int OpenClient(int glesVersion, boolean allowShowDeviceInfo) {
		record("OpenClient", glesVersion, allowShowDeviceInfo);
		return 0;
	}

	@Implementation
	protected boolean AddDeviceProperty(String key, String value) {
		return record("AddDeviceProperty", key, value);
	}

	@Implementation
	protected boolean SendDevicePropertiesLogin() {
		return record("SendDevicePropertiesLogin");
	}

	@Implementation
	protected boolean SendDevicePropertiesConf() {
		return record("SendDevicePropertiesConf");
	}

	@Implementation
	protected void FileLog_ba(int prio, String tag, byte[] msg) {
		record("FileLog", tag, new String(msg));
	}

	@Implementation
	protected int SetMediaCodecs(VCodecDescriptor[] codecs, int hwEncSteps, boolean useMaxWinGeom) {
		// A null array is recorded as 0 codecs; the loop condition also checks null, so no codec
		// entries follow it.
		record("SetMediaCodecs", codecs == null ? 0 : codecs.length, hwEncSteps, useMaxWinGeom);
		for (int i = 0; codecs != null && i < codecs.length; i++) {
			// One entry per descriptor, in array order, after the count entry.
			record("codec", codecs[i].name, codecs[i].tag, codecs[i].isEncoder);
		}
		return 0;
	}

	@Implementation
	protected boolean InitAudioEngine(boolean isPlayer, int type, int play_id, int play_stream, int play_buffer_size, int play_sample_rate, int rec_sample_rate, int flags) {
		// Replaces EngineShadow's plain true; record also returns true.
		return record("InitAudioEngine", isPlayer, type);
	}

	@Implementation
	protected void SwitchOffAudioEngine(boolean isPlayer, int type, int play_id, int play_stream) {
		record("SwitchOffAudioEngine", isPlayer, type);
	}

	@Implementation
	protected boolean ApplyAudioAction(boolean isPlayer, int action, long value) {
		return record("ApplyAudioAction", isPlayer, action);
	}

	@Implementation
	protected void AudioSessionDone() {
		record("AudioSessionDone");
	}

	@Implementation
	protected void SetAudioCapabilites(int inputDevType, int outputDevType, int inputDevCount, int outputDevCount, boolean ecm_native, boolean isAudioNoisy) {
		record("SetAudioCapabilites", inputDevType, outputDevType, inputDevCount, outputDevCount, ecm_native, isAudioNoisy);
	}

	@Implementation
	protected void SetEchoCancel(boolean on) {
		record("SetEchoCancel", on);
	}

	@Implementation
	protected void AudioEchoTune(int offset) {
		record("AudioEchoTune", offset);
	}

	@Implementation
	protected void MuteAudioStream(boolean player, boolean mute) {
		record("MuteAudioStream", player, mute);
	}

	/**
	 * The java player's thread asks on every buffer; the first request is recorded.
	 */
	@Implementation
	protected byte[] GetAudioData(int count) {
		// Checking first keeps the record from growing by one entry per buffer; null gives the
		// player no audio data.
		if (!called("GetAudioData"))
			record("GetAudioData");
		return null;
	}

	@Implementation
	protected boolean OnAudioRecordReady(byte[] buffer, int length, int ready_left) {
		// Recorded once, like GetAudioData, since the recorder sends buffers continuously; the
		// buffer contents are not kept.
		if (!called("OnAudioRecordReady"))
			record("OnAudioRecordReady");
		return true;
	}

	@Implementation
	protected boolean OnVideoRecordReady(byte[] data, int width, int height, int format, int rotation, int facing) {
		// Each frame adds an entry; only the frame's geometry, format, rotation and facing are
		// recorded, not its bytes.
		return record("OnVideoRecordReady", width, height, format, rotation, facing);
	}

	@Implementation
	protected boolean OnVideoRecordReady21_YUV_420_888(ByteBuffer y, int yPixelStride, int yRowStride, ByteBuffer u, int uPixelStride, int uRowStride, ByteBuffer v, int vPixelStride, int vRowStride, int width, int height, int format, int rotation, int camera) {
		// The three planes' buffers and strides are left out; the last argument is recorded where
		// the API 1 method records facing.
		return record("OnVideoRecordReady21_YUV_420_888", width, height, format, rotation, camera);
	}

	@Implementation
	protected void SetVideoCapturerCapabilites(boolean paused, boolean front, boolean flash, int count) {
		record("SetVideoCapturerCapabilites", paused, front, flash, count);
	}

	@Implementation
	protected void BeginCameraEnumerate(boolean screenCapturer) {
		record("BeginCameraEnumerate", screenCapturer);
	}

	@Implementation
	protected void PushCameraResolution(int format, int width, int height, int fps) {
		record("PushCameraResolution", format, width, height, fps);
	}

	@Implementation
	protected void EndCameraEnumerate() {
		record("EndCameraEnumerate");
	}

	@Implementation
	protected int GetCameraPreviewSizeIndex() {
		// Index into the resolutions pushed during camera enumeration; a test may change it after
		// PrepareJni has reset it to 0.
		return previewSizeIndex;
	}

	@Implementation
	protected int GetConferenceType() {
		return conferenceType;
	}

	@Implementation
	protected byte[] GetConferenceOwner_ba() {
		return utf8(conferenceOwner);
	}

	@Implementation
	protected byte[] GetLogin_ba() {
		return utf8(login);
	}

	@Implementation
	protected byte[] GetServerAddress_ba() {
		return utf8(serverAddress);
	}

	@Implementation
	protected byte[] GetConferenceSID_ba() {
		return utf8(conferenceSid);
	}

	@Implementation
	protected byte[] GetConferenceName_ba() {
		return utf8(conferenceName);
	}

	@Implementation
	protected byte[] GetPicture(String subId, boolean exact) {
		// The same picture for every subscriber id, exact or not.
		return picture;
	}

	@Implementation
	protected byte[] GetPropertyByteArray(byte[] prop) {
		// The property name is decoded with the default charset; a name with no entry gives null.
		return utf8(properties.get(new String(prop)));
	}

	@Implementation
	protected boolean UpdateConferencePeerList(ArrayList<PeerConference> peers) {
		// Appends to the caller's list without clearing it, so peers already in the list are kept.
		peers.addAll(conferencePeers);
		return true;
	}

	@Implementation
	protected ArrayList<PeerDescription> UpdateContactList(ArrayList<PeerDescription> input) {
		// The input list is ignored; a new list is returned each time, so the program's changes to
		// it do not reach contacts.
		return new ArrayList<>(contacts);
	}

	@Implementation
	protected int JoinConference(String name) {
		record("JoinConference", name);
		// Overrides EngineShadow's fixed JOIN_OK with the value a test chose.
		return joinResult;
	}

	@Implementation
	protected boolean MakeCallP2P(String id, boolean conferenceAudio) {
		return record("MakeCallP2P", id, conferenceAudio);
	}

	@Implementation
	protected boolean Hangup(boolean force) {
		return record("Hangup", force);
	}

	@Implementation
	protected boolean InviteAccept() {
		return record("InviteAccept");
	}

	@Implementation
	protected boolean RejectPeer(String peer) {
		return record("RejectPeer", peer);
	}

	@Implementation
	protected boolean InvitePeer(String peer) {
		return record("InvitePeer", peer);
	}

	@Implementation
	protected boolean KickPeer(String peer) {
		return record("KickPeer", peer);
	}

	@Implementation
	protected boolean AddToBanList(String peer) {
		return record("AddToBanList", peer);
	}

	@Implementation
	protected boolean InviteToPodium(String peerId) {
		return record("InviteToPodium", peerId);
	}

	@Implementation
	protected boolean AddToContactList_ba(byte[] peer) {
		return record("AddToContactList", new String(peer));
	}

	@Implementation
	protected boolean AcceptRecordRequest(String subId) {
		return record("AcceptRecordRequest", subId);
	}

	@Implementation
	protected boolean RejectRecordRequest(String subId) {
		return record("RejectRecordRequest", subId);
	}

	@Implementation
	protected boolean AcceptRole(String peerId, int role) {
		return record("AcceptRole", peerId, role);
	}

	@Implementation
	protected boolean RejectRole(String peerId, int role) {
		return record("RejectRole", peerId, role);
	}

	@Implementation
	protected boolean SendCommandExpertMode(String peerId, boolean mode) {
		return record("SendCommandExpertMode", peerId, mode);
	}

	@Implementation
	protected boolean SendCommandCameraFlash(String peerId, boolean mode) {
		return record("SendCommandCameraFlash", peerId, mode);
	}

	@Implementation
	protected int GetStatus(String callId, boolean exactStatus) {
		// A call id with no entry gives status 0; exactStatus is not used.
		Integer status = peerStatus.get(callId);
		return status == null ? 0 : status;
	}

	@Implementation
	protected int GetAutoLoginType_i() {
		return autoLoginType;
	}

	@Implementation
	protected boolean ConnectServer(String server, int port) {
		return record("ConnectServer", server, port);
	}

	@Implementation
	protected boolean ConnectLast() {
		return record("ConnectLast");
	}

	@Implementation
	protected boolean ConnectService() {
		return record("ConnectService");
	}

	@Implementation
	protected void DisconnectServer() {
		record("DisconnectServer");
	}

	@Implementation
	protected boolean LoginUser(String login, String password, boolean isSsoToken, boolean savePassword) {
		// The password is part of the entry, so a check must name it too.
		return record("LoginUser", login, password, isSsoToken, savePassword);
	}

	@Implementation
	protected boolean Logout(boolean clearData) {
		return record("Logout", clearData);
	}
}
