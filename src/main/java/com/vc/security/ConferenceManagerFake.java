/*
 * Implements the conference manager interface with fixed answers, so callers see a conference
 * layer that never starts anything. Every call-placing or joining method returns false, every
 * setter and event handler is a no-op, and the getters return idle or unknown states, empty
 * strings, zero times, or fresh objects. One instance is created when the class loads and is
 * returned from getInstance.
 */
package com.vc.security;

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
import com.vc.interfaces.IConferenceManager;

import java.util.ArrayList;
import java.util.List;

public class ConferenceManagerFake implements IConferenceManager {
	
	/**
	 * getInstance exposes this object only through the interface type.
	 */
	private static final IConferenceManager INSTANCE = new ConferenceManagerFake();
	
	public static IConferenceManager getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean call(Context context, String call_id, String display_name, boolean isAudioCall) {return false;}

	@Override
	public boolean incomingCall(Context context, String call_id, boolean is_audio){return false;}

	@Override
	public void printConferenceState() {}

	/**
	 * Reports idle while isPhoneStateIdle returns false, so a caller checking both sees the
	 * conference idle but the phone state not idle.
	 */
	@Override
	public boolean isIdle(){return true;}

	@Override
	public boolean isPhoneStateIdle(){return false;}

	@Override
	public boolean isConference() {return false;}

	@Override
	public boolean isPlaceCall() {return false;}

	@Override
	public boolean isReceiveCall() {return false;}

	@Override
	public boolean finishCall() {return false;}

	@Override
	public long getConferenceStartTime() {return 0;}

	@Override
	public long getLastConferenceDuration() {return 0;}

	@Override
	public String getInterlocutorName() {return "";}

	@Override
	public String getInterlocutorId() {return "";}

	/**
	 * Consistent with isIdle: the call state never leaves IDLE because no method here changes it.
	 */
	@Override
	public CallState getCallState() {return CallState.IDLE;}

	@Override
	public void onCallFinished() {}

	@Override
	public void startConference() {}

	/**
	 * A new empty list is built on each call, so anything a caller adds is not seen by later
	 * calls.
	 */
	@Override
	public List<ConferenceProperties> getConferenceSettings() {return new ArrayList<ConferenceProperties>();}

	@Override
	public ConferenceType getCurrentConferenceType() {return ConferenceType.UNKNOWN;}

	@Override
	public void setCurrentConferenceType(ConferenceType currentConferenceType) {}

	/**
	 * Also a new object on each call, built with the UNKNOWN type and 0.
	 */
	@Override
	public ConferenceProperties getCurrentConferenceSettings() {return new ConferenceProperties(ConferenceType.UNKNOWN, 0);}

	/**
	 * Stays true because the setter below ignores its argument.
	 */
	@Override
	public boolean isAutomaticEntryToConference() {return true;}

	@Override
	public void setAutomaticEntryToConference(boolean isAutomaticEntryToConference) {}

	@Override
	public boolean acceptCall() {return false;}

	/**
	 * Fixed entrance type; setEntranceType does not change it.
	 */
	@Override
	public ConferenceEntranceType getEntranceType() {return ConferenceEntranceType.BY_CONFERENCE_ID;}

	@Override
	public void setEntranceType(ConferenceEntranceType entranceType) {}

	@Override
	public CameraPreviewState getCameraPreviewState() {return CameraPreviewState.DEFAULT;}

	@Override
	public void setCameraPreviewState(CameraPreviewState cameraPreviewState) {}

	@Override
	public boolean createConference(Context context, boolean publicConference, List<String> existingContacts, String conferencePassword) {return false;}

	@Override
	public boolean joinByConferenceId(Context context, String conferenceId) {return false;}

	@Override
	public boolean incomingConference(Context context, String call_id, int resultType) {return false;}

	@Override
	public void onConferenceCreated(int result) {}

	@Override
	public boolean joinConference(Context context, String id) {return false;}

	@Override
	public void listenerPhoneState(Context ctx, boolean start) {}

	@Override
	public boolean forgotCallFromBackground() {return false;}

	@Override
	public boolean isP2PCall() {return false;}

	@Override
	public void handleInvite(String call_id) {	}
	
	@Override
	public void onRejectReceived(String callerId) {}

	@Override
	public ChatState getChatState() {return ChatState.IDLE;}

	@Override
	public String getConferenceTopic() {return "";}

	@Override
	public void setConferenceTopic(String conferenceTopic) {}

	@Override
	public void switchChatShowing(ChatState chatState) {}

	@Override
	public String getLastConferenceOwner() {return "";}

	@Override
	public void handleRoleRequest(String role_target_user_id,ParticipantRole role_name) {}

	@Override
	public void handleRoleOffer(String role_target_user_id,ParticipantRole role_name) {}

	@Override
	public boolean isConferenceOwner() {return false;}

	/**
	 * Unlike the other getters, this one returns null, so callers must handle a missing grid
	 * layout.
	 */
	@Override
	public GridLayoutParams getUserGridParams() {return null;}

	@Override
	public void setUserGridParams(GridLayoutParams userGridParams) {}

	@Override
	public boolean isShowUserGrid() {return false;}

	@Override
	public void setShowUserGridState(boolean isShowUserGridState) {}

	/**
	 * NONE, together with isShowUserGrid returning false, describes a user grid that is never
	 * shown.
	 */
	@Override
	public UserGridType getShowUserGridType() {return UserGridType.NONE;}

	@Override
	public void setShowUserGridType(UserGridType showUserGridType) {}

	@Override
	public boolean isMinimizeUserGridAvailable() {return false;}

	@Override
	public void setMinimizeUserGridAvailable(boolean isMinimizeUserGridAvailable) {}

	@Override
	public boolean isShowAddUserList() {return false;}

	@Override
	public void setShowAddUserList(boolean isShowAddUserList) {}

	@Override
	public String getGroupChatName() {return "";}

	@Override
	public ConferenceType getCurrentJniConferenceType() {return ConferenceType.UNKNOWN;}

	@Override
	public boolean isGroupCall() {return false;}

	@Override
	public boolean canEnterByConferenceId(){return false;}
	@Override
	public boolean isPublicConference() {return false;}
	@Override
	public void setPublicConference(boolean isPublicConference) {}
	@Override
	public boolean isConferenceOwnerOnPodium(){return false;}
	@Override
	public void setConferenceOwnerPodiumState(boolean isConferenceOwnerOnPodium) {}
	
	/**
	 * The ringing hooks do nothing, so no ringtone is started or stopped.
	 */
	@Override
	public void startRinging() {}
	@Override
	public void stopRinging() {}

	/**
	 * The lifecycle hooks are no-ops, so the instance needs no setup before use.
	 */
	@Override
	public void configureManager() {}

	@Override
	public void startManager() {}

	@Override
	public void stopManager() {}

}
