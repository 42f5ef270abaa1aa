/*
 * Stands in for the native engine behind JniMethodConvention, so the rest of the app can call
 * every engine method without native code loaded. Most methods first pass this instance to
 * ManagersStorage.wrongStateNotify through wrongState and then return a neutral value: false, 0,
 * -1, an empty string or array, null, or an input string echoed back. A few methods skip that
 * report and only return a value or do nothing: isRunning, the manager lifecycle calls, the
 * network and connection calls, GetLogin, GetFSMState and GetDisplayName. No instance state is
 * kept, so calls may come in any order and repeated calls with the same arguments give the same
 * results.
 */
package com.vc.jnilib;

import android.graphics.Bitmap;

import com.vc.data.contacts.PeerConference;
import com.vc.data.contacts.PeerDescription;
import com.vc.data.contacts.PhoneDescription;
import com.vc.data.enums.AudioEngineType;
import com.vc.data.enums.AutoLoginType;
import com.vc.data.enums.CallRejectCause;
import com.vc.data.enums.LogType;
import com.vc.data.enums.PeerStatus;
import com.vc.interfaces.ProfileHelperInterface;
import com.vc.jnilib.convention.IClassRegisterTag;
import com.vc.jnilib.convention.JniMethodConvention;
import com.vc.jnilib.data.ChatV2MessageJni;
import com.vc.jnilib.data.URLProtocolForVisicall;
import com.vc.jnilib.data.VCodecDescriptor;
import com.vc.model.Participant;
import com.vc.security.ManagersStorage;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Has no instance fields, so one instance can serve any number of callers, and no call changes
 * what a later call returns.
 */
public class JniDummy implements JniMethodConvention {
    private static final String TAG = JniDummy.class.getSimpleName();

    /**
     * Answers without calling wrongState, unlike Shutdown below, so polling whether the engine
     * runs never raises a wrong-state notification.
     */
    @Override
    public boolean isRunning() {
        return false;
    }

    /**
     * Reports the wrong state even though nothing is running, so a caller that shuts down on every
     * exit path triggers one notification per call.
     */
    @Override
    public void Shutdown() {
        wrongState();
    }

    /**
     * The three manager lifecycle hooks are empty and do not report, so a lifecycle driver can
     * configure, start and stop this object in any order without side effects.
     */
    @Override
    public void configureManager() {
    }

    @Override
    public void startManager() {
    }

    @Override
    public void stopManager() {
    }

    /**
     * Single path for every reporting method: it hands this instance to ManagersStorage, so the
     * receiver gets the dummy itself as the source, and any change here affects every method that
     * calls it.
     */
    private void wrongState() {
        ManagersStorage.wrongStateNotify(this);
    }

    /**
     * All setup arguments are dropped and nothing is stored, so later getters such as
     * GetLibraryAbi or GetDomain do not reflect baseDir, udid or versionName.
     */
    @Override
    public void PrepareJni(String baseDir, String extStorageDir, String udid, String versionName, Object assetManager, int sdk_version, int flags) {
        wrongState();
    }

    /**
     * The buffer is never read; false comes back for any length, including 0, and ready_left is
     * ignored.
     */
    @Override
    public boolean OnAudioRecordReady(byte[] buffer, int length, int ready_left) {
        wrongState();
        return false;
    }

    /**
     * Silent no-op: network type, throughput and signal values are discarded without a wrong-state
     * report.
     */
    @Override
    public void SetNetworkTypeStack(int networkType, int in, int out, int signalStrength, boolean isCustom) {
    }

    /**
     * The connect methods return false without reporting and do no network work, so a caller sees
     * a failed connection rather than a wrong-state notice.
     */
    @Override
    public boolean ConnectLast() {
        return false;
    }

    @Override
    public boolean ConnectServer(String serverName, int port) {
        return false;
    }

    @Override
    public boolean ConnectService() {
        return false;
    }

    /**
     * Silent no-op, matching the connect methods, so a disconnect after a failed connect adds no
     * extra report.
     */
    @Override
    public void DisconnectServer() {
    }

