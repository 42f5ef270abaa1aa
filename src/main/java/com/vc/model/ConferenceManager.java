/*
 * Keeps the one call the user can be in and moves it through four states. call,
 * joinByConferenceId, joinConference, incomingCall and incomingConference each refuse unless idle;
 * they record the peer through startCall, which posts the state change, and then open the call
 * screen. startConference moves a call into CONFERENCE and reads its kind and owner from the
 * engine, while finishCall, onCallFinished and onRejectReceived take it back to IDLE and stop
 * ringing. Most remaining members are plain fields that the call screen reads and writes; they
 * carry over from one call to the next except those that startCall resets.
 */
package com.vc.model;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.vc.VideoChatSDK;
import com.vc.app.App;
import com.vc.data.ConferenceProperties;
import com.vc.data.contacts.MyProfile;
import com.vc.data.enums.CallRejectCause;
import com.vc.data.enums.CallState;
import com.vc.data.enums.CameraPreviewState;
import com.vc.data.enums.ChatState;
import com.vc.data.enums.ConferenceEntranceType;
import com.vc.data.enums.ConferenceType;
import com.vc.data.enums.JniConferenceType;
import com.vc.data.enums.ParticipantRole;
import com.vc.data.enums.UserGridType;
import com.vc.data.gui.GridLayoutParams;
import com.vc.data.struct.AudioTask;
import com.vc.gui.activities.Call;
import com.vc.gui.dialogs.AlertGenerator;
import com.vc.intent.EventConferenceChangeRoleRequest;
import com.vc.intent.EventConferenceEntryRequest;
import com.vc.intent.EventConferenceFinish;
import com.vc.intent.EventConferenceRoleOffer;
import com.vc.intent.EventConferenceStateChanged;
import com.vc.interfaces.IConferenceManager;
import com.vc.interfaces.IVibrationManager;
import com.vc.jnilib.convention.JniMethodConvention;
import com.vc.listeners.PhoneStateChangeHandler;
import com.vc.service.ExternalSchemeHelperService;
import com.vc.videochat.R;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The call the user is in: its state (IDLE, PLACE_CALL, RECEIVE_CALL, CONFERENCE), the peer, and
 * what the call screen keeps here. Each state change is posted as EventConferenceStateChanged;
 * a call that begins opens the call screen.
 */
public class ConferenceManager implements IConferenceManager {
	private static final String TAG = ConferenceManager.class.getSimpleName();

	/**
	 * Keys of two extras the call screen reads; the other two extras take their keys from string
	 * resources.
	 */
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_IS_CONFERENCE = "isConference";

	/**
	 * Only setCallState writes this, so every change is posted; the start methods all require IDLE
	 * first, so at most one call exists at a time.
	 */
	private CallState mCallState = CallState.IDLE;
	/**
	 * Holds the peer id or the conference id exactly as given to startCall, and stays set after
	 * the call ends; finishCall passes it to RejectPeer for an incoming call.
	 */
	private String mInterlocutorId = "";
	private String mInterlocutorName = "";
	private boolean mIsAudioCall = false;
	private boolean mIsGroupCall = false;
	/**
	 * Set by startConference and cleared by onCallFinished; a value of 0 makes onCallFinished
	 * report a duration of 0.
	 */
	private long mConferenceStartTime = 0;
	private long mLastConferenceDuration = 0;
	private String mLastConferenceOwner = "";
	private ChatState mChatState = ChatState.IDLE;
	private String mConferenceTopic = "";
	private ConferenceType mCurrentConferenceType = ConferenceType.SYMMETRIC;
	private boolean mIsAutomaticEntryToConference = true;
	private ConferenceEntranceType mEntranceType = ConferenceEntranceType.BY_CONFERENCE_ID;
	private CameraPreviewState mCameraPreviewState = CameraPreviewState.DEFAULT;
	/**
	 * Null until the call screen sets it.
	 */
	private GridLayoutParams mUserGridParams;
	private boolean mIsShowUserGrid = false;
	private UserGridType mShowUserGridType = UserGridType.NONE;
	private boolean mIsMinimizeUserGridAvailable = false;
	private boolean mIsShowAddUserList = false;
	private boolean mIsPublicConference = false;
	private boolean mIsConferenceOwnerOnPodium = false;

