/*
 * Receives conference, role, audio and hardware callbacks through IConferenceCallback and turns
 * their UTF-8 byte arrays into strings with FormatHelper. Each callback is then passed on to the
 * app managers reached through App.getManagers(), to VideoChatSDK, or to GUI subscribers as an
 * EventBus event; several callbacks only trace their arguments. As a ContextWrapper over the
 * constructor's context, the class also serves string resources and renders text into bitmaps
 * through one shared BitmapGenerator. Nested enums map integer codes to conference states, invite
 * types, deletion results and reject causes.
 */
package com.vc.jnilib.callbacks;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;

import com.vc.VideoChatSDK;
import com.vc.app.App;
import com.vc.data.contacts.MyProfile;
import com.vc.data.enums.CallRejectCause;
import com.vc.data.enums.LogType;
import com.vc.data.enums.ParticipantRole;
import com.vc.gui.activities.Call;
import com.vc.intent.EventCentrateImage;
import com.vc.intent.EventConferenceJoinReceived;
import com.vc.intent.EventConferenceRoleNotify;
import com.vc.intent.EventConferenceUsersClicked;
import com.vc.intent.EventHangUp;
import com.vc.intent.EventOnHardwareSenderRequest;
import com.vc.intent.EventOnPodiumInvitationResult;
import com.vc.intent.EventRecordRequestReceived;
import com.vc.intent.EventUpdatePeerList;
import com.vc.intent.EventUpdatePeerStatusInNavigationMenu;
import com.vc.interfaces.IManagersStorage;
import com.vc.jnilib.convention.IClassRegisterTag;
import com.vc.jnilib.convention.IConferenceCallback;
import com.vc.utils.ConfigurationHelper;
import com.vc.utils.OsVersionInfo;
import com.vc.utils.graphics.bitmap.BitmapGenerator;
import com.vc.utils.log.TraceHelper;
import com.vc.utils.txt.FormatHelper;

import de.greenrobot.event.EventBus;

public class ConferenceCallback extends ContextWrapper implements IConferenceCallback, IClassRegisterTag {

    private static final String TAG = ConferenceCallback.class.getSimpleName();
    private static final boolean PRINT_LOG = true;
    /**
     * A single ellipsis character that GetTextBitmap appends after a cut, so truncated text ends
     * up one character longer than maxLength.
     */
    private static final String STR_THREE_DOTS = "…";

    /**
     * Built once from the constructor context's resources and reused by every GetTextBitmap call.
     */
    private final BitmapGenerator mBitmapGenerator;

    public ConferenceCallback(Context context){
        super(context);
        mBitmapGenerator = new BitmapGenerator(context.getResources());
    }

    @Override
    public void OnConferenceCreated(int result) {
        TraceHelper.print("result = " + result);
        // A file-log entry is written before the result code goes, unchanged, to the conference
        // manager.
        App.getManagers().getAppLogic().getJniManager().FileLog(LogType.ANDROID_LOG_DEBUG, "CONFERENCE", "conference created");
        App.getManagers().getAppLogic().getConferenceManager().onConferenceCreated(result);
    }

    @Override
    public void OnConferenceDeleted() {
        TraceHelper.print();
        // Audio is stopped and its task released before the conference manager hears the call
        // finished. Connection info is refreshed next, and only then are the peer-status and
        // hang-up events posted, so subscribers see the updated manager state.
        IManagersStorage.HardwareManagers hwm = App.getManagers().getHardware();
        hwm.getAudio().stopAudioSession();
        hwm.getAudio().releaseAudioTask();
        App.getManagers().getAppLogic().getConferenceManager().onCallFinished();
        App.getManagers().getAppLogic().getCheckNetworkHelper().refreshConnectionInfo(false);
        EventBus.getDefault().post(new EventUpdatePeerStatusInNavigationMenu());
        EventBus.getDefault().post(new EventHangUp());
        hideNotificationIfAppIsNotForeground();
    }

    private void hideNotificationIfAppIsNotForeground() {
        if (!OsVersionInfo.hasLolliPop())
            return;

    }