    /**
     * Log lines are neither written nor buffered; after FileLogOpen returns false, later FileLog,
     * FileLogFlush and FileLogClose calls still report but record nothing.
     */
    @Override
    public void FileLog(LogType prio, String tag, String msg) {
        wrongState();
    }

    @Override
    public void FileLogClose() {
        wrongState();
    }

    @Override
    public void FileLogFlush() {
        wrongState();
    }

    /**
     * Returns false for any directory, including null or empty, so callers see the log as not
     * opened.
     */
    @Override
    public boolean FileLogOpen(String logsDir) {
        wrongState();
        return false;
    }

    @Override
    public void FileLogTune(int maxFileSize, int maxDirSize, int fileLifeTime, int repeatedRecLifeTime) {
        wrongState();
    }

    @Override
    public void FileLogSetLevels(int prioSystem, int prioFilelog) {
        wrongState();
    }

    /**
     * Returns null rather than the empty string that GetServerAddress and similar getters return,
     * so callers must null-check this one; it also skips the report.
     */
    @Override
    public String GetLogin() {
        return null;
    }

    /**
     * Credentials and both flags are ignored; no password is encrypted or saved, and false signals
     * the login did not start.
     */
    @Override
    public boolean LoginUser(String userName, String password, boolean encryptPassword, boolean savePassword) {
        wrongState();
        return false;
    }

    @Override
    public boolean Logout(boolean clearData) {
        wrongState();
        return false;
    }

    @Override
    public boolean HangupStack(boolean force) {
        wrongState();
        return false;
    }

    /**
     * Each of the four AddToContactList overloads reports on its own and returns false, whether
     * the arrays are null, empty or of unequal length.
     */
    @Override
    public boolean AddToContactList(String peerId) {
        wrongState();
        return false;
    }

    @Override
    public boolean AddToContactList(String[] peerId) {
        wrongState();
        return false;
    }

    @Override
    public boolean AddToContactList(String peerId, String DisplayName) {
        wrongState();
        return false;
    }

    @Override
    public boolean AddToContactList(String[] peerId, String[] DisplayName) {
        wrongState();
        return false;
    }

    @Override
    public boolean RemoveFromContactList(String peerId) {
        wrongState();
        return false;
    }

    @Override
    public boolean AddToBanList(String peerId) {
        wrongState();
        return false;
    }

    @Override
    public boolean RemoveFromBanList(String peerId) {
        wrongState();
        return false;
    }

    /**
     * The message object is not read or queued, so a false here means it was not sent.
     */
    @Override
    public boolean SendChatMessage(ChatV2MessageJni msg) {
        wrongState();
        return false;
    }

    /**
     * Registration is not recorded, so UnregisterClazz has nothing to remove; both report, and
     * pairing them is not required.
     */
    @Override
    public void RegisterClazz(IClassRegisterTag classForReg) {
        wrongState();
    }

    @Override
    public void UnregisterClazz(IClassRegisterTag classForUnreg) {
        wrongState();
    }

    /**
     * Returns 0 silently, so a state machine check reads the same value before and after any other
     * call here.
     */
    @Override
    public int GetFSMState() {
        return 0;
    }

    /**
     * Reports, then returns an empty string rather than null, so string callers can use the result
     * without a null check.
     */
    @Override
    public String GetServerAddress() {
        wrongState();
        return "";
    }

    @Override
    public String GetSID() {
        wrongState();
        return "";
    }

    @Override
    public int GetConferenceMaxParticipants() {
        wrongState();
        return 0;
    }

    @Override
    public String GetConferenceSID() {
        wrongState();
        return "";
    }

    @Override
    public String GetLoginSessionKey() {
        wrongState();
        return "";
    }

    /**
     * Echoes its argument unchanged and silently: "peer1" comes back as "peer1", and null comes
     * back as null.
     */
    @Override
    public String GetDisplayName(String peer) {
        return peer;
    }

    @Override
    public String GetProfileDisplayName() {
        wrongState();
        return "";
    }