	/**
	 * Looked up on every use rather than kept in a field.
	 */
	private static JniMethodConvention getJniManager() {
		return App.getManagers().getAppLogic().getJniManager();
	}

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
	 * Places a call to the peer. The engine dials here when the call screen will not ask for
	 * permissions first; otherwise the screen dials after their answer.
	 */
	@Override
	public boolean call(Context context, String call_id, String display_name, boolean isAudioCall) {
		// A call in any state other than IDLE makes this return false without touching that call.
		if (!isIdle()) {
			return false;
		}
		// State and peer are set before the screen opens, so the screen sees PLACE_CALL and the
		// peer's name at once.
		startCall(call_id, display_name, isAudioCall, false, CallState.PLACE_CALL);
		startCallScreen(context, call_id, false, null);
		// While permissions are still missing the engine is not dialled here, and the call stays
		// in PLACE_CALL until the call screen dials.
		if (!isPermissionRequestNeeded(context)) {
			getJniManager().MakeCallP2P(call_id, isAudioCall);
		}
		return true;
	}

	@Override
	public boolean joinByConferenceId(Context context, String conferenceId) {
		// Only this path sets the entrance type; joinConference called directly keeps whatever
		// type was set before.
		setEntranceType(ConferenceEntranceType.BY_CONFERENCE_ID);
		return joinConference(context, conferenceId);
	}

	/**
	 * Joins the conference; as with call, the engine is asked here only when no permission
	 * request comes first, with the id that the call screen sends after one: without the \c\
	 * prefix. A join the engine refuses ends the call with a message.
	 */
	@Override
	public boolean joinConference(Context context, String id) {
		if (!isIdle()) {
			return false;
		}
		// An empty display name makes startCall ask the engine for the name of the id.
		startCall(id, "", false, true, CallState.PLACE_CALL);
		startCallScreen(context, id, true, context.getString(R.string.joining_the_conference));
		String prefix = ExternalSchemeHelperService.MULTY_CONFERENCE_PREFIX;
		// An id made of the prefix followed by "123" goes to the engine as "123"; an id without
		// the prefix goes unchanged.
		String conferenceId = id.startsWith(prefix) ? id.substring(prefix.length()) : id;
		// Because of the short circuit, JoinConference runs only when no permission request is
		// pending.
		if (!isPermissionRequestNeeded(context)
				&& getJniManager().JoinConference(conferenceId) != CallRejectCause.JOIN_OK.toInt()) {
			// The state is still PLACE_CALL, so finishCall hangs up through HangupStack and then
			// posts IDLE to the screen already opened.
			finishCall();
			AlertGenerator.showToast(R.string.conf_create_invalid_conf);
			return false;
		}
		return true;
	}

	@Override
	public boolean incomingCall(Context context, String call_id, boolean is_audio) {
		if (!isIdle()) {
			return false;
		}
		// No ringing starts here; startRinging is a separate public call.
		startCall(call_id, "", is_audio, false, CallState.RECEIVE_CALL);
		startCallScreen(context, call_id, false, null);
		return true;
	}

	/**
	 * An invitation into the conference of call_id, its owner.
	 */
	@Override
	public boolean incomingConference(Context context, String call_id, int resultType) {
		if (!isIdle()) {
			return false;
		}
		// The inviting owner's id is stored as the interlocutor, and the screen is opened as a
		// conference.
		startCall(call_id, "", false, true, CallState.RECEIVE_CALL);
		startCallScreen(context, call_id, true, null);
		return true;
	}

	@Override
	public boolean acceptCall() {
		// Only an incoming call can be accepted; the state stays RECEIVE_CALL here and becomes
		// CONFERENCE only through startConference.
		if (!isReceiveCall()) {
			return false;
		}
		stopRinging();
		return getJniManager().InviteAccept();
	}

	@Override
	public void onConferenceCreated(int result) {
		// Whatever result is passed, the conference is started.
		startConference();
	}

	/**
	 * The conference runs: its kind and owner are taken from the engine.
	 */
	@Override
	public void startConference() {
		stopRinging();
		// For example, CT_PRIVATE gives a P2P call, CT_PUBLIC a public group call, and any other
		// value a group call that is not public.
		int type = getJniManager().GetConferenceType();
		// The engine's int is compared with the enum's ordinal, so the order of
		// JniConferenceType's constants must match the engine's numbers.
		mIsGroupCall = type != JniConferenceType.CT_PRIVATE.ordinal();
		mIsPublicConference = type == JniConferenceType.CT_PUBLIC.ordinal();
		mLastConferenceOwner = getJniManager().GetConferenceOwner();
		// Set before the state change is posted, so listeners already see the start time.
		mConferenceStartTime = System.currentTimeMillis();
		setCallState(CallState.CONFERENCE);
	}

