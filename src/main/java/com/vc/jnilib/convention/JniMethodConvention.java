/*
 * Declares, as an IManager, the calls the app makes into the native engine. These cover start-up
 * and shutdown, the log file, the server connection and login, contacts and bans, chat, status and
 * profile queries, audio and video media, the engine's conference view through the SDL_ methods,
 * conferences and roles, and device capability reports. The engine reports back through callback
 * objects registered with RegisterClazz, such as LoginCallback. Unlike IConferenceCallback, text
 * here passes as Java Strings. The byte-array methods carry pictures, audio, fonts and thumbnails.
 */
package com.vc.jnilib.convention;

import android.graphics.Bitmap;

import com.vc.data.contacts.PeerConference;
import com.vc.data.contacts.PeerDescription;
import com.vc.data.contacts.PhoneDescription;
import com.vc.data.enums.AudioEngineType;
import com.vc.data.enums.AutoLoginType;
import com.vc.data.enums.LogType;
import com.vc.interfaces.IManager;
import com.vc.interfaces.ProfileHelperInterface;
import com.vc.jnilib.data.ChatV2MessageJni;
import com.vc.jnilib.data.URLProtocolForVisicall;
import com.vc.jnilib.data.VCodecDescriptor;
import com.vc.model.Participant;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The calls the app makes on the native client library. JniMethods is the bridge to the library;
 * JniDummy is its inert twin while the library does not run.
 */
public interface JniMethodConvention extends IManager {

	boolean isRunning();

	void Shutdown();

	void PrepareJni(String filesDirPath, String externalDirPath, String uuid, String versionName, Object assets, int sdkVer, int args);

	void SetNetworkTypeStack(int netType, int isIPv6, int netSpeed, int isIPv6only, boolean isBehindCarrierGradeNat);

	/**
	 * ConnectServer takes an explicit host and port, while ConnectLast and ConnectService take
	 * none. All three return a boolean.
	 */
	boolean ConnectServer(String server, int port);

	boolean ConnectLast();

	boolean ConnectService();

	/**
	 * Writes one message at a LogType priority under a tag. FileLogSetLevels takes separate
	 * console and file levels.
	 */
	void FileLog(LogType prio, String tag, String msg);

	boolean FileLogOpen(String logsDirPath);

	void FileLogTune(int fileSize, int dirSize, int fileTimeout, int recyclerTime);

	void FileLogFlush();

	void FileLogSetLevels(int consoleLevel, int fileLevel);

	void FileLogClose();

	void DisconnectServer();

	String GetLogin();

	/**
	 * encryptPassword and savePassword are separate flags. LoginCallback handles the engine's
	 * login reports: OnFSMStateChanged reaching FSM_LOGGED_IN moves the connection handler to
	 * logged in, and OnLoginFailed moves it to not completed.
	 */
	boolean LoginUser(String login, String password, boolean encryptPassword, boolean savePassword);

	/**
	 * LoginCallback.OnLogout moves the connection handler to not completed and posts EventLogout.
	 */
	boolean Logout(boolean clearData);

	boolean InvitePeer(String peer);

	boolean KickPeer(String peer);

	boolean AcceptPeer(String peer);

	boolean RejectPeer(String peer);

	/**
	 * The four overloads take one peer or an array of peers, each with or without call ids.
	 */
	boolean AddToContactList(String peer);

	boolean AddToContactList(String[] peers);

	boolean AddToContactList(String peer, String callId);

	boolean AddToContactList(String[] peers, String[] callIds);

	boolean RemoveFromContactList(String peer);

	boolean AddToBanList(String peer);

	boolean RemoveFromBanList(String peer);

	/**
	 * Takes the whole message as one ChatV2MessageJni object rather than separate strings.
	 */
	boolean SendChatMessage(ChatV2MessageJni msg);

	/**
	 * JniCallbackHolder registers each callback here right after creating it, and later passes the
	 * same objects to UnregisterClazz. The engine tells callbacks apart by getTag, so each one
	 * carries its own tag.
	 */
	void RegisterClazz(IClassRegisterTag reg);