    @Override
    public void OnConferenceJoinReceived(byte[] conferenceIdBytes, byte[] conferenceNameBytes) {
        TraceHelper.print();
        // Both the conference id and the name are decoded and travel together in one
        // EventConferenceJoinReceived.
        String conferenceId = FormatHelper.fromUTF8(conferenceIdBytes);
        String conferenceName = FormatHelper.fromUTF8(conferenceNameBytes);
        EventBus.getDefault().post(new EventConferenceJoinReceived(conferenceId, conferenceName));
    }

    @Override
    public void OnAcceptReceived(byte[] peerId, byte[] displayNameBytes) {
        String displayName = FormatHelper.fromUTF8(displayNameBytes);
        TraceHelper.print(FormatHelper.fromUTF8(peerId) + " " + displayName);
        // This reuses EventConferenceJoinReceived with a null id and name, so its subscribers must
        // accept nulls. The SDK is then told of the accept with the decoded peer id.
        EventBus.getDefault().post(new EventConferenceJoinReceived(null, null));
        VideoChatSDK.getInstance().onAccept(FormatHelper.fromUTF8(peerId));
    }

    @Override
    public void OnRejectReceived(byte[] peerIdBytes, byte[] displayNameBytes, int cause) {
        String peerId = FormatHelper.fromUTF8(peerIdBytes);
        String displayName = FormatHelper.fromUTF8(displayNameBytes);
        TraceHelper.print(peerId + " " + displayName);
        // The rejection dialog appears only while Call.isWiredHeadphonesActionSwitcher is false.
        // The conference manager and the SDK are notified either way.
        if (!Call.isWiredHeadphonesActionSwitcher)
            App.getGuiHelper().showCallRejected(App.getAppContext(), peerId, "", cause, true);
        App.getManagers().getAppLogic().getConferenceManager().onRejectReceived(peerId);

        // Unknown cause codes fall back to REJECTED_BY_PARTICIPANT. A timeout cause calls
        // rejectByTimeout first, and reject is called in every case, so a timeout produces two SDK
        // calls.
        CallRejectCause callRejectCause = CallRejectCause.fromInt(cause, CallRejectCause.REJECTED_BY_PARTICIPANT);
        if (callRejectCause == CallRejectCause.REJECTED_BY_TIMEOUT)
            VideoChatSDK.getInstance().rejectByTimeout(peerId);
        VideoChatSDK.getInstance().reject(peerId);
    }

    @Override
    public void OnInviteSended(byte[] peerId) {
        TraceHelper.print(FormatHelper.fromUTF8(peerId));
    }

    @Override
    public void OnRequestInviteReceived(byte[] peerIdBytes) {
        String peerId = FormatHelper.fromUTF8(peerIdBytes);
        TraceHelper.print(peerId);
        App.getManagers().getAppLogic().getConferenceManager().handleInvite(peerId);
    }

    @Override
    public void OnRequestInviteSended(byte[] peerId) {
        TraceHelper.print(FormatHelper.fromUTF8(peerId));
    }

    @Override
    public void OnRegistrationInfoReceived(byte[] peerId) {
        TraceHelper.print(FormatHelper.fromUTF8(peerId));
    }

    @Override
    public void OnListenersFilterChanged(int filter) {
        TraceHelper.print("filter " + filter);
    }

    @Override
    public void OnRoleInquiry(byte[] peerIdBytes, int participantRole) {
        String peerId = FormatHelper.fromUTF8(peerIdBytes);
        TraceHelper.print(peerId + " participantRole" + participantRole);
        // The index is checked against the ParticipantRole constants and then used as an ordinal,
        // so the incoming numbering must match the enum's declaration order. With N constants, -1
        // or N is only logged and dropped.
        if (participantRole < 0 || participantRole >= ParticipantRole.values().length) {
            Log.e(TAG, "Unknown role " + participantRole);
        } else {
            ParticipantRole participantRoleType = ParticipantRole.values()[participantRole];
            App.getManagers().getAppLogic().getConferenceManager().handleRoleRequest(peerId, participantRoleType);
        }
    }