    /**
     * Returns the fixed constant 268435456 rather than 0, so callers that test rights bits see
     * that same value on every call.
     */
    @Override
    public int GetRights() {
        wrongState();
        return 268435456;
    }

    @Override
    public int GetType() {
        wrongState();
        return 0;
    }

    @Override
    public int GetTarifRestr() {
        wrongState();
        return 0;
    }

    @Override
    public int GetServerDefaultPort() {
        wrongState();
        return 0;
    }

    @Override
    public String GetProperty(String propertyName) {
        wrongState();
        return "";
    }

    @Override
    public void SetIMEI(String imei) {
        wrongState();
    }

    @Override
    public boolean FindUser(String peerId, String peerName, String email) {
        wrongState();
        return false;
    }

    @Override
    public String GetLibraryAbi() {
        wrongState();
        return "";
    }

    @Override
    public String GetLibraryBuild() {
        wrongState();
        return "";
    }

    @Override
    public void SendDeviceLoginProperties(boolean additionaldata) {
        wrongState();
    }

    @Override
    public void SendDeviceConfProperties(String conferenceDuration, String cameraAutorotation, String rating) {
        wrongState();
    }

    @Override
    public boolean IsNeonBuild() {
        wrongState();
        return false;
    }

    @Override
    public boolean ChangePassword(String profileId, String oldPassword, String newPassword, boolean isEncrypted) {
        wrongState();
        return false;
    }

    @Override
    public boolean SaveProfile(String profileId, String displayName, String firstName, String lastName, String company, String phone) {
        wrongState();
        return false;
    }

    @Override
    public boolean InitAudioEngine(boolean isPlayer, AudioEngineType type, int play_id, int play_stream, int play_buffer_size, int play_sample_rate, int rec_sample_rate, int flags) {
        wrongState();
        return false;
    }

    @Override
    public void SwitchOffAudioEngine(boolean isPlayer, AudioEngineType type, int play_id, int play_stream) {
        wrongState();
    }

    @Override
    public boolean ApplyAudioAction(boolean is_player, int action, long time) {
        wrongState();
        return false;
    }

    @Override
    public void AudioSessionDone() {
        wrongState();
    }

    @Override
    public Object GetAudioRoutingObject(boolean is_player) {
        wrongState();
        return null;
    }

    @Override
    public boolean AcceptRecordRequest(String peerId) {
        wrongState();
        return false;
    }

    @Override
    public boolean RejectRecordRequest(String peerId) {
        wrongState();
        return false;
    }

    @Override
    public byte[] GetAudioData(int count) {
        wrongState();
        return null;
    }

    @Override
    public boolean isInCall() {
        wrongState();
        return false;
    }

    @Override
    public boolean SendMyExternalContacts(String[] myContactIds) {
        wrongState();
        return false;
    }

    /**
     * Reports, then returns a fixed capability string, so a caller parsing it gets the same
     * 320x240 figures for both directions every time.
     */
    @Override
    public String GetHardwareCapabilities() {
        wrongState();
        return "max in: 320x240 out:320x240";
    }

    /**
     * Reports and returns AutoLoginType.NONE, so callers that branch on this type take the
     * no-auto-login path.
     */
    @Override
    public AutoLoginType GetAutoLoginType() {
        wrongState();
        return AutoLoginType.NONE;
    }

    /**
     * Each SDL_Native_, SDL_View_ and SDL_Cmd_ method reports and does nothing; surface, touch,
     * key and text events are dropped, and the parent class is not stored.
     */
    @Override
    public void SDL_Native_Init(Class<?> parent) {
        wrongState();
    }

    @Override
    public void SDL_Native_Pause() {
        wrongState();
    }

    @Override
    public void SDL_Native_Resume() {
        wrongState();
    }

    @Override
    public void SDL_Native_Resize(int x, int y, int format) {
        wrongState();
    }

    @Override
    public void SDL_Native_KeyDown(int keycode) {
        wrongState();
    }

    @Override
    public void SDL_Native_KeyUp(int keycode) {
        wrongState();
    }