	void UnregisterClazz(IClassRegisterTag reg);

	/**
	 * LoginCallback.OnFSMStateChanged reports changes of the engine's FSM state as old and new
	 * ints, and FSM_LOGGED_IN marks the logged-in state.
	 */
	int GetFSMState();

	String GetServerAddress();

	String GetSID();

	int GetConferenceMaxParticipants();

	String GetConferenceSID();

	String GetLoginSessionKey();

	String GetDisplayName(String callId);

	String GetProfileDisplayName();

	int GetRights();

	int GetType();

	int GetTarifRestr();

	int GetServerDefaultPort();

	String GetProperty(String prop);

	void SetIMEI(String imei);

	boolean FindUser(String login, String firstName, String lastName);

	String GetLibraryAbi();

	String GetLibraryBuild();

	void SendDeviceLoginProperties(boolean additionaldata);

	void SendDeviceConfProperties(String runDuration, String cameraAutoRotation, String rating);

	boolean IsNeonBuild();

	String GetDomain();

	String[] GetPeerList();

	String[] GetBanList();

	String[] GetSearchResults();

	/**
	 * EventPeerStatusUpdated carries only a peer id, and the new status is read here. The
	 * two-argument form adds an exactStatus flag.
	 */
	int GetStatus(String subId);

	int GetStatus(String callId, boolean exactStatus);

	String GetFirstName(String callId);

	String GetLastName(String callId);

	String GetPhone(String callId);

	String GetCompany(String callId);

	String GetPeerId(String id);

	boolean ChangePassword(String oldPass, String newPass, String repeatedNewPass, boolean onlyotherDevices);

	boolean SaveProfile(String firstName, String lastName, String phone, String company, String description, String code);

	/**
	 * Takes the same AudioEngineType that IAudioManager.getEngineType and
	 * IPreferenceHolder.getAudioEngineTypeEnumValue return. isPlayer chooses between playback and
	 * recording.
	 */
	boolean InitAudioEngine(boolean isPlayer, AudioEngineType type, int play_id, int play_stream, int play_buffer_size, int play_sample_rate, int rec_sample_rate, int flags);

	/**
	 * Repeats InitAudioEngine's isPlayer, type, id and stream arguments, so the caller keeps those
	 * values between the two calls.
	 */
	void SwitchOffAudioEngine(boolean isPlayer, AudioEngineType type, int play_id, int play_stream);

	boolean ApplyAudioAction(boolean isPlayer, int action, long value);

	void AudioSessionDone();

	Object GetAudioRoutingObject(boolean isPlayer);

	boolean AcceptRecordRequest(String subId);

	boolean RejectRecordRequest(String subId);

	byte[] GetAudioData(int count);

	boolean isInCall();

	boolean SendMyExternalContacts(String[] myContacts);

	String GetHardwareCapabilities();

	AutoLoginType GetAutoLoginType();

	/**
	 * The SDL_ methods drive the engine's conference view. SDL_Native_Init takes the main Class,
	 * and the other SDL_Native_ and SDL_View_ calls pass on pause, resume, resize, surface loss,
	 * keys, touches, the accelerometer and text input. The SDL_Cmd_ calls load strings and
	 * resources by runtime id or post a message.
	 */
	void SDL_Cmd_LoadStringId(String runtimeId, int resId, int stringId);

	void SDL_Cmd_LoadResource(String runtimeId, Bitmap bitmap, int type, int result);

	void SDL_Cmd_PostMessage(int msg, int value);

	void SDL_Native_Init(Class<?> main);

	void SDL_Native_Pause();

	void SDL_Native_Resume();

	void SDL_Native_LowMemory();

	void SDL_Native_Resize(int width, int height, int format);

	void SDL_Native_KeyDown(int keycode);

	void SDL_Native_KeyUp(int keycode);

	void SDL_Native_Touch(int action, int id, int index, float x, float y, float psi);

