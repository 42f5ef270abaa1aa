/*
 * Builds, updates and cancels the app's status-bar notifications for incoming chat messages,
 * delivered messages, newly added contacts, logout and returning to a call, and hands the
 * app-state notification to AppNotificationService through start-service intents. Each kind keeps
 * its last posted holder in a field: an update reuses that holder's id so the existing row is
 * replaced, and each clear method cancels the row and nulls the field so the next update posts
 * with a fresh id. Chat updates read pending messages from the chat database, drop blocked
 * senders, and then decide on a single-sender or multi-message layout. The nested
 * NotificationButtonsChecker singleton records which peers the shown messages come from, and
 * getActions uses it to choose the action buttons. Intents for those buttons come from
 * intentInitializer.
 */
package com.vc.data;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.vc.app.App;
import com.vc.data.chat.ChatMessage;
import com.vc.data.contacts.MyProfile;
import com.vc.data.contacts.PeerDescription;
import com.vc.data.enums.AppLoginState;
import com.vc.data.enums.ContactTab;
import com.vc.data.enums.NotifyVisibilityType;
import com.vc.gui.activities.Call;
import com.vc.intent.CustomIntent;
import com.vc.interfaces.IConferenceManager;
import com.vc.interfaces.IConnectionChangesHandler;
import com.vc.interfaces.INotificationsStorage;
import com.vc.interfaces.StatusBarResources;
import com.vc.jnilib.convention.JniMethodConvention;
import com.vc.model.ActivitySwitcher;
import com.vc.model.NotifyHelper;
import com.vc.service.AppNotificationService;
import com.vc.service.CleanerService;
import com.vc.tasks.DecodeAvatarTask;
import com.vc.utils.OsVersionInfo;
import com.vc.utils.convertvalues.Numbers;
import com.vc.utils.txt.FormatHelper;
import com.vc.videochat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NotificationsStorage extends ContextWrapper implements INotificationsStorage {

    private final static String TAG = NotificationsStorage.class.getSimpleName();
    private final static boolean PRINT_LOG = false;
    /**
     * Action-type values serve two purposes: getActions switches on them, and they are also used
     * as intent extra keys that carry the peer id to the opened activity.
     */
    public static final String NOTIFICATION_ACTION_TYPE_CALL_BACK = "action_call_back";
    public static final String NOTIFICATION_ACTION_TYPE_INCOMING_CALL =
            "notification_type_incoming_call";
    public static final String NOTIFICAITON_ACTION_APP_STATUS = "notification_action_app_status";

    public static final String NOTIFICATION_ACTION_TYPE_MESSAGE = "action_mesage";
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";

    /**
     * Notification-type values pick the activities that intentInitializer targets and the label of
     * the call-back button in getActions.
     */
    public static final String NOTIFICATION_TYPE_PUSH = "notification_type_push";
    public static final String NOTIFICATION_TYPE_NORMAL = "notification_type_normal";
    /**
     * Holds the same string as NOTIFICATION_ACTION_TYPE_INCOMING_CALL. Either constant therefore
     * selects the CALL-activity intents when it is passed as a notification type.
     */
    public static final String NOTIFICATION_TYPE_INCOMING_CALL =
            "notification_type_incoming_call";
    public static final String NOTIFICATION_TYPE_APP_STATUS = "notification_tpe_app_status";

    /**
     * These are the two values stored under the NOTIFICATION_ACTION_TYPE_INCOMING_CALL extra. They
     * tell the call screen which button was pressed.
     */
    public static final String ACTION_ANSEWR = "action_answer";
    public static final String ACTION_REJECT = "action_reject";
    public static final int HEADS_UP_NOTIFICATION_PRIORITY = NotificationCompat.PRIORITY_MAX;
    public static final int NORMAL_NOTIFICATION_PRIORITY = NotificationCompat.PRIORITY_DEFAULT;

    /**
     * Public mutable flag. updateChatNotify reads it on every build to choose between the heads-up
     * and the normal priority.
     */
    public static boolean isHeadsUp = true;
    /**
     * Set to true whenever a chat notification with at least one message is built. It is never
     * reset in this class.
     */
    public static boolean onNotificationBackStackBehavior = false;
    private final NotifyHelper notifHelper = NotifyHelper.getInstance();

    /**
     * Holds a mix of peer ids and multi-chat ids. filterBlockedChatPeerId matches a
     * multi-recipient message by its chatId and any other message by its interlocutor.
     */
    private Set<String> mBlockedChatNotifyIds = new HashSet<String>();
    /**
     * Each holder below is the last notification posted for its kind, or null once cleared. A
     * non-null holder's id is reused so that an update replaces the row instead of adding a second
     * one.
     */
    private NotifyHelper.NotifyEventHolder callHistoryNotify;
    private NotifyHelper.NotifyEventHolder receiveCallCameBackNotify;
    private NotifyHelper.NotifyEventHolder placeCallCameBackNotify;
    private NotifyHelper.NotifyEventHolder logoutNotify;


    private NotifyHelper.NotifyEventHolder chatNotify;

    /**
     * The tag of this holder carries the accumulated HashSet of added peer ids that
     * updatePeerAddedNotify merges into.
     */
    private NotifyHelper.NotifyEventHolder addedContactsNotify;

    private NotifyHelper.NotifyEventHolder sentMessagesNotify;

    /**
     * Wraps the application context, so getString, getResources and startService all resolve
     * against it.
     */
    public NotificationsStorage() {
        super(App.getAppContext());
    }

    /**
     * Uses the holder-class idiom: the instance is created on the first call, and the JVM's class
     * initialisation makes that creation happen once.
     */
    public static NotificationsStorage getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }

    /**
     * Returns peer icon for push notification.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Bitmap getPeerNotifyBigIcon(final String peerId) {
        // Returns null below Honeycomb and for a null or empty id. Callers pass that null on as
        // the large icon.
        Bitmap peerIcon = null;

        if (!OsVersionInfo.hasHoneycomb() || peerId == null || peerId.isEmpty()) {
            return peerIcon;
        }

        // The avatar is decoded at the platform's large-icon size, so the notification shows it
        // without rescaling.
        final int height = App.getAppContext().getResources()
                .getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        final int width = App.getAppContext().getResources()
                .getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        peerIcon = DecodeAvatarTask.getAvatarByPeerId(peerId, width, height, true);

        return peerIcon;
    }

    /**
     * Intent to CleanerService with the chat-row clear action. It is passed to createNotification
     * right after the content intent, for both chat and delivered-message notifications.
     */
    private Intent getChatNotifyDeleteIntent() {
        final Intent intent = new Intent(App.getAppContext(), CleanerService.class);
        intent.setAction(CustomIntent.ACTION_CLEAR_CHAT_NOTIFICATION_ROW);

        return intent;
    }

    /**
     * The same pattern as the chat variant, but with the new-contact clear action. Only
     * updatePeerAddedNotify uses it.
     */
    private Intent getNewContactNotifyDeleteIntent() {
        final Intent intent = new Intent(App.getAppContext(), CleanerService.class);
        intent.setAction(CustomIntent.ACTION_CLEAR_NEW_CONTACT_NOTIFICATION_ROW);

        return intent;
    }

    private IConferenceManager getConferenceManager() {
        return App.getManagers().getAppLogic().getConferenceManager();
    }

    private int getIconId(final StatusBarResources.StatusBarResource resType) {
        return App.getGuiHelper().getStatusBarResources().getIconId(resType);
    }

    private int getBigIconId(final StatusBarResources.StatusBarResource resType) {
        return App.getGuiHelper().getStatusBarResources().getBigIconId(resType);
    }

    /**
     * Accepts null and does nothing then. It cancels by id only and leaves the field as it is, so
     * every caller nulls its own field afterwards.
     */
    private void clear(final NotifyHelper.NotifyEventHolder notify) {
        if (notify != null) {
            notifHelper.cancelNotification(notify.id);
        }
    }

    /**
     * Cancels every notification kind that this class tracks and nulls each holder. The app-state
     * row is stopped through the service, because this class keeps no holder for it.
     */
    @Override
    public void clearAll() {
        clearAllCallHistoryNotify();
        clearNotify(NotifyType.RECEIVE_CALL_CAME_BACK);
        clearNotify(NotifyType.PLACE_CALL_CAME_BACK);
        clearNotify(NotifyType.APP_STATE);
        stopAppStateNotify();
        clearNotify(NotifyType.LOGOUT);
        clearChatNotify();
        clearPeerAddedNotify();
        clearSentMessagesNotify();
    }

    @Override
    public void updateAppStateNotify() {
        // The app-state notification belongs to AppNotificationService. This only asks the
        // service, via the foreground action, to show or refresh it.
        final Intent intent = new Intent(CustomIntent.ACTION_START_SERVICE_FOREGROUND);
        intent.setClass(this, AppNotificationService.class);
        this.startService(intent);
    }

    @Override
    public void stopAppStateNotify() {
        // startService can throw IllegalStateException, which is a RuntimeException, when
        // background service starts are restricted. The failure is ignored so that clearAll and
        // clearNotify still run to the end.
        try {
            final Intent intent = new Intent(CustomIntent.ACTION_START_SERVICE_BACKGROUND);
            intent.setClass(this, AppNotificationService.class);
            this.startService(intent);
        } catch (RuntimeException e) {
        }
    }

    @Override
    public void updateAutologinFailedNotify() {
    }

    /**
     * Passing false means the refresh never plays a sound or vibrates. Only a caller that reports
     * a newly arrived message gets those.
     */
    @Override
    public void updateChatNotify() {
        updateChatNotify(false);
    }

    /**
     * Removes entries in place through the iterator, which avoids a
     * ConcurrentModificationException. Example: with blocked {"p1"}, a direct message from p1 is
     * dropped, while a group message with chatId "c1" from p1 is kept.
     */
    private void filterBlockedChatPeerId(List<ChatMessage> msgs) {
        if (!mBlockedChatNotifyIds.isEmpty()) {
            for (Iterator<ChatMessage> i = msgs.iterator(); i.hasNext(); ) {
                final ChatMessage message = i.next();
                if (message.isMultiRecipient) {
                    if (mBlockedChatNotifyIds.contains(message.chatId)) {
                        i.remove();
                    }
                } else if (mBlockedChatNotifyIds.contains(message.interlocutor)) {
                    i.remove();
                }
            }
        }
    }

    @Override
    public void updateChatNotify(final boolean newMessage) {

        // Starts from the messages meant for both the app and the status bar that belong to the
        // current user's id.
        final ArrayList<ChatMessage> msgs = App.getManagers().getData().getChatDbManager().getNotifyMessages(MyProfile.getMyId(), NotifyVisibilityType.APP_AND_STATUS_BAR);
        // During a group call, the messages of the current conference's group chat are added too.
        // They are keyed by the conference SID, and nothing is added when the SID is empty.
        if (getConferenceManager().isConference() && getConferenceManager().isGroupCall()) {
            final String conferenceSID = App.getManagers().getAppLogic().getJniManager().GetConferenceSID();
            if (!TextUtils.isEmpty(conferenceSID)) {
                msgs.addAll(App.getManagers().getData().getChatDbManager().getGroupNotifyMessages(
                        conferenceSID, NotifyVisibilityType.APP_AND_STATUS_BAR));
            }
        }
        // Filtering happens before counting. If only blocked messages are pending, the row is
        // cleared instead of showing an empty notification.
        filterBlockedChatPeerId(msgs);
        final int msgsNumber = msgs.size();

        if (msgsNumber == 0) {
            clearChatNotify();
        } else {
            // Uses ChatMessage's natural order. After sorting, msgs.get(0) decides the chat that
            // is opened, the ticker text, the large icon and the extras of the tap intent.
            Collections.sort(msgs);
            NotificationsStorage.onNotificationBackStackBehavior = true;

            final ArrayList<PeerDescription> contacts = MyProfile.getContacts().getImageOfContacts().getPeerList();
            final StringBuilder sb = new StringBuilder();
            String interlocutorId = msgs.get(0).interlocutor;
            String multichatId = msgs.get(0).chatId;
            final String groupChatName = getConferenceManager().getGroupChatName();
            App.getManagers().getData().getChatDbManager().openChat(MyProfile.getMyId(), interlocutorId, multichatId, groupChatName);
            String displayName;
            // A direct message shows the contact's display name and falls back to the raw
            // interlocutor id when the contact has no origin peer. A group message shows the
            // conference's group chat name.
            if (!msgs.get(0).isMultiRecipient) {
                final PeerDescription lastPeer = MyProfile.getContacts().getPeer(interlocutorId).getOriginPeer();
                displayName = lastPeer != null ? lastPeer.getDisplayName() : interlocutorId;
            } else {
                displayName = groupChatName;
            }

            // The text is cropped to 100 characters before HTML is stripped. The ticker then reads
            // "name : text", for example "Ann : hi there".
            String message = FormatHelper.cropText(msgs.get(0).message, 100, true);
            message = Html.fromHtml(message).toString();
            final String tickerText = displayName + " : " + message;

            List<String> fullTextList = new ArrayList<String>();
            final List<String> fromList = new ArrayList<String>();
            String from;

            // The labelled block lets a non-empty name from the JNI manager skip the contact-list
            // scan. If neither source yields a name, `from` keeps the JNI result, which may be
            // null or empty.
            for (final ChatMessage msg : msgs) {
                // if multiple recipients, use chat name, else use contact name here
                resolveSender:
                {
                    if (msg.isMultiRecipient) {
                        from = groupChatName;
                    } else {
                        from = getJniManager().GetDisplayName(msg.interlocutor);

                        if (from != null && !from.isEmpty()) {
                            break resolveSender;
                        }

                        for (final PeerDescription peer : contacts) {
                            if (peer.getId().equalsIgnoreCase(msg.interlocutor)) {
                                from = peer.getDisplayName();
                                break;
                            }
                        }
                    }
                }

                fromList.add(from);
                // Each expanded line reads "sender: text". The builder is emptied after each line
                // so it can be reused for the next message.
                sb.append(from).append(": ").append(Html.fromHtml(msg.message));
                fullTextList.add(sb.toString());
                sb.delete(0, sb.length());
            }

            String title = fromList.get(0);
            String bigContentTitle = null;

            // With several messages, the distinct direct-chat peers replace the checker's message
            // list; group messages add no peer. Example: messages from A, A and B give {A, B},
            // which counts as more than one user. Three group messages give an empty set, which
            // counts as one.
            if (msgsNumber > 1) {
                Set<String> interlocutors = new HashSet<>();
                Set<String> multiChats = new HashSet<>();
                for (ChatMessage m : msgs) {
                    if (m.isMultiRecipient) {
                        if (!TextUtils.isEmpty(m.chatId)) {
                            multiChats.add(m.chatId);
                        }
                    } else {
                        if (!TextUtils.isEmpty(m.interlocutor)) {
                            interlocutors.add(m.interlocutor);
                        }
                    }
                }
                NotificationButtonsChecker.getInstance().addPeersToMsgsList(interlocutors);
            } else {
                // With a single message the list is emptied. areNotificationsFromOneUser then
                // returns true, because an empty set has size 0, which is ≤ 1.
                NotificationButtonsChecker.getInstance().clearMsgsList();
            }

            String actionNotificationType = NotificationsStorage.NOTIFICATION_ACTION_TYPE_MESSAGE;
            // With several senders, the first sender's name moves into the text and the title
            // becomes a count. Example: four messages from A and B give the title from
            // gcm_messages_title_1 and the text "A : first text".
            if (!NotificationButtonsChecker.getInstance().areNotificationsFromOneUser(actionNotificationType)) {
                message = title + " : " + message;
                title = getBigContentTitleForMultipleMessages(msgsNumber);
                bigContentTitle = title;
            } else {
                bigContentTitle = title;
            }

            // Opens the chat screen with the first sorted message's peer id and chat id, and marks
            // that the screen was opened from a notification.
            final Intent intent = new Intent(App.getAppContext(),
                    App.getActivity(ActivitySwitcher.ActivityType.CHAT));
            intent.putExtra(CustomIntent.EXTRA_NOTIFICATION, true);
            intent.putExtra(CustomIntent.EXTRA_PEER_ID, interlocutorId);
            intent.putExtra(CustomIntent.EXTRA_CHAT_ID, multichatId);

            final int ringerMode = App.getManagers().getHardware().getAudio().getRingerMode();
            final Uri chatNotificationSound = App.getCustomizableLogicHelper().getChatNotificationSound();
            // Vibration needs a new message and vibrate ringer mode. Sound needs a new message, a
            // non-silent ringer and an idle conference manager. In normal ringer mode only sound
            // can play.
            final boolean vibrate = newMessage && (ringerMode == AudioManager.RINGER_MODE_VIBRATE);
            final boolean sound = newMessage && !(ringerMode == AudioManager.RINGER_MODE_SILENT) && getConferenceManager().isIdle();
            final int color = 0;
            final boolean autoCancel = false;
            final Bitmap peerIcon = getPeerNotifyBigIcon(interlocutorId);
            // The update path keeps the old id, so the platform replaces the posted row.
            // updateNumber is applied to the old holder before it is replaced by the holder that
            // createNotification returns.
            if (chatNotify != null) {
                chatNotify.updateNumber(msgsNumber);

                chatNotify = notifHelper.createNotification(
                        chatNotify.id,
                        intent,
                        getChatNotifyDeleteIntent(),
                        getIconId(StatusBarResources.StatusBarResource.MSG),
                        getBigIconId(StatusBarResources.StatusBarResource.MSG),
                        peerIcon,
                        tickerText,
                        title,
                        message,
                        autoCancel,
                        sound,
                        vibrate,
                        chatNotificationSound,
                        color,
                        msgsNumber,
                        bigContentTitle,
                        fullTextList,
                        getActions(actionNotificationType, interlocutorId, chatNotify.id, NotificationsStorage.NOTIFICATION_TYPE_NORMAL), getNotificationPriority(isHeadsUp));
                notifHelper.notify(chatNotify);

                if (App.getConfig().isDebug) {
                    Log.e(TAG, "UPDATE chat notification. title = " + title + " message = " + message);
                }

            } else {
                // No chat row exists yet, so a fresh id is taken. The same id goes into the action
                // intents, where EXTRA_NOTIFICATION_ID carries it to the opened activity.
                int id = NotifyHelper.getInstance().generateNotificationId();
                chatNotify = notifHelper.createNotification(
                        id,
                        intent,
                        getChatNotifyDeleteIntent(),
                        getIconId(StatusBarResources.StatusBarResource.MSG),
                        getBigIconId(StatusBarResources.StatusBarResource.MSG),
                        peerIcon,
                        tickerText,
                        title,
                        message,
                        autoCancel,
                        sound,
                        vibrate,
                        chatNotificationSound,
                        color,
                        msgsNumber,
                        bigContentTitle,
                        fullTextList,
                        getActions(actionNotificationType, interlocutorId, id, NotificationsStorage.NOTIFICATION_TYPE_NORMAL), getNotificationPriority(isHeadsUp));
                notifHelper.notify(chatNotify);

                if (App.getConfig().isDebug) {
                    Log.e(TAG, "CREATE chat notification. title = " + title + " message = " + message);
                }
            }
        }
    }

    @Override
    public String getBigContentTitleForMultipleMessages(final int msgsCount) {
        return (msgsCount >= 5) ? getString(R.string.gcm_messages_title_2, msgsCount) : getString(
                R.string.gcm_messages_title_1, msgsCount);
    }

    /**
     * Heads-up display before Android O needs the higher priority.
     */
    public int getNotificationPriority(boolean headsup) {
        if (headsup) {
            return HEADS_UP_NOTIFICATION_PRIORITY;
        } else {
            return NORMAL_NOTIFICATION_PRIORITY;
        }
    }

    /**
     * Returns the buttons for one notification, in display order. An unknown action type yields an
     * empty list, and a null action type throws NullPointerException because the switch is on a
     * String.
     */
    public List<NotificationCompat.Action> getActions(String actionType, String interlocutorId, int notificationId,
            String notificationType) {
        List<NotificationCompat.Action> actions = new ArrayList<>();
        // The intents are built fresh on every call. The putExtra calls below therefore never
        // affect the intents of another notification.
        List<Intent> intentList = intentInitializer(notificationType);

        // Each PendingIntent takes a request code from Numbers.generateRandom(1000, 1200).
        // PendingIntent matching ignores extras, so the request code is what keeps two buttons
        // that open the same activity apart. FLAG_UPDATE_CURRENT replaces the extras of a matching
        // intent.
        switch (actionType) {
            // For incoming calls
            case NOTIFICATION_ACTION_TYPE_INCOMING_CALL:
                // When Call.STATE_CONFERENCE_ROOM_CREATED is set, an incoming call gets no
                // buttons. Otherwise Answer uses intent 0 and Reject uses intent 1, each with its
                // value under the incoming-call extra.
                if (!Call.STATE_CONFERENCE_ROOM_CREATED) {
                    actions.add(new NotificationCompat.Action(R.drawable.tc_ic_action_btn_call_back,
                            getResources().getString(R.string.btn_answer), PendingIntent.getActivity(
                            App.getAppContext(),
                            Numbers.generateRandom(1000, 1200),
                            intentList.get(0).putExtra(NOTIFICATION_ACTION_TYPE_INCOMING_CALL, ACTION_ANSEWR),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )));

                    actions.add(new NotificationCompat.Action(R.drawable.tc_ic_action_btn_reject,
                            getResources().getString(R.string.btn_reject), PendingIntent.getActivity(
                            App.getAppContext(),
                            Numbers.generateRandom(1000, 1200),
                            intentList.get(1).putExtra(NOTIFICATION_ACTION_TYPE_INCOMING_CALL, ACTION_REJECT),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )));
                }
                break;

            // Reply is always added. Call back is added only outside a conference and only when
            // the shown messages come from one user.
            case NOTIFICATION_ACTION_TYPE_MESSAGE:
                actions.add(new NotificationCompat.Action(R.drawable.tc_ic_action_btn_chat,
                        getResources().getString(R.string.btn_reply), PendingIntent.getActivity(
                        App.getAppContext(),
                        Numbers.generateRandom(1000, 1200),
                        intentList.get(0).putExtra(actionType, interlocutorId)
                                .putExtra(NotificationsStorage.EXTRA_NOTIFICATION_ID, notificationId),
                        PendingIntent.FLAG_UPDATE_CURRENT
                )));

                if (!getConferenceManager().isConference() && NotificationButtonsChecker.getInstance()
                        .areNotificationsFromOneUser(actionType)) {
                    actions.add(new NotificationCompat.Action(R.drawable.tc_ic_action_btn_call_back,
                            getResources().getString(R.string.btn_call_back), PendingIntent.getActivity(
                            App.getAppContext(),
                            Numbers.generateRandom(1000, 1200),
                            intentList.get(1).putExtra(NOTIFICATION_ACTION_TYPE_CALL_BACK, interlocutorId)
                                    .putExtra(NotificationsStorage.EXTRA_NOTIFICATION_ID, notificationId),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )));
                }
                break;

            // The call/call-back button needs exactly one peer in the checker's calls list. Its
            // label depends on the notification type, and any type other than push or normal
            // leaves the title null. The chat button is added in every case.
            case NOTIFICATION_ACTION_TYPE_CALL_BACK:
                if (NotificationButtonsChecker.getInstance().areNotificationsFromOneUser(actionType)) {
                    String actionTitle = null;

                    switch (notificationType) {
                        case NOTIFICATION_TYPE_PUSH:
                            actionTitle = getResources().getString(R.string.btn_call);
                            break;

                        case NOTIFICATION_TYPE_NORMAL:
                            actionTitle = getResources().getString(R.string.btn_call_back);
                            break;

                        default:
                            break;

                    }

                    // Call Back Button Action
                    actions.add(new NotificationCompat.Action(
                            R.drawable.tc_ic_action_btn_call_back,
                            actionTitle,
                            PendingIntent.getActivity(
                                    App.getAppContext(),
                                    Numbers.generateRandom(1000, 1200),
                                    intentList.get(0).putExtra(NOTIFICATION_ACTION_TYPE_CALL_BACK, interlocutorId)
                                            .putExtra(NotificationsStorage.EXTRA_NOTIFICATION_ID, notificationId),
                                    PendingIntent.FLAG_UPDATE_CURRENT)));

                }
                // Chat Buttons Action
                actions.add(new NotificationCompat.Action(R.drawable.tc_ic_action_btn_chat,
                        getResources().getString(R.string.btn_chat), PendingIntent.getActivity(
                        App.getAppContext(),
                        Numbers.generateRandom(1000, 1200),
                        intentList.get(1).putExtra(NOTIFICATION_ACTION_TYPE_MESSAGE, interlocutorId)
                                .putExtra(NotificationsStorage.EXTRA_NOTIFICATION_ID, notificationId),
                        PendingIntent.FLAG_UPDATE_CURRENT
                )));
                break;

            // The Clear button has no icon. It sends the reject value under the incoming-call
            // extra to the activity that intentInitializer chose for the notification type.
            case NOTIFICAITON_ACTION_APP_STATUS:
                // Clear Button Action
                actions.add(new NotificationCompat.Action(0, getResources().getString(R.string.btn_clear),
                        PendingIntent.getActivity(
                                App.getAppContext(),
                                Numbers.generateRandom(1000, 1200),
                                intentList.get(0).putExtra(NOTIFICATION_ACTION_TYPE_INCOMING_CALL, ACTION_REJECT),
                                PendingIntent.FLAG_UPDATE_CURRENT)));
                break;

            default:
                break;
        }

        return actions;
    }

    /**
     * Two intents, one for each button: to the CALL activity for the incoming-call type, to the
     * CHAT activity for every other type.
     */
    private List<Intent> intentInitializer(String notificationType) {
        // Always returns exactly two intents, because the callers index them with 0 and 1.
        List<Intent> intentList = new ArrayList<Intent>();

        switch (notificationType) {
            case NOTIFICATION_TYPE_INCOMING_CALL:
                for (int i = 0; i < 2; i++) {
                    intentList.add(new Intent(this, App.getActivity(ActivitySwitcher.ActivityType.CALL)));
                }
                break;

            default:
                for (int i = 0; i < 2; i++) {
                    intentList.add(new Intent(this, App.getActivity(ActivitySwitcher.ActivityType.CHAT)));
                }
                break;
        }
        return intentList;
    }

    @Override
    public void updateSentMessagesNotify(List<ChatMessage> messages) {
        // A null or empty list removes the delivered-messages row instead of posting an empty one.
        if (messages == null || (messages != null && messages.isEmpty())) {
            clearSentMessagesNotify();
            return;
        }

        String title = getString(R.string.messages_were_delivered_to_users) + ":";
        String tickerText;
        int recipientCount;
        Set<String> interlocutors = new HashSet<String>();

        StringBuilder messageBuilder = new StringBuilder();
        List<String> fullTextList = new ArrayList<String>();
        String interlocutorId = null;
        Intent intent = null;

        for (ChatMessage chatMessage : messages) {
            // Set.add returns false for a repeated interlocutor, so each recipient appears once,
            // in first-seen order. Example: messages to A, B and A give the text "A\nB" and a
            // count of 2.
            if (interlocutors.add(chatMessage.interlocutor)) {
                if (messageBuilder.length() > 0) {
                    messageBuilder.append("\n");
                }

                String userDisplayName = App.getManagers().getAppLogic().getJniManager()
                        .GetDisplayName(chatMessage.interlocutor);

                // A recipient with no display name is shown by its raw interlocutor id.
                if ((userDisplayName == null) || (userDisplayName.equals(""))) {
                    userDisplayName = chatMessage.interlocutor;
                }

                messageBuilder.append(userDisplayName);
                fullTextList.add(userDisplayName);
            }
        }
        recipientCount = fullTextList.size();
        String message = messageBuilder.toString();
        tickerText = title;

        // With a single recipient, messages.get(0) belongs to that recipient, so the row opens
        // that chat. Otherwise it opens the Chats tab of the contact tabs screen.
        if (recipientCount == 1) {
            interlocutorId = messages.get(0).interlocutor;
            intent = new Intent(App.getAppContext(),
                    App.getActivity(ActivitySwitcher.ActivityType.CHAT));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(CustomIntent.EXTRA_PEER_ID, interlocutorId);
        } else {
            intent = new Intent(App.getAppContext(),
                    App.getActivity(ActivitySwitcher.ActivityType.CONTACT_TABS));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(CustomIntent.ACTION_OPEN_CONTACT_TAB);
            intent.putExtra(
                    getString(R.string.extra_activity_for_open_state),
                    ContactTab.Chats.toInt());
        }

        final int ringerMode = App.getManagers().getHardware().getAudio().getRingerMode();
        final Uri chatNotificationSound = App.getCustomizableLogicHelper()
                .getChatNotificationSound();
        // Unlike chat updates, delivered-message alerts do not depend on a new message or an idle
        // conference; only the ringer mode decides.
        final boolean vibrate = ringerMode == AudioManager.RINGER_MODE_VIBRATE;
        final boolean sound = !(ringerMode == AudioManager.RINGER_MODE_SILENT);

        // The update path reuses the existing id. The row is posted with auto-cancel set and with
        // no large icon and no action buttons.
        if (sentMessagesNotify != null) {
            sentMessagesNotify.updateNumber(recipientCount);
            sentMessagesNotify = notifHelper.createNotification(
                    sentMessagesNotify.id, intent, getChatNotifyDeleteIntent(),
                    getIconId(StatusBarResources.StatusBarResource.MSG),
                    getBigIconId(StatusBarResources.StatusBarResource.MSG),
                    null,
                    tickerText, title, message, true, sound, vibrate,
                    chatNotificationSound, 0, recipientCount, title,
                    fullTextList, null, NORMAL_NOTIFICATION_PRIORITY);
            notifHelper.notify(sentMessagesNotify);
        } else {
            // This overload takes no id, so NotifyHelper assigns one. The holder it returns keeps
            // that id for later updates.
            sentMessagesNotify = notifHelper.createNotification(
                    intent, getChatNotifyDeleteIntent(),
                    getIconId(StatusBarResources.StatusBarResource.MSG),
                    getBigIconId(StatusBarResources.StatusBarResource.MSG),
                    null,
                    tickerText, title, message, true, sound, vibrate,
                    chatNotificationSound, 0, recipientCount, title,
                    fullTextList, null, NORMAL_NOTIFICATION_PRIORITY);
            notifHelper.notify(sentMessagesNotify);
        }
    }

    @Override
    public void clearSentMessagesNotify() {
        clear(sentMessagesNotify);
        sentMessagesNotify = null;
    }

    @Override
    public void updateCallHistoryNotify() {
    }

    /**
     * Nulling the holder makes the next updateChatNotify take the create path with a newly
     * generated id.
     */
    @Override
    public void clearChatNotify() {
        clear(chatNotify);
        chatNotify = null;
    }

    @Override
    public void clearPeerAddedNotify() {
        clear(addedContactsNotify);
        addedContactsNotify = null;
    }

    @Override
    public void clearAllCallHistoryNotify() {
        clear(callHistoryNotify);
        callHistoryNotify = null;
    }

    @Override
    public void clearNotify(final NotifyType type) {
        NotifyHelper.NotifyEventHolder curNotify = null;

        switch (type) {
            case LOGOUT:
                curNotify = logoutNotify;
                logoutNotify = null;
                break;
            case PLACE_CALL_CAME_BACK:
                curNotify = placeCallCameBackNotify;
                placeCallCameBackNotify = null;
                break;
            case RECEIVE_CALL_CAME_BACK:
                curNotify = receiveCallCameBackNotify;
                receiveCallCameBackNotify = null;
                break;
            case APP_STATE:
                stopAppStateNotify();
                curNotify = null;
                break;
            default:
                break;
        }

        clear(curNotify);
    }

    private JniMethodConvention getJniManager() {
        return App.getManagers().getAppLogic().getJniManager();
    }

    @Override
    public void clearAllCameBackNotify() {
        clearNotify(NotifyType.PLACE_CALL_CAME_BACK);
        clearNotify(NotifyType.RECEIVE_CALL_CAME_BACK);
    }

    /**
     * LOGOUT opens the login screen. LOGOUT and each came-back type first clear their previous
     * notification, so at most one of each is shown. APP_STATE and the remaining types post nothing.
     */
    @Override
    public void createNotify(final NotifyType type, final String title, final String text,
            final String tickerText, final String peerId) {

        // Debug builds log the request and the conference state first.
        if (App.getConfig().isDebug) {
            Log.e(TAG, "createNotify. type = " + type + " title = " + title + " text = " + text
                    + " tickerText = " + tickerText);
            getConferenceManager().printConferenceState();
        }

        switch (type) {
            case LOGOUT: {
                // Clearing first keeps at most one logout row. autoCancel, sound and vibrate are
                // all true here, in the argument order that updatePeerAddedNotify uses.
                clearNotify(NotifyType.LOGOUT);
                final Intent intent = new Intent(App.getAppContext(), App
                        .getActivity(ActivitySwitcher.ActivityType.LOGIN));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                logoutNotify = notifHelper.createNotification(intent, null,
                        getIconId(StatusBarResources.StatusBarResource.WARNING),
                        getBigIconId(StatusBarResources.StatusBarResource.WARNING),
                        null,
                        tickerText, title, text, true, true, true,
                        0, 0, null, null, null, NORMAL_NOTIFICATION_PRIORITY);
                notifHelper.notify(logoutNotify);
                break;
            }
            case PLACE_CALL_CAME_BACK: {
                clearNotify(NotifyType.PLACE_CALL_CAME_BACK);
                final Intent intent = new Intent(App.getAppContext(), App
                        .getActivity(ActivitySwitcher.ActivityType.CALL));
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The came-back rows reopen the call screen and are posted without sound or
                // vibration.
                placeCallCameBackNotify = notifHelper.createNotification(intent, null,
                        getIconId(StatusBarResources.StatusBarResource.IN_CONFERENCE),
                        getBigIconId(StatusBarResources.StatusBarResource.WARNING),
                        null,
                        tickerText, title, text, true, false, false, 0, 0, null, null, null, NORMAL_NOTIFICATION_PRIORITY);
                notifHelper.notify(placeCallCameBackNotify);
                break;
            }
            case RECEIVE_CALL_CAME_BACK: {
                clearNotify(NotifyType.RECEIVE_CALL_CAME_BACK);
                final Intent intent = new Intent(App.getAppContext(), App
                        .getActivity(ActivitySwitcher.ActivityType.CALL));
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                receiveCallCameBackNotify = notifHelper.createNotification(intent, null,
                        getIconId(StatusBarResources.StatusBarResource.IN_CONFERENCE),
                        getBigIconId(StatusBarResources.StatusBarResource.WARNING),
                        null,
                        tickerText, title, text, true, false, false, 0, 0, null, null, null, NORMAL_NOTIFICATION_PRIORITY);
                notifHelper.notify(receiveCallCameBackNotify);
                break;
            }
            case APP_STATE: {
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void updatePeerAddedNotify(HashSet<String> arrivedPeerSet) {

        // Nothing is posted unless the user is logged in, and the saved peer set is kept for a
        // later call.
        if (getConnectionChangesHandler()
                .getLoginState() != AppLoginState.LOGGED_IN) {
            return;
        }

        // Merges the peers already shown, taken from the holder's tag, with the new arrivals. A
        // null arrivedPeerSet throws NullPointerException in addAll.
        HashSet<String> peerIdSet = new HashSet<String>();
        if (addedContactsNotify != null) {
            @SuppressWarnings("unchecked")
            HashSet<String> savedPeerIdSet = (HashSet<String>) addedContactsNotify.getTag();
            if (savedPeerIdSet != null) {
                peerIdSet.addAll(savedPeerIdSet);
            }
        }
        peerIdSet.addAll(arrivedPeerSet);

        final int peerCount = peerIdSet.size();
        if (peerCount == 0) {
            clearPeerAddedNotify();
        } else {
            ArrayList<String> peerIdList = new ArrayList<String>();
            peerIdList.addAll(peerIdSet);
            // The order of a HashSet is not defined, so firstPeerId is an arbitrary member of the
            // set. The expanded lines follow that same unsorted order.
            String firstPeerId = peerIdList.get(0);

            List<String> displayNameList = new ArrayList<String>();
            List<String> expandedDisplayNameList = new ArrayList<String>();
            for (String peerId : peerIdList) {
                final StringBuilder expandedLine = new StringBuilder();
                // getDisplayName throws IllegalArgumentException for any peer without a name. That
                // aborts the whole update before anything is posted.
                String name = getDisplayName(peerId);
                expandedLine.append(getResources().getString(R.string.added_contact)).append(" ")
                        .append(name);
                expandedDisplayNameList.add(expandedLine.toString());
                displayNameList.add(name);
            }

            // Only the short names are sorted. firstPeerDisplayName is therefore the
            // alphabetically first name, which equals firstPeerId's name only when there is one
            // peer.
            Collections.sort(displayNameList);

            String firstPeerDisplayName = displayNameList.get(0);

            String tickerText;
            String title;
            String bigContentTitle;
            String message;
            Bitmap largeIcon;
            final StringBuilder sb = new StringBuilder();
            Intent intent;
            // One peer opens that peer's profile and shows its avatar. Several peers open the
            // AddressBook tab, which receives the NEW_CONTACTS_ADDED ordinal, and show the generic
            // new-contact icon.
            if (peerCount == 1) {
                intent = new Intent(App.getAppContext(), App.getActivity(ActivitySwitcher.ActivityType.USER_PROFILE));
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(CustomIntent.EXTRA_PEER_ID, firstPeerId);
                largeIcon = getPeerNotifyBigIcon(peerIdList.get(0));
                title = getString(R.string.one_new_contact_added);
                sb.append(getResources().getString(R.string.has_joined_you, firstPeerDisplayName));
            } else {
                intent = new Intent(App.getAppContext(), App.getActivity(ActivitySwitcher.ActivityType.CONTACT_TABS));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(CustomIntent.ACTION_OPEN_CONTACT_TAB);
                intent.putExtra(
                        getString(R.string.extra_activity_for_open_state),
                        ContactTab.AddressBook.toInt());
                intent.putExtra(getString(R.string.extra_notification_type),
                        NotifyType.NEW_CONTACTS_ADDED.ordinal());
                intent.putExtra(CustomIntent.EXTRA_PEER_ID, firstPeerId);
                largeIcon = BitmapFactory.decodeResource(
                        getResources(),
                        getBigIconId(StatusBarResources.StatusBarResource.NEW_CONTACT_ADDED));
                title = getString(R.string.added_new_contacts_val2);

                // Joins the names with a bare comma. Example: three names give "A,B,C" followed by
                // a space and the joined_you string.
                for (int i = 0; i < peerCount; ++i) {
                    sb.append(displayNameList.get(i));
                    if (i < peerCount - 1) {
                        sb.append(",");
                    }
                }
                sb.append(" ").append(getString(R.string.joined_you));
            }

            tickerText = title;
            message = sb.toString();
            bigContentTitle = title;

            final int ringerMode = App.getManagers().getHardware().getAudio().getRingerMode();
            final boolean vibrate = ringerMode == AudioManager.RINGER_MODE_VIBRATE;
            final boolean sound = !(ringerMode == AudioManager.RINGER_MODE_SILENT);
            final boolean autoCancel = true;

            if (addedContactsNotify != null) {
                // update need
                addedContactsNotify.updateNumber(peerCount);
                // The update path passes ActionBarTextColor as the color. The create path below
                // passes 0.
                final int color = getResources().getColor(R.color.ActionBarTextColor);
                addedContactsNotify = notifHelper.createNotification(
                        addedContactsNotify.id,
                        intent,
                        getNewContactNotifyDeleteIntent(),
                        getIconId(StatusBarResources.StatusBarResource.NEW_CONTACT_ADDED),
                        getBigIconId(StatusBarResources.StatusBarResource.NEW_CONTACT_ADDED),
                        largeIcon,
                        tickerText,
                        title,
                        message,
                        autoCancel,
                        sound,
                        vibrate,
                        color,
                        peerCount,
                        bigContentTitle,
                        expandedDisplayNameList,
                        null, NORMAL_NOTIFICATION_PRIORITY);
                // The new holder keeps the merged set, so the next call keeps adding to it, as on
                // the create path.
                addedContactsNotify.setTag(peerIdSet);
                notifHelper.notify(addedContactsNotify);
            } else {
                // create new
                addedContactsNotify = notifHelper.createNotification(
                        intent,
                        getNewContactNotifyDeleteIntent(),
                        getIconId(StatusBarResources.StatusBarResource.NEW_CONTACT_ADDED),
                        getBigIconId(StatusBarResources.StatusBarResource.NEW_CONTACT_ADDED),
                        largeIcon,
                        tickerText,
                        title,
                        message,
                        autoCancel,
                        sound,
                        vibrate,
                        0,
                        peerCount,
                        bigContentTitle,
                        expandedDisplayNameList,
                        null, NORMAL_NOTIFICATION_PRIORITY);
                // The full merged set is stored, so the next call adds to it rather than starting
                // over.
                addedContactsNotify.setTag(peerIdSet);
                notifHelper.notify(addedContactsNotify);
            }
        }
    }

    @Override
    public void blockChatNotify(String id) {
        // The id can be a peer id or a multi-chat id. Adding it again has no effect, and the
        // filter applies on the next updateChatNotify.
        mBlockedChatNotifyIds.add(id);
    }

    @Override
    public void unBlockChatNotify(String id) {
        mBlockedChatNotifyIds.remove(id);
    }

    @Override
    public void unBlockAllChatNotify() {
        mBlockedChatNotifyIds.clear();
    }

    @Override
    public boolean isChatNotifyBlocked(String peerId) {
        // Checks for an exact entry. A multi-chat id is found only when that chatId itself was
        // blocked.
        return mBlockedChatNotifyIds.contains(peerId);
    }

    private IConnectionChangesHandler getConnectionChangesHandler() {
        return App.getManagers().getAppLogic().getConnectionChangesHandler();
    }

    /**
     * Unlike the fallbacks in the chat code, this method fails with IllegalArgumentException when
     * the name is null or empty.
     */
    private String getDisplayName(final String id) {
        final String displayName = App.getManagers().getAppLogic().getJniManager()
                .GetDisplayName(id);
        if (TextUtils.isEmpty(displayName)) {
            throw new IllegalArgumentException("displayName = " + displayName);
        }
        return displayName;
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

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private static class SingletonHolder {

        public static final NotificationsStorage HOLDER_INSTANCE = new NotificationsStorage();
    }

    /**
     * Process-wide record of which peers the shown message and call notifications come from.
     * getActions and updateChatNotify read it to decide which buttons to add.
     */
    public static class NotificationButtonsChecker {

        Set<String> callsPeerList = new HashSet<>();
        Set<String> msgsPeerList = new HashSet<>();

        private NotificationButtonsChecker() {
        }

        private static class SingletonHolder {

            private static NotificationButtonsChecker INSTANCE = new NotificationButtonsChecker();
        }

        public static NotificationButtonsChecker getInstance() {
            return NotificationButtonsChecker.SingletonHolder.INSTANCE;
        }

        /**
         * Replaces the previous list rather than adding to it, and copies the elements of the
         * given set.
         */
        void addPeersToMsgsList(final Set<String> interlocutors) {
            clearMsgsList();
            msgsPeerList.addAll(interlocutors);
        }

        /**
         * @param type - notification action type (call back or message).
         * @return whether the notifications of the given type come from a single peer
         */
        boolean areNotificationsFromOneUser(final String type) {
            // The two types use different rules: call back needs exactly one peer, while message
            // accepts zero or one. Any other type returns false.
            boolean isOne = false;

            switch (type) {
                case NotificationsStorage.NOTIFICATION_ACTION_TYPE_CALL_BACK:
                    isOne = callsPeerList.size() == 1;
                    break;

                case NotificationsStorage.NOTIFICATION_ACTION_TYPE_MESSAGE:
                    isOne = msgsPeerList.size() <= 1;
                    break;

                default:
                    break;
            }

            return isOne;

        }

        /**
         * Leaves an empty set. An already empty set is kept as it is.
         */
        public void clearCallsList() {
            if (callsPeerList.size() > 0) {
                callsPeerList = new HashSet<String>();
            }
        }

        void clearMsgsList() {
            if (msgsPeerList.size() > 0) {
                msgsPeerList = new HashSet<String>();
            }
        }

    }

    public static class MissedCallsDisplayNameHolder {

        /**
         * Display names collected for missed calls. clearData empties the list in place.
         */
        ArrayList<String> mDisplayNames = new ArrayList<String>();

        private MissedCallsDisplayNameHolder() {
        }

        private static class SingletonHolder {

            private static MissedCallsDisplayNameHolder instance = new MissedCallsDisplayNameHolder();
        }

        public static MissedCallsDisplayNameHolder getInstance() {
            return SingletonHolder.instance;
        }

        public void clearData() {
            if (mDisplayNames.size() > 0) {
                mDisplayNames.clear();
            }
        }

    }

    /**
     * The ordinal of NEW_CONTACTS_ADDED is sent as an intent extra, so reordering these constants
     * changes the value the receiving screen sees.
     */
    public enum NotifyType {
        PLACE_CALL_CAME_BACK,
        RECEIVE_CALL_CAME_BACK,
        CALL_HISTORY,
        LOGOUT,
        REJECTED_CALL_CAME_BACK,
        APP_STATE,
        AUTOLOGIN_FILED,
        NEW_CONTACTS_ADDED
    }
}
