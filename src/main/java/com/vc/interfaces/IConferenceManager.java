/*
 * Declares the call and conference state kept for the user, as an IManager. Calls start from call,
 * incomingCall, createConference, joinConference or joinByConferenceId. Each of these takes a
 * Context and returns a boolean, and acceptCall and finishCall move an existing call on. The rest
 * is state shared with the screens, each item with a getter and a setter: conference type,
 * entrance type, camera preview state, the chat state and topic, the participant grid's layout,
 * visibility and type, public mode, and the owner's podium state.
 */
package com.vc.interfaces;

import android.content.Context;

import com.vc.data.ConferenceProperties;
import com.vc.data.enums.CallState;
import com.vc.data.enums.CameraPreviewState;
import com.vc.data.enums.ChatState;
import com.vc.data.enums.ConferenceEntranceType;
import com.vc.data.enums.ConferenceType;
import com.vc.data.enums.ParticipantRole;
import com.vc.data.enums.UserGridType;
import com.vc.data.gui.GridLayoutParams;

import java.util.List;

/**
 * The call state and the conference the user is in.
 */
public interface IConferenceManager extends IManager {

	/**
	 * isAudioCall chooses between a voice call and a video call. incomingCall takes the same
	 * choice as is_audio.
	 */
	boolean call(Context context, String call_id, String display_name, boolean isAudioCall);

	boolean incomingCall(Context context, String call_id, boolean is_audio);

	void printConferenceState();

	boolean isIdle();

	boolean isPhoneStateIdle();

	boolean isConference();

	boolean isPlaceCall();

	boolean isReceiveCall();

	boolean finishCall();

	long getConferenceStartTime();

	long getLastConferenceDuration();

	String getInterlocutorName();

	String getInterlocutorId();

	CallState getCallState();

	void onCallFinished();

	void startConference();

	List<ConferenceProperties> getConferenceSettings();

	ConferenceType getCurrentConferenceType();

	void setCurrentConferenceType(ConferenceType currentConferenceType);

	ConferenceProperties getCurrentConferenceSettings();

	boolean isAutomaticEntryToConference();

	void setAutomaticEntryToConference(boolean isAutomaticEntryToConference);

	boolean acceptCall();

	ConferenceEntranceType getEntranceType();

	void setEntranceType(ConferenceEntranceType entranceType);

	CameraPreviewState getCameraPreviewState();

	void setCameraPreviewState(CameraPreviewState cameraPreviewState);

	boolean createConference(Context context, boolean publicConference, List<String> existingContacts, String conferencePassword);

	boolean joinByConferenceId(Context context, String conferenceId);

	boolean incomingConference(Context context, String call_id, int resultType);

	void onConferenceCreated(int result);

	boolean joinConference(Context context, String id);

	/**
	 * The start flag turns listening to the phone state on or off for the given Context.
	 */
	void listenerPhoneState(Context ctx, boolean start);

	boolean forgotCallFromBackground();

	boolean isP2PCall();

	void handleInvite(String call_id);

	void onRejectReceived(String callerId);

	ChatState getChatState();

	String getConferenceTopic();

	void setConferenceTopic(String conferenceTopic);

	void switchChatShowing(ChatState chatState);

	String getLastConferenceOwner();

	/**
	 * The two role handlers take the same pair of values as EventConferenceChangeRoleRequest and
	 * EventConferenceRoleOffer: a target peer id and a ParticipantRole.
	 */
	void handleRoleRequest(String role_target_user_id,ParticipantRole role_name);

	void handleRoleOffer(String role_target_user_id,ParticipantRole role_name);

	boolean isConferenceOwner();

	GridLayoutParams getUserGridParams();

	void setUserGridParams(GridLayoutParams userGridParams);

	boolean isShowUserGrid();

	void setShowUserGridState(boolean isShowUserGridState);

	UserGridType getShowUserGridType();

	void setShowUserGridType(UserGridType showUserGridType);

	boolean isMinimizeUserGridAvailable();

	void setMinimizeUserGridAvailable(boolean isMinimizeUserGridAvailable);

	boolean isShowAddUserList();

	void setShowAddUserList(boolean isShowAddUserList);

	String getGroupChatName();

	/**
	 * No setter is declared for this type, unlike getCurrentConferenceType, which
	 * setCurrentConferenceType changes.
	 */
	ConferenceType getCurrentJniConferenceType();

	boolean isGroupCall();

	boolean canEnterByConferenceId();

	boolean isPublicConference();

	void setPublicConference(boolean isPublicConference);

	boolean isConferenceOwnerOnPodium();

	void setConferenceOwnerPodiumState(boolean isConferenceOwnerOnPodium);

	void startRinging();

	void stopRinging();
}