    @Override
    public void OnMyRoleInquiry(byte[] peerIdBytes, int participantRole) {
        String peerId = FormatHelper.fromUTF8(peerIdBytes);
        TraceHelper.print(peerId + " participantRole" + participantRole);
        // Same range check as OnRoleInquiry. A valid role goes to handleRoleOffer instead of
        // handleRoleRequest.
        if (participantRole < 0 || participantRole >= ParticipantRole.values().length) {
            Log.e(TAG, "Unknown role " + participantRole);
        } else {
            ParticipantRole participantRoleType = ParticipantRole.values()[participantRole];
            App.getManagers().getAppLogic().getConferenceManager().handleRoleOffer(peerId, participantRoleType);
        }
    }

    @Override
    public void OnMyRoleAnswer(byte[] peerIdBytes, int currentRole, int newRole, int result) {
        String peerId = FormatHelper.fromUTF8(peerIdBytes);
        TraceHelper.print(peerId + " oldRole " + currentRole + " newRole " + newRole + " res " + result);
        // Only the result code reaches subscribers; the peer and both roles are used for tracing
        // alone.
        EventBus.getDefault().post(new EventOnPodiumInvitationResult(result));
    }

    @Override
    public void OnRoleConfirm(byte[] peerIdBytes, int participantRole) {
        String peerId = FormatHelper.fromUTF8(peerIdBytes);
        TraceHelper.print(peerId + " participantRole" + participantRole);
    }

    @Override
    public void OnRoleNotify(byte[] peerIdBytes, int participantRole) {
        String peerId = FormatHelper.fromUTF8(peerIdBytes);
        TraceHelper.print(peerId + " participantRole" + participantRole);
        // The interlocutor list is refreshed before the event is posted, so subscribers read the
        // new roles.
        MyProfile.getConferenceInterlocutors().update();
        EventConferenceRoleNotify event = new EventConferenceRoleNotify();
        event.setPeerId(peerId);
        event.setRole(participantRole);
        EventBus.getDefault().post(event);
    }

    @Override
    public void OnMediaHandshakeReady() {
        // Opens the audio session that OnConferenceDeleted later stops and releases.
        App.getManagers().getHardware().getAudio().startAudioSession();
    }

    @Override
    public void OnRequestCreateAudio(boolean isPlayer, int sampleFrequency) {
        // isPlayer selects playback or recording; the sample frequency is passed on unchanged
        // either way.
        if (isPlayer)
            App.getManagers().getHardware().getAudio().requestPlayer(sampleFrequency);
        else
            App.getManagers().getHardware().getAudio().requestRecorder(sampleFrequency);
    }

    @Override
    public void OnMyRoleConfirm(int participantRole) {
        TraceHelper.print("participantRole " + participantRole);
    }

    @Override
    public void OnMyRoleNotify(int participantRole) {
        TraceHelper.print("participantRole " + participantRole);
        ParticipantRole roleType = ParticipantRole.getRoleByIndex(participantRole);
        if (roleType == ParticipantRole.PR_REPORTER || roleType == ParticipantRole.PR_PODIUM) {
        }
    }

    @Override
    public void OnHardwareSenderRequest() {
        TraceHelper.print();
        // The sender is acquired in every case; the UI event is posted only in Android TV mode.
        App.getManagers().getHardware().hardwareAcquireSender();
        if (ConfigurationHelper.isAndroidTvMode(App.getAppContext()))
            EventBus.getDefault().post(new EventOnHardwareSenderRequest());
    }

    @Override
    public void OnHardwareReceiverRequest(byte[] peerIdBytes) {
        TraceHelper.print("peerId " + FormatHelper.fromUTF8(peerIdBytes));
        // The peer id serves only the trace, because the hardware acquire and release calls take
        // no peer argument.
        App.getManagers().getHardware().hardwareAcquireReceiver();
    }

    @Override
    public void OnHardwareSenderRelease() {
        TraceHelper.print();
        App.getManagers().getHardware().hardwareReleaseSender();
    }

    @Override
    public void OnHardwareReceiverRelease(byte[] peerIdBytes) {
        TraceHelper.print("peerId " + FormatHelper.fromUTF8(peerIdBytes));
        App.getManagers().getHardware().hardwareReleaseReceiver();
    }