    @Override
    public void SDL_Native_Touch(int touchDevId, int pointerFingerId, int action, float x, float y, float p) {
        wrongState();
    }

    @Override
    public void SDL_Native_Accel(float x, float y, float z) {
        wrongState();
    }

    @Override
    public void SDL_Native_CommitText(String text, int newCursorPosition) {
        wrongState();
    }

    @Override
    public void SDL_Native_SetComposingText(String text, int newCursorPosition) {
        wrongState();
    }

    @Override
    public void SDL_Native_SurfaceDestroyed() {
        wrongState();
    }

    @Override
    public void SDL_Cmd_PostMessage(int message, int param) {
        wrongState();
    }

    /**
     * No room is created; peer ids, name and password are ignored, and false is returned even for
     * an empty peer list.
     */
    @Override
    public boolean MakeConferenceRoom(int conferenceType, boolean isVideo, String[] peerIds, String ConferenceName, String ConferencePassword) {
        wrongState();
        return false;
    }

    @Override
    public boolean InviteAccept() {
        wrongState();
        return false;
    }

    @Override
    public boolean InviteRequest(String peerId) {
        wrongState();
        return false;
    }

    @Override
    public boolean InvitePeerIds(String[] peerIds) {
        wrongState();
        return false;
    }

    @Override
    public boolean AcceptRole(String peerId, int role) {
        wrongState();
        return false;
    }

    @Override
    public boolean AnswerRole(String peerId, int role, int answer) {
        wrongState();
        return false;
    }

    @Override
    public boolean RejectRole(String peerId, int role) {
        wrongState();
        return false;
    }

    @Override
    public void SDL_Cmd_LoadResource(String id, Bitmap bitmap, int num, int len) {
        wrongState();
    }

    @Override
    public void SDL_Cmd_LoadStringId(String name, int num, int resIdVal) {
        wrongState();
    }

    @Override
    public void SDL_Native_LowMemory() {
        wrongState();
    }

    /**
     * Camera frames are dropped unread; the YUV_420_888 variant below likewise ignores all three
     * plane buffers and their strides.
     */
    @Override
    public boolean OnVideoRecordReady(byte[] cameraData, int width, int height, int format, int degree, int cameraFacing) {
        wrongState();
        return false;
    }

    @Override
    public boolean OnVideoRecordReady21_YUV_420_888(ByteBuffer cameraDataY, int pixelStrideY, int rowStrideY, ByteBuffer cameraDataU, int pixelStrideU, int rowStrideU, ByteBuffer cameraDataV, int pixelStrideV, int rowStrideV, int width, int height, int format, int degree, int cameraFacing) {
        wrongState();
        return false;
    }

    @Override
    public boolean OnVideoScreenImageReady(ByteBuffer cameraData, int width, int height, int pixelStride, int rowStride, int format) {
        wrongState();
        return false;
    }

    @Override
    public String GetDomain() {
        wrongState();
        return "";
    }

    /**
     * Reports, then returns a new zero-length array on each call, so callers can loop over it
     * without a null check; GetBanList and GetSearchResults do the same.
     */
    @Override
    public String[] GetPeerList() {
        wrongState();
        return new String[0];
    }

    @Override
    public String[] GetBanList() {
        wrongState();
        return new String[0];
    }

    @Override
    public String[] GetSearchResults() {
        wrongState();
        return new String[0];
    }

    /**
     * Delegates to the two-argument overload, which reports the wrong state, so both overloads
     * return PeerStatus.UNDEFINED and stay in step if that default changes.
     */
    @Override
    public int GetStatus(String peerId) {
        return GetStatus(peerId, false);
    }

    /**
     * The subscribe flag is ignored, so no status subscription is ever made; the result is
     * PeerStatus.UNDEFINED converted with toInt.
     */
    @Override
    public int GetStatus(String peerId, boolean subscribe) {
        wrongState();
        return PeerStatus.UNDEFINED.toInt();
    }