	/**
	 * Asks the engine to refuse the incoming call or to hang up, and goes idle.
	 */
	@Override
	public boolean finishCall() {
		boolean result;
		// IDLE returns false without posting an event or stopping ringing.
		switch (mCallState) {
			case IDLE:
				return false;
			case RECEIVE_CALL:
				// An incoming call not yet accepted is refused toward the peer; a placed call or a
				// conference is hung up instead.
				result = getJniManager().RejectPeer(mInterlocutorId);
				break;
			default:
				result = getJniManager().HangupStack(false);
				break;
		}
		// The state goes to IDLE whatever the engine returned.
		stopRinging();
		setCallState(CallState.IDLE);
		return result;
	}

	/**
	 * The engine ended the conference: the call's duration is kept and EventConferenceFinish
	 * posted.
	 */
	@Override
	public void onCallFinished() {
		// For example, a start at 1000 ms and a finish at 61000 ms give a duration of 60000 ms.
		mLastConferenceDuration = mConferenceStartTime > 0 ? System.currentTimeMillis() - mConferenceStartTime : 0;
		mConferenceStartTime = 0;
		stopRinging();
		setCallState(CallState.IDLE);
		// Posted after the state is IDLE, so handlers already see isIdle as true.
		EventBus.getDefault().post(new EventConferenceFinish(mLastConferenceDuration));
	}

	/**
	 * The peer refused the call or gave up calling; a running conference goes on.
	 */
	@Override
	public void onRejectReceived(String callerId) {
		// callerId is not compared with the peer, so any reject ends a call that is ringing or
		// dialling.
		if (isPlaceCall() || isReceiveCall()) {
			stopRinging();
			setCallState(CallState.IDLE);
		}
	}

	@Override
	public boolean forgotCallFromBackground() {
		// Only a call not yet connected is ended; in IDLE or CONFERENCE this returns false and
		// finishCall never runs.
		return (isPlaceCall() || isReceiveCall()) && finishCall();
	}

	@Override
	public void handleInvite(String call_id) {
		// Only posts the request; the call state does not change.
		EventBus.getDefault().post(new EventConferenceEntryRequest(call_id));
	}

	@Override
	public void handleRoleRequest(String role_target_user_id, ParticipantRole role_name) {
		EventBus.getDefault().post(new EventConferenceChangeRoleRequest(role_target_user_id, role_name));
	}

	@Override
	public void handleRoleOffer(String role_target_user_id, ParticipantRole role_name) {
		EventBus.getDefault().post(new EventConferenceRoleOffer(role_target_user_id, role_name));
	}