	void SDL_Native_Accel(float x, float y, float z);

	void SDL_Native_SurfaceDestroyed();

	void SDL_Native_CommitText(String text, int index);

	void SDL_Native_SetComposingText(String text, int index);

	void SDL_Native_KeyboardFocusLost();

	void SDL_View_Pause();

	void SDL_View_Resume();

	void SDL_View_Update(int i1, int i2, int i3, int i4, float f1);

	void LoadFont(String runtimeId, byte[] buffer);

	/**
	 * conferenceType is an int code. GetConferenceTypes lists such codes, and
	 * GetConferencePeerLimit takes one of them.
	 */
	boolean MakeConferenceRoom(int conferenceType, boolean isVideo, String[] participants, String name, String pswd);

	boolean InviteAccept();

	boolean InviteRequest(String password);

	boolean InvitePeerIds(String[] peers);

	/**
	 * Role calls take the role as an int, as IConferenceCallback's role methods deliver it.
	 */
	boolean AcceptRole(String peerId, int role);

	boolean AnswerRole(String peerId, int questionCode, int answer);

	boolean RejectRole(String peerId, int role);

	boolean HangupStack(boolean force);

	/**
	 * Captured frames come in one of two forms. The first is one byte array with size, format,
	 * rotation and camera facing. The second, for the YUV_420_888 path, is three plane
	 * ByteBuffers, each with its own pixel and row stride.
	 */
	boolean OnAudioRecordReady(byte[] buffer, int length, int ready_left);

	boolean OnVideoRecordReady(byte[] data, int width, int height, int format, int rotation, int cameraFacing);

	boolean OnVideoRecordReady21_YUV_420_888(ByteBuffer ybuffer, int ypixelstride, int yrowstride, ByteBuffer ubuffer, int upixelstride, int urowstride, ByteBuffer vbuffer, int vpixelstride, int vrowstride, int width, int height, int format, int rotation, int cameraIndex);

	/**
	 * Screen images arrive as one ByteBuffer together with a texture id and a frame duration.
	 */
	boolean OnVideoScreenImageReady(ByteBuffer ybuffer, int width, int height, int rotation, int textureid, int frameduration);

	/**
	 * Takes a list of PeerDescription and returns one. The second form adds an int time.
	 */
	ArrayList<PeerDescription> UpdateContactList(ArrayList<PeerDescription> input_v1);

	ArrayList<PeerDescription> UpdateContactList(ArrayList<PeerDescription> input_v1, int time);

	ArrayList<PhoneDescription> GetPhoneList(String peerId, ArrayList<PhoneDescription> input);

	boolean IsInBanListWithLog(String peerId);

	int[] GetConferenceTypes();

	int GetConferencePeerLimit(int type);

	int GetConferenceRolePublic();

	int JoinConference(String conferenceId);

	String GetConferenceName();

	String GetConferenceOwner();

	boolean SetUiCapabilites(boolean background, boolean chat, boolean video, boolean rotation);

	boolean UpdateConferencePeerList(ArrayList<PeerConference> peers);

	boolean IsDebug();

	/**
	 * InviteToPodium and KickFromPodium act on another peer by id. GotoPodium and LeaveFromPodium
	 * take no id.
	 */
	boolean InviteToPodium(String peerId);

	boolean KickFromPodium(String peerId);

	void SetHardwareCapabilites(int total_cores, int used_cores, boolean neon);

	/**
	 * SendStatesToJniHelper.sendVideoCapturerStates passes cameraPaused as the negation of
	 * IVideoManager.isCameraEnabled, along with the front camera state, flash support and the
	 * camera count.
	 */
	void SetVideoCapturerCapabilites(boolean cameraPaused, boolean frontCameraRun, boolean flashAvailable, int cameraCount);

	/**
	 * SendStatesToJniHelper.sendAudioCapabilities passes the device types through their toInt
	 * values, then the device counts and the two echo flags.
	 */
	void SetAudioCapabilites(int inDevType, int outDevType, int inDevCount, int outDevCount, boolean ecm_native, boolean echo_possible);