    @Override
    public String GetFirstName(String peerId) {
        wrongState();
        return "";
    }

    @Override
    public String GetLastName(String peerId) {
        wrongState();
        return "";
    }

    @Override
    public String GetPhone(String peerId) {
        wrongState();
        return "";
    }

    @Override
    public String GetCompany(String peerId) {
        wrongState();
        return "";
    }

    /**
     * Reports, then echoes the alias unchanged as the peer id; GetShortPeerId below does the same
     * with its input.
     */
    @Override
    public String GetPeerId(String alias) {
        wrongState();
        return alias;
    }

    /**
     * Returns null instead of the list passed in, so callers must not expect the argument back;
     * the filter overload behaves the same.
     */
    @Override
    public ArrayList<PeerDescription> UpdateContactList(ArrayList<PeerDescription> PeerList) {
        wrongState();
        return null;
    }

    @Override
    public ArrayList<PeerDescription> UpdateContactList(ArrayList<PeerDescription> peerList, int filter) {
        wrongState();
        return null;
    }

    /**
     * Returns null rather than filling or returning phoneList, so the caller's list stays as it
     * was.
     */
    @Override
    public ArrayList<PhoneDescription> GetPhoneList(String peerId, ArrayList<PhoneDescription> phoneList) {
        wrongState();
        return null;
    }

    @Override
    public boolean IsInBanListWithLog(String peerId) {
        wrongState();
        return false;
    }

    @Override
    public int[] GetConferenceTypes() {
        wrongState();
        return new int[0];
    }

    @Override
    public int GetConferencePeerLimit(int conferenceType) {
        wrongState();
        return 0;
    }

    @Override
    public int GetConferenceRolePublic() {
        wrongState();
        return 0;
    }

    /**
     * Returns CallRejectCause.INVALID_CONFERENCE as an int rather than 0, so callers read a join
     * attempt as rejected.
     */
    @Override
    public int JoinConference(String conferenceId) {
        wrongState();
        return CallRejectCause.INVALID_CONFERENCE.toInt();
    }

    @Override
    public boolean InvitePeer(String peerName) {
        wrongState();
        return false;
    }

    @Override
    public boolean KickPeer(String peerName) {
        wrongState();
        return false;
    }

    @Override
    public boolean AcceptPeer(String peerName) {
        wrongState();
        return false;
    }

    @Override
    public boolean RejectPeer(String peerName) {
        wrongState();
        return false;
    }

    @Override
    public void SDL_View_Resume() {
        wrongState();
    }

    @Override
    public void SDL_View_Pause() {
        wrongState();
    }

    @Override
    public void SDL_View_Update(int width, int height, int format, int dpi, float rate) {
        wrongState();
    }

    @Override
    public void SDL_Native_KeyboardFocusLost() {
        wrongState();
    }

    /**
     * The battery, camera and audio capability setters each report and store nothing, so no later
     * getter reflects these values.
     */
    @Override
    public void SetHardwareCapabilites(int batteryTemperature, int batteryPercentage, boolean isCharging) {
        wrongState();
    }

    @Override
    public void SetVideoCapturerCapabilites(boolean cameraPaused, boolean frontCameraOn, boolean cameraFlashAvailable, int cameraCount) {
        wrongState();
    }

    @Override
    public void SetAudioCapabilites(int inputDevType, int outputDevType, int inputDevCount, int outputDevCount, boolean ecm_native, boolean echo_possible) {
        wrongState();
    }

    @Override
    public void LoadFont(String name, byte[] content) {
        wrongState();
    }

    @Override
    public String GetConferenceName() {
        wrongState();
        return "";
    }

    @Override
    public String GetConferenceOwner() {
        wrongState();
        return "";
    }

    @Override
    public boolean SetUiCapabilites(boolean chatOpened, boolean conferenceAutoEnter, boolean userListOpened, boolean inviteUserListOpened) {
        wrongState();
        return false;
    }

    @Override
    public boolean UpdateConferencePeerList(ArrayList<PeerConference> peerList) {
        wrongState();
        return false;
    }