	/**
	 * Vibrates and plays the default ringtone until stopped.
	 */
	@Override
	public void startRinging() {
		App.getManagers().getHardware().getVibrationManager().vibrate(IVibrationManager.VibrationType.RING);
		// The ringtone plays on the ring stream, so the device's ring volume applies to it.
		App.getManagers().getHardware().getAudio().runAudioTask(new AudioTask(
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), AudioManager.STREAM_RING, true));
	}

	@Override
	public void stopRinging() {
		App.getManagers().getHardware().getVibrationManager().stopVibrate();
		App.getManagers().getHardware().getAudio().releaseAudioTask();
	}

	@Override
	public void listenerPhoneState(Context ctx, boolean start) {
		// The handler is a single shared instance, so each start is undone by a stop from any
		// caller.
		if (start) {
			PhoneStateChangeHandler.getInstance().start(ctx);
		} else {
			PhoneStateChangeHandler.getInstance().stop(ctx);
		}
	}

	@Override
	public boolean isPhoneStateIdle() {
		return PhoneStateChangeHandler.getInstance().isCallStateIdle();
	}

	@Override
	public void printConferenceState() {
		Log.i(TAG, "state " + mCallState + ", peer " + mInterlocutorId + ", group " + mIsGroupCall);
	}

	@Override
	public boolean isIdle() {
		return mCallState == CallState.IDLE;
	}

	@Override
	public boolean isConference() {
		return mCallState == CallState.CONFERENCE;
	}

	@Override
	public boolean isPlaceCall() {
		return mCallState == CallState.PLACE_CALL;
	}

	@Override
	public boolean isReceiveCall() {
		return mCallState == CallState.RECEIVE_CALL;
	}

	@Override
	public CallState getCallState() {
		return mCallState;
	}

	@Override
	public long getConferenceStartTime() {
		return mConferenceStartTime;
	}

	@Override
	public long getLastConferenceDuration() {
		return mLastConferenceDuration;
	}

	@Override
	public String getInterlocutorName() {
		return mInterlocutorName;
	}

	@Override
	public String getInterlocutorId() {
		return mInterlocutorId;
	}

	@Override
	public boolean isP2PCall() {
		return !mIsGroupCall;
	}

	@Override
	public boolean isGroupCall() {
		return mIsGroupCall;
	}

	@Override
	public boolean isConferenceOwner() {
		// The owner is asked from the engine each time rather than taken from
		// mLastConferenceOwner; case is ignored and a null owner gives false.
		String owner = getJniManager().GetConferenceOwner();
		return owner != null && owner.equalsIgnoreCase(MyProfile.getMyId());
	}

	@Override
	public String getLastConferenceOwner() {
		return mLastConferenceOwner;
	}

	@Override
	public String getGroupChatName() {
		return getJniManager().GetConferenceName();
	}

	@Override
	public ConferenceType getCurrentJniConferenceType() {
		// Subtypes that no ConferenceType matches come back as UNKNOWN.
		return toConferenceType(getJniManager().GetConferenceSubType());
	}

	/**
	 * Each conference kind the engine offers, with its participant limit.
	 */
	@Override
	public List<ConferenceProperties> getConferenceSettings() {
		List<ConferenceProperties> settings = new ArrayList<>();
		// The engine is asked for the limit once per type; an empty type array gives an empty
		// list.
		for (int type : getJniManager().GetConferenceTypes()) {
			settings.add(new ConferenceProperties(toConferenceType(type), getJniManager().GetConferencePeerLimit(type)));
		}
		return settings;
	}

	@Override
	public ConferenceProperties getCurrentConferenceSettings() {
		// The limit is for the kind chosen here, which can differ from the engine's current
		// subtype.
		return new ConferenceProperties(mCurrentConferenceType,
				getJniManager().GetConferencePeerLimit(mCurrentConferenceType.toInt()));
	}

	@Override
	public ConferenceType getCurrentConferenceType() {
		return mCurrentConferenceType;
	}

	@Override
	public void setCurrentConferenceType(ConferenceType currentConferenceType) {
		mCurrentConferenceType = currentConferenceType;
	}

	/**
	 * Asks the engine for a conference of the current kind, named by the topic, with the
	 * contacts.
	 */
	@Override
	public boolean createConference(Context context, boolean publicConference, List<String> existingContacts, String conferencePassword) {
		mIsPublicConference = publicConference;
		// Sends the kind from setCurrentConferenceType and the topic from setConferenceTopic, so
		// both must be set first; the public flag above is kept even if this returns false.
		return getJniManager().MakeConferenceRoom(mCurrentConferenceType.toInt(), true,
				existingContacts.toArray(new String[0]), mConferenceTopic, conferencePassword);
	}

	@Override
	public boolean canEnterByConferenceId() {
		return MyProfile.isAuthorized();
	}

	@Override
	public boolean isAutomaticEntryToConference() {
		return mIsAutomaticEntryToConference;
	}

	@Override
	public void setAutomaticEntryToConference(boolean isAutomaticEntryToConference) {
		mIsAutomaticEntryToConference = isAutomaticEntryToConference;
	}

	@Override
	public ConferenceEntranceType getEntranceType() {
		return mEntranceType;
	}

	@Override
	public void setEntranceType(ConferenceEntranceType entranceType) {
		mEntranceType = entranceType;
	}

	@Override
	public CameraPreviewState getCameraPreviewState() {
		return mCameraPreviewState;
	}

	@Override
	public void setCameraPreviewState(CameraPreviewState cameraPreviewState) {
		mCameraPreviewState = cameraPreviewState;
	}

	@Override
	public ChatState getChatState() {
		return mChatState;
	}

	@Override
	public void switchChatShowing(ChatState chatState) {
		mChatState = chatState;
	}

	@Override
	public String getConferenceTopic() {
		return mConferenceTopic;
	}

	@Override
	public void setConferenceTopic(String conferenceTopic) {
		mConferenceTopic = conferenceTopic;
	}

	@Override
	public GridLayoutParams getUserGridParams() {
		return mUserGridParams;
	}

	@Override
	public void setUserGridParams(GridLayoutParams userGridParams) {
		mUserGridParams = userGridParams;
	}

	@Override
	public boolean isShowUserGrid() {
		return mIsShowUserGrid;
	}

	@Override
	public void setShowUserGridState(boolean isShowUserGridState) {
		mIsShowUserGrid = isShowUserGridState;
	}

	@Override
	public UserGridType getShowUserGridType() {
		return mShowUserGridType;
	}

	@Override
	public void setShowUserGridType(UserGridType showUserGridType) {
		mShowUserGridType = showUserGridType;
	}

	@Override
	public boolean isMinimizeUserGridAvailable() {
		return mIsMinimizeUserGridAvailable;
	}

	@Override
	public void setMinimizeUserGridAvailable(boolean isMinimizeUserGridAvailable) {
		mIsMinimizeUserGridAvailable = isMinimizeUserGridAvailable;
	}

	@Override
	public boolean isShowAddUserList() {
		return mIsShowAddUserList;
	}

	@Override
	public void setShowAddUserList(boolean isShowAddUserList) {
		mIsShowAddUserList = isShowAddUserList;
	}

	@Override
	public boolean isPublicConference() {
		return mIsPublicConference;
	}

	@Override
	public void setPublicConference(boolean isPublicConference) {
		mIsPublicConference = isPublicConference;
	}

	@Override
	public boolean isConferenceOwnerOnPodium() {
		return mIsConferenceOwnerOnPodium;
	}

	@Override
	public void setConferenceOwnerPodiumState(boolean isConferenceOwnerOnPodium) {
		mIsConferenceOwnerOnPodium = isConferenceOwnerOnPodium;
	}

	/**
	 * Chat, user grid and add-user list are reset for each call; grid type, grid params, camera
	 * preview, podium state and the public flag carry over.
	 */
	private void startCall(String id, String displayName, boolean isAudioCall, boolean isGroupCall, CallState state) {
		mInterlocutorId = id;
		// The engine supplies the name when none is given, whether it is null or empty.
		mInterlocutorName = displayName == null || displayName.isEmpty() ? getJniManager().GetDisplayName(id) : displayName;
		mIsAudioCall = isAudioCall;
		mIsGroupCall = isGroupCall;
		mChatState = ChatState.IDLE;
		mIsShowUserGrid = false;
		mIsShowAddUserList = false;
		// Comes last, so the posted event finds every field already set.
		setCallState(state);
	}

	private void setCallState(CallState state) {
		mCallState = state;
		// The event carries no data; listeners read the state back through the getters.
		EventBus.getDefault().post(new EventConferenceStateChanged());
	}

	/**
	 * Opens the call screen with the extras it reads: the peer or conference id, whether it is a
	 * conference, whether it is an audio call and the text shown while joining.
	 */
	private void startCallScreen(Context context, String id, boolean isConference, String message) {
		Intent intent = new Intent(context, Call.class);
		// Needed so that a context that is not an activity, such as a service, can start the
		// screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_ID, id);
		intent.putExtra(EXTRA_IS_CONFERENCE, isConference);
		// mIsAudioCall was set by startCall just before this runs.
		intent.putExtra(context.getString(R.string.extra_is_audio_call), mIsAudioCall);
		// Null except when joining a conference.
		intent.putExtra(context.getString(R.string.extra_conference_join_or_create), message);
		context.startActivity(intent);
	}

	/**
	 * Whether the call screen asks for permissions before it dials: the SDK wants them checked
	 * and the microphone, or for a video call the camera, is not granted.
	 */
	private boolean isPermissionRequestNeeded(Context context) {
		// For example, an audio call with the microphone granted and the camera denied gives
		// false, because the camera is checked only for video calls.
		return VideoChatSDK.getInstance().isNeedCheckPermission()
				&& (isDenied(context, Manifest.permission.RECORD_AUDIO)
				|| !mIsAudioCall && isDenied(context, Manifest.permission.CAMERA));
	}

	private static boolean isDenied(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
	}

	/**
	 * A linear search by int value; any value that no constant matches gives UNKNOWN.
	 */
	private static ConferenceType toConferenceType(int value) {
		for (ConferenceType type : ConferenceType.values()) {
			if (type.toInt() == value) {
				return type;
			}
		}
		return ConferenceType.UNKNOWN;
	}
}