    @Override
    public void OnConferencePeersUpdated() {
        TraceHelper.print();
        // Refreshes the list first and posts afterwards, the same order OnRoleNotify uses.
        MyProfile.getConferenceInterlocutors().update();
        EventBus.getDefault().post(new EventUpdatePeerList());
    }

    @Override
    public void OnConferenceUsersClicked(boolean show) {
        TraceHelper.print("show = " + show);
        // The flag is stored in the conference manager before the event goes out, so handlers can
        // read it from there.
        App.getManagers().getAppLogic().getConferenceManager().setShowUserGridState(show);
        EventBus.getDefault().post(new EventConferenceUsersClicked());
    }

    @Override
    public void OnRecordRequestReceived(byte[] peerIdBytes) {
        String peerId = FormatHelper.fromUTF8(peerIdBytes);
        TraceHelper.print(peerId);
        EventBus.getDefault().post(new EventRecordRequestReceived(peerId));
    }

    @Override
    public void OnCentrateImage(int x, int y) {
        TraceHelper.print("x = " + x + " y = " + y);
        // The point arrives in thousandths of the screen's width and height.
        EventBus.getDefault().post(new EventCentrateImage(x, y));
    }

    /**
     * Explicit codes 0 to 4 match the declaration order, and toInt exposes them. This enum offers
     * no lookup from an int.
     */
    public enum JniConferenceState {
        CONNECT(0),
        HANDSHAKE_REQUEST(1),
        HANDSHAKE_ANSWER(2),
        READY(3),
        CLOSE(4);

        private int value;

        JniConferenceState(int value){
            this.value = value;
        }

        public int toInt(){
            return value;
        }
    }

    public enum InviteConferenceType {
        UNKNOWN(-1),
        CT_PRIVATE(0),
        CT_PRIVATE_DIRECTLY(1),
        CT_PUBLIC(2),
        CT_HALF_PRIVATE(3),
        CT_BROADCAST(4),
        CT_MULTISTREAM(5),
        CT_INTERCOM(6),
        CT_VIPPUBLIC(7);

        private int value;

        InviteConferenceType(int value) {
            this.value = value;
        }

        /**
         * Linear scan over the constants by code. For example, 5 gives CT_MULTISTREAM, while 9
         * gives UNKNOWN; -1 also yields UNKNOWN because that is its own code.
         */
        public static InviteConferenceType getType(int value){
            for (InviteConferenceType type : values())
                if (type.toInt() == value)
                    return type;
            return UNKNOWN;
        }

        public int toInt(){ return value; }
    }

    /**
     * Like JniRejectCause, this has no explicit codes, so only declaration order numbers its
     * constants.
     */
    public enum JniConferenceDeletedResult {
        CONFERENCE_DOESNT_EXIST,
        CONFERENCE_DELETED_OK
    }

    /**
     * Numbered only by declaration order, from REJECTED_BY_PARTICIPANT at 0 to REJECTED_BY_TIMEOUT
     * at 16. Inserting or reordering constants shifts every later ordinal.
     */
    public enum JniRejectCause {
        REJECTED_BY_PARTICIPANT,
        CONFERENCE_IS_BUSY,

        PARTISIPANT_IS_BUSY,
        PARTISIPANT_NOT_AVAILABLE_NOW,
        INVALID_CONFERENCE,
        INVALID_PARTISIPANT,
        JOIN_OK,

        REACH_MONEY_LIMIT,
        REJECTED_BY_ACCESS_DENIED,
        REJECTED_BY_LOGOUT,
        REJECTED_BY_RESOURCE_LIMIT,
        REJECTED_BY_LOCAL_RES,

        CONFERENCE_PASSWORD_REQUIRED,

        REJECTED_BY_WRONG_PASSWORD,
        REJECTED_BY_NOFRIEND,
        REJECTED_BY_BADRATING,

        REJECTED_BY_TIMEOUT
    }