    @Override
    public boolean IsDebug() {
        wrongState();
        return false;
    }

    @Override
    public boolean InviteToPodium(String peerName) {
        wrongState();
        return false;
    }

    @Override
    public boolean KickFromPodium(String peerName) {
        wrongState();
        return false;
    }

    @Override
    public String GetShortPeerId(String peerId) {
        wrongState();
        return peerId;
    }

    @Override
    public int GetConferenceType() {
        wrongState();
        return 0;
    }

    @Override
    public int GetConferenceSubType() {
        wrongState();
        return 0;
    }

    @Override
    public boolean AddToExternalContactList(String peerId, String DisplayName) {
        wrongState();
        return false;
    }

    @Override
    public boolean AddToExternalContactList(String[] peerId, String[] DisplayName) {
        wrongState();
        return false;
    }

    @Override
    public boolean RemoveFromExternalContactList(String peerId) {
        wrongState();
        return false;
    }

    @Override
    public boolean SetMyStatus(int status) {
        wrongState();
        return false;
    }

    @Override
    public void SetAudioPlaybackVolume(int volume) {
        wrongState();
    }

    @Override
    public void MuteAudioStream(boolean is_player, boolean mute) {
        wrongState();
    }

    @Override
    public void AudioEchoTune(int echoOffset) {
        wrongState();
    }

    @Override
    public void SetEchoCancel(boolean enable) {
        wrongState();
    }

    @Override
    public boolean SetRegId(String peerId, String Id, boolean clear) {
        wrongState();
        return false;
    }

    @Override
    public boolean GetRoleInfo(String conferenceId, String peerId, Participant dest) {
        wrongState();
        return false;
    }

    @Override
    public boolean GotoPodium() {
        wrongState();
        return false;
    }

    @Override
    public boolean LeaveFromPodium() {
        wrongState();
        return false;
    }

    @Override
    public boolean SayReplica(boolean start) {
        wrongState();
        return false;
    }

    @Override
    public boolean SetPeerDisplayName(String PeerId, String DisplayName) {
        wrongState();
        return false;
    }

    /**
     * Returns -1 rather than 0 after reporting; the codec array, encoder steps and geometry flag
     * are not read.
     */
    @Override
    public int SetMediaCodecs(VCodecDescriptor[] vcdescArr, int hwEncSteps, boolean useMaxWinGeom) {
        wrongState();
        return -1;
    }

    @Override
    public boolean SetDefaultAvatar(byte[] binData) {
        wrongState();
        return false;
    }

    @Override
    public boolean SetMyPicture(byte[] jpeg) {
        wrongState();
        return false;
    }

    @Override
    public byte[] GetMyPicture() {
        wrongState();
        return null;
    }

    @Override
    public byte[] StackGetPicture(String peerId, boolean exact) {
        wrongState();
        return null;
    }

    /**
     * Reports, then returns the fixed rating 10 on every call.
     */
    @Override
    public int GetRating() {
        wrongState();
        return 10;
    }

    /**
     * Returns null rather than an empty array, unlike GetConferenceTypes, which returns int[0], so
     * callers must null-check before reading the pair.
     */
    @Override
    public int[] GetBandwidthPair() {
        wrongState();
        return null;
    }

    @Override
    public boolean GetForceDisableDirectConnection() {
        wrongState();
        return false;
    }

    @Override
    public void SetForceDisableDirectConnection(boolean disable) {
        wrongState();
    }

    /**
     * Returns null rather than an empty string, so a caller showing the tariff name must guard
     * against null.
     */
    @Override
    public String GetTariffName() {
        wrongState();
        return null;
    }

    /**
     * Each Cardboard method reports and draws nothing; begin, draw and end frame calls need no
     * pairing here.
     */
    @Override
    public void CardboardEnable(boolean enable) {
        wrongState();
    }

    @Override
    public void CardboardBeginFrame() {
        wrongState();
    }

    @Override
    public void CardboardDrawEye(int eye) {
        wrongState();
    }

    @Override
    public void CardboardEndFrame() {
        wrongState();
    }