	void SetAudioPlaybackVolume(int percent);

	void MuteAudioStream(boolean player, boolean is_mute);

	void AudioEchoTune(int echoOffset);

	void SetEchoCancel(boolean on);

	boolean SetRegId(String firebase_id, String device_id, boolean play_services);

	String GetShortPeerId(String peerId);

	int GetConferenceType();

	int GetConferenceSubType();

	boolean AddToExternalContactList(String id, String descr);

	boolean AddToExternalContactList(String[] ids, String[] descrs);

	boolean RemoveFromExternalContactList(String id);

	boolean SetMyStatus(int status);

	boolean GetRoleInfo(String room, String id, Participant role);

	boolean GotoPodium();

	boolean LeaveFromPodium();

	boolean SayReplica(boolean code);

	boolean SetPeerDisplayName(String groupSubId, String text);

	/**
	 * Takes the codec list as VCodecDescriptor objects and returns an int rather than a boolean.
	 */
	int SetMediaCodecs(VCodecDescriptor[] codecs, int hwEncSteps, boolean useMaxWinGeom);

	boolean SetDefaultAvatar(byte[] data);

	boolean SetMyPicture(byte[] data);

	byte[] GetMyPicture();

	byte[] StackGetPicture(String id, boolean exact);

	int GetRating();

	int[] GetBandwidthPair();

	boolean GetForceDisableDirectConnection();

	void SetForceDisableDirectConnection(boolean disable);

	String GetTariffName();

	/**
	 * The Cardboard drawing is split into separate begin-frame, per-eye draw, camera texture draw
	 * and end-frame calls.
	 */
	void CardboardEnable(boolean enable);

	void CardboardBeginFrame();

	void CardboardDrawEye(int eye);

	void CardboardEndFrame();

	void CardboardDrawCam(int textureId);

	void CardboardWaitCam();

	void SetProximity(boolean enable);

	/**
	 * SetThumbnail and GetThumbnail use the same key: an id, a width and a height.
	 */
	void SetThumbnail(String youtubeId, int width, int height, byte[] data);

	byte[] GetThumbnail(String youtubeId, int width, int height);

	ProfileHelperInterface GetProfile(String id);

	boolean MakeCallP2P(String id, boolean conferenceAudio);

	URLProtocolForVisicall ParseVisicallUri(String deepLink);

	void SetHardwareVideoEncode(int codec, boolean highprofile);

	void SetHardwareVideoDecode(int codec, boolean highprofile);

	void SetVideoParams(boolean video, int width, int height, int enc_bitrate, int enc_fps, int enc_quant, int enc_buffer, int minbitrate, int maxbitrate, int qmin, int qmax, int vdec_thread_count, int vdec_scale);

	boolean SlideShowPlay(String peerId, String filename, String title, int q, int scale, int interval, int fps, int format, String silence);

	boolean SlideShowStop(String peerId);

	boolean SendCommandExpertMode(String peerId, boolean mode);

	boolean SendCommandRotate(String peerId, int angle);

	boolean SendCommandCameraFlash(String peerId, boolean mode);

	boolean SendCommandShowTarget(String peerId, int x, int y);

	/**
	 * Camera modes are reported one resolution per PushCameraResolution call, between
	 * BeginCameraEnumerate for the front or back camera and EndCameraEnumerate. Display modes
	 * follow the same split below.
	 */
	void BeginCameraEnumerate(boolean front);

	void PushCameraResolution(int format, int width, int height, int maxFps);

	void EndCameraEnumerate();

	void SetScreenSharing(boolean is_sharing);

	int GetCameraPreviewSizeIndex();

	void BeginDisplayEnumerate();

	void PushDisplayMode(int width, int height, float refreshRate);

	void EndDisplayEnumerate();

	void StartEchoDebug(String filename);

	void StopEchoDebug();

	void SetMiracastAvailable(boolean available);

	void SetMiracastRunning(boolean started);
}