    @Override
    public String getTag() {
        // Returns a fixed string constant that does not depend on this class's own name.
        return "com.trueconf.videochat.VSJActivityConferenceHelper";
    }

    @Override
    public void SetCameraCaptureMode(int mode) {
        TraceHelper.print("capture mode = " + mode);
        // The mode value is forwarded to the video manager without any checking.
        App.getManagers().getHardware().getVideo().changeVideoCaptureMode(mode);
    }

    @Override
    public void OnInviteReceived(byte[] peerIdBytes,
                                 byte[] displayNameBytes,
                                 byte[] conferenceNameBytes,
                                 int conferenceType,
                                 boolean isAudioCall) {
        String peerId = FormatHelper.fromUTF8(peerIdBytes);
        String displayName = FormatHelper.fromUTF8(displayNameBytes);
        String conferenceName = FormatHelper.fromUTF8(conferenceNameBytes);
        TraceHelper.print("peerId = " + peerId + " dn = "
                + displayName + " conferenceName = " + conferenceName + " conferenceType = " + conferenceType);
        // Only CT_PRIVATE and CT_MULTISTREAM are acted on. A private call gets the decoded peer
        // and the audio flag. A multistream invite passes the conference owner from the JNI
        // manager and the raw type, not the inviting peer. Any other type, including UNKNOWN, is
        // only logged. In every branch the connection info is refreshed and the SDK's onInvite
        // still runs.
        InviteConferenceType type = InviteConferenceType.getType(conferenceType);
        if (type == InviteConferenceType.CT_PRIVATE) {
            Log.d(TAG, "Get call from Jni");
            App.getManagers().getAppLogic().getConferenceManager().incomingCall(this, peerId, isAudioCall);
        } else if (type == InviteConferenceType.CT_MULTISTREAM) {
            App.getManagers().getAppLogic().getConferenceManager().incomingConference(this,
                    App.getManagers().getAppLogic().getJniManager().GetConferenceOwner(),
                    conferenceType);
        } else
            Log.e(TAG, "Unsupported conference type! " + conferenceType);
        App.getManagers().getAppLogic().getCheckNetworkHelper().refreshConnectionInfo(false);

        VideoChatSDK.getInstance().onInvite(peerId);
    }

    @Override
    public byte[] GetString(int resId) {
        TraceHelper.print("resId = " + resId);
        // Resolved via ContextWrapper.getString on the wrapped context, then returned as UTF-8
        // bytes.
        return (FormatHelper.toUTF8(getString(resId)));
    }

    @Override
    public byte[] GetString(int resId, byte[][] args) {
        TraceHelper.print("resId = " + resId + " formatArgs = " + args);
        // Each byte-array argument is decoded to a String first, so every format argument reaches
        // getString as text.
        return FormatHelper.toUTF8(getString(resId, FormatHelper.fromUTF8Array(args)));
    }

    @Override
    public Bitmap GetTextBitmap(byte[] textBytes, boolean needParseHtml, int maxLength, float textSize, int textColor, int bgColor, int paddingL, int paddingT, int paddingR, int paddingB, float shadowRadius, float shadowDx, float shadowDy, int shadowColor, int maxwidth) {
        String text = FormatHelper.fromUTF8(textBytes);
        // HTML is reduced to trimmed plain text before the length check, so maxLength counts
        // visible characters, not markup.
        if (needParseHtml) {
            text = Html.fromHtml(text).toString().trim();
        }
        // Truncate overlong text and mark the cut with an ellipsis
        if (maxLength > 0 && text.length() > maxLength)
            text = text.substring(0, maxLength) + STR_THREE_DOTS;

        TraceHelper.print("text = " + text + " color = " + textColor + " bgColor = " + bgColor);
        // Size, colours, the four paddings, shadow settings and maxwidth all pass through to the
        // generator unchanged.
        Bitmap bitmap = mBitmapGenerator.textToBitmap(text, textSize, textColor, bgColor, paddingL, paddingT, paddingR, paddingB, shadowRadius, shadowDx, shadowDy, shadowColor, maxwidth);
        TraceHelper.print("bimap = " + bitmap + " txt = " + text);

        return bitmap;
    }
}