    @Override
    public void CardboardDrawCam(int eye) {
        wrongState();
    }

    @Override
    public void CardboardWaitCam() {
        wrongState();
    }

    @Override
    public void SetProximity(boolean enable) {
        wrongState();
    }

    @Override
    public void SetThumbnail(String peerId, int width, int height, byte[] data) {
        wrongState();
    }

    @Override
    public byte[] GetThumbnail(String peerId, int width, int height) {
        wrongState();
        return null;
    }

    @Override
    public ProfileHelperInterface GetProfile(String peerId) {
        wrongState();
        return null;
    }

    @Override
    public boolean MakeCallP2P(String peerId, boolean conferenceAudio) {
        wrongState();
        return false;
    }

    /**
     * The uri is not parsed; each call builds a new URLProtocolForVisicall, so callers get only
     * whatever its no-argument constructor sets.
     */
    @Override
    public URLProtocolForVisicall ParseVisicallUri(String uri) {
        wrongState();
        // Return empty
        return new URLProtocolForVisicall();
    }

    @Override
    public void SetHardwareVideoEncode(int fourcc, boolean enable) {
        wrongState();
    }

    @Override
    public void SetHardwareVideoDecode(int fourcc, boolean enable) {
        wrongState();
    }

    @Override
    public void SetVideoParams(boolean enable, int iWidth, int iHeight, int oWidth, int oHeight, int iFPS, int oFPS, int iBitrate, int oBitrate, int videoLvl, int videoLvlGrp, int cpuUsage, int deadLine) {
        wrongState();
    }

    @Override
    public boolean SlideShowPlay(String url, String type, String description, int width, int height, int bytesSz, int curNum, int count, String peerId) {
        wrongState();
        return false;
    }

    @Override
    public boolean SlideShowStop(String peerId) {
        wrongState();
        return false;
    }

    @Override
    public boolean SendCommandExpertMode(String toPeerId, boolean enable) {
        wrongState();
        return false;
    }

    @Override
    public boolean SendCommandRotate(String toPeerId, int degree) {
        wrongState();
        return false;
    }

    @Override
    public boolean SendCommandCameraFlash(String toPeerId, boolean enable) {
        wrongState();
        return false;
    }

    @Override
    public boolean SendCommandShowTarget(String toPeerId, int centerX, int centerY) {
        wrongState();
        return false;
    }

    /**
     * Begin, push and end of camera enumeration each report on their own and collect no
     * resolutions, so the push calls need not sit between begin and end.
     */
    @Override
    public void BeginCameraEnumerate(boolean screenCapturer) {
        wrongState();
    }

    @Override
    public void PushCameraResolution(int format, int width, int height, int fps) {
        wrongState();
    }

    @Override
    public void EndCameraEnumerate() {
        wrongState();
    }

    @Override
    public void SetScreenSharing(boolean enable) {
        wrongState();
    }

    /**
     * Returns -1, which is no valid zero-based index, so callers must check it before indexing a
     * preview size list.
     */
    @Override
    public int GetCameraPreviewSizeIndex() {
        wrongState();
        return -1;
    }

    /**
     * Display enumeration mirrors camera enumeration: every step reports and no display mode is
     * kept.
     */
    @Override
    public void BeginDisplayEnumerate() {
        wrongState();
    }

    @Override
    public void PushDisplayMode(int width, int height, float rate) {
        wrongState();
    }

    @Override
    public void EndDisplayEnumerate() {
        wrongState();
    }

    /**
     * Echo debugging is neither started nor stopped; the directory is ignored, and each call
     * reports.
     */
    @Override
    public void StartEchoDebug(String dir) {
        wrongState();
    }

    @Override
    public void StopEchoDebug() {
        wrongState();
    }

    /**
     * Miracast availability and running flags are discarded after the report.
     */
    @Override
    public void SetMiracastAvailable(boolean available) {
        wrongState();
    }

    @Override
    public void SetMiracastRunning(boolean running) {
        wrongState();
    }
}
