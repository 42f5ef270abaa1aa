/*
 * Runs an Android service that takes a URI-style command string from its start intent, parses it
 * into key/value pairs, and moves the app through connecting to a server, logging in, and then
 * calling a peer, joining a group conference, or opening a chat or profile screen. onStartCommand
 * reads the current FSM state to choose the first step. Later steps are driven by EventBus events
 * (state changes, connection failures, peer status, conference end), and each step removes the
 * commandsStore entries it consumes. Side effects run as messages on a main-looper Handler, which
 * bound clients can also reach through a Messenger. stopServiceIfNeed ends the flow once no host,
 * login, ID or action entry remains and no peer wait is pending.
 */
package com.vc.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.vc.app.App;
import com.vc.data.contacts.MyProfile;
import com.vc.data.enums.AutoLoginType;
import com.vc.data.enums.ConnectionEvents;
import com.vc.data.enums.PeerStatus;
import com.vc.data.preference.PreferencesManager;
import com.vc.data.struct.Triple;
import com.vc.gui.dialogs.AlertGenerator;
import com.vc.gui.logic.actions.ContactActions;
import com.vc.intent.CustomIntent;
import com.vc.intent.EventCallRejected;
import com.vc.intent.EventConferenceFinish;
import com.vc.intent.EventConferenceResult;
import com.vc.intent.EventFSMStateChanged;
import com.vc.intent.EventLogout;
import com.vc.intent.EventPeerStatusUpdated;
import com.vc.intent.EventServerConnectionStateChanged;
import com.vc.intent.EventServerNotChanged;
import com.vc.jnilib.callbacks.LoginCallback;
import com.vc.model.ActivitySwitcher;
import com.vc.model.ServerConnectionStateHandler;
import com.vc.security.ManagersStorage;
import com.vc.utils.txt.AppName;
import com.vc.videochat.R;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalSchemeHelperService extends Service {

    private static final String TAG = ExternalSchemeHelperService.class.getSimpleName();
    private static final boolean PRINT_LOG = true;
    // Commands
    public static final String COMMAND_CONFERENCE = "conftype";
    /**
     * COMMAND_CONFERENCE_CALL and COMMAND_CONFERENCE_MULTI are values of the conftype key, not
     * keys. hotquery calls the ID as a peer, and multi joins the ID as a group conference.
     */
    private static final String COMMAND_CONFERENCE_CALL = "hotquery";
    public static final String COMMAND_CONFERENCE_MULTI = "multi";
    private static final String COMMAND_DO_ACTION = "do";
    private static final String COMMAND_DO_ACTION_CHAT = "chat";
    private static final String COMMAND_DO_ACTION_HISTORY = "history";
    private static final String COMMAND_DO_ACTION_PROFILE = "profile";
    private static final String COMMAND_DO_ACTION_ADD_TO_AB = "add_to_addressbook";
    private static final String COMMAND_DO_ACTION_REMOVE_FROM_AB = "remove_from_addressbook";
    private static final String COMMAND_DO_ACTION_BAN = "ban";
    private static final String COMMAND_DO_ACTION_UNBAN = "unban";
    public static final String COMMAND_HOST = "h";
    public static final String COMMAND_DNS = "d";
    public static final String COMMAND_LOGIN = "login";
    public static final String COMMAND_PASSWORD = "password";
    public static final String COMMAND_TEMPLOGIN = "templogin";
    /**
     * Internal key: any piece of the command string without an "=" is stored under it. It marks
     * the peer or conference the command is about.
     */
    private static final String ID = "id";
    public static final String COMMAND_ENCRYPT = "encrypt";
    public static final String COMMAND_FORCE = "force";
    public static final String COMMAND_AUTOCLOSE = "autoclose";
    // For TempLogin command
    private static final String TEMPLOGIN_OFF = "0";
    /**
     * Only the exact value "1" turns temporary login on; any other templogin value counts as off.
     */
    private static final String TEMPLOGIN_ON = "1";
    /**
     * encrypt is true only for exact "1"; "0" or any other value gives false, while a missing key
     * defaults to true.
     */
    private static final String ENCRYPT_OFF = "0";
    private static final String ENCRYPT_ON = "1";

    // Messages from Handler
    private static final int MSG_CONNECT_TO_SERVER = 112;
    private static final int MSG_LOGIN_USER = 113;
    private static final int MSG_JOIN_TO_CONFERENCE = 114;
    private static final int MSG_MAKE_CALL = 115;
    private static final int MSG_WAIT_USER_TIMEOUT = 116;
    private static final int MSG_START_CHAT = 120;
    private static final int MSG_START_PROFILE = 121;
    // operation status
    private static final int STATUS_COMPLETE = 0;
    /**
     * NON_COMPLETE is posted when the wait timeout fires, CANCEL from MSG_CANCEL_WAITING and
     * COMPLETE when a conference finishes, all inside EventConferenceResult.
     */
    private static final int STATUS_NON_COMPLETE = 1;
    private static final int STATUS_BUSY = 2;
    private static final int STATUS_CANCEL = 4;

    /**
     * The Java literal is the three characters backslash, c, backslash, so ID "room1" becomes
     * "\c\room1" for the multi join.
     */
    public final static String MULTY_CONFERENCE_PREFIX = "\\c\\";
    // Service state messages
    public final static int MSG_CANCEL_WAITING = 117;
    public final static int MSG_SERVICE_SHUT_DOWN = 118;
    public final static int MSG_SERVICE_DOES_NOT_SHUT_DOWN = 119;
    public static final int MSG_SERVICE_LOGIN_FILED = 120;

    private final PreferencesManager preferencesManager = new PreferencesManager(App.getAppContext());
    /**
     * Parsed key to URL-decoded value. Steps remove the entries they use, and stopServiceIfNeed
     * stops only once the host, login, ID and do entries are gone. The map belongs to the service
     * instance and is not cleared between start commands, except by unexpectedAction.
     */
    private final Map<String, String> commandsStore = new HashMap<>();

    private CommandHandler commandHandler;

    private String specificPart;
    /**
     * Set by doConferenceAction before any wait timeout is queued; EventPeerStatusUpdated compares
     * incoming peers against it.
     */
    private String id; // User or conference id
    /**
     * Milliseconds to wait for an offline peer before giving up; 0 means call at once without
     * waiting.
     */
    private long waitUserTimeOut = 0;
    private boolean isSDK = true;
    /**
     * Static, so it outlives one service instance. It is set from the parsed templogin value and
     * reset only in stopServiceIfNeed.
     */
    private static String tempLoginStatus = TEMPLOGIN_OFF;
    /**
     * Server to return to after a temporary login: the saved server IP when temporary login is on,
     * otherwise the new host value.
     */
    private String previousServer;
    /**
     * Marker of the last consumed step; in this class it is only written and logged.
     */
    private static String nowHandlingMsg;
    private Messenger serviceMessenger;
    private static boolean isRunning = false;
    private static boolean isReceived = false;
    /**
     * Set once stopServiceIfNeed has started the reconnect to previousServer; it suppresses the
     * SDK transport shutdown on the next stop attempt.
     */
    private static boolean hasConnectedToPreviousServer = false;
    /**
     * Remaining candidate servers from the comma-separated host value; index 0 is the one
     * currently being tried.
     */
    private List<String> hosts = new ArrayList<>();

    /**
     * Runs each side effect on the main looper, the same thread as Service callbacks and the
     * onEventMainThread handlers, so commandsStore is only touched from one thread. The
     * WeakReference lets a destroyed service be collected while delayed messages are still queued;
     * only the timeout and cancel cases use it, and they check for null.
     */
    private static final class CommandHandler extends Handler {
        private final java.lang.ref.WeakReference<ExternalSchemeHelperService> serviceRef;

        public CommandHandler(ExternalSchemeHelperService service, Looper looper){
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        public void obtainAndSend(int what, Object obj) {
            Message msg = obtainMessage(what);
            msg.obj = obj;
            sendMessage(msg);
        }

        /**
         * A queued MSG_WAIT_USER_TIMEOUT means a call is waiting for its peer to come online;
         * stopServiceIfNeed will not stop while this holds.
         */
        public boolean isNeedWaitUser() {
            return hasMessages(MSG_WAIT_USER_TIMEOUT);
        }

        @Override
        public void handleMessage(Message msg) {
            log("handleMessage: [what " + msg.what + " ]");
            ExternalSchemeHelperService service = serviceRef.get();
            switch (msg.what) {
                // A non-empty host string triggers updateServerConnection; a null or empty one
                // falls back to the JNI ConnectService.
                case MSG_CONNECT_TO_SERVER:
                    if (msg.obj != null && !TextUtils.isEmpty((String)msg.obj)) {
                        ServerConnectionStateHandler.getInstance().updateServerConnection();
                    }
                    else{
                        App.getManagers().getAppLogic().getJniManager().ConnectService();
                    }
                    break;
                case MSG_LOGIN_USER:
                    // arg1 is 1 when the login should use cookies, which doLoginAction sets only
                    // when temporary login is off.
                    Triple<String, String, Boolean> credentials = (Triple<String, String, Boolean>) msg.obj;
                    LoginCallback.resetMyId();
                    App.getManagers().getAppLogic().getJniManager()
                            .LoginUser(credentials.first, credentials.second, credentials.third, msg.arg1 == 1);
                    log("handleMessage: Login user " +
                            " /nLogin " + credentials.first
                            + "/nEncrypt " + credentials.third
                            + "/nEnable Cookie " + (msg.arg1 == 1));
                    break;

                case MSG_JOIN_TO_CONFERENCE:

                    final String conferenceId = (String) msg.obj;
                    // The join runs 1000 ms after this message is handled; removing messages from
                    // this handler later does not cancel the posted runnable.
                    postDelayed(() -> App.getManagers().getAppLogic()
                            .getConferenceManager()
                            .joinByConferenceId(App.getAppContext(), conferenceId), 1000);
                    break;

                case MSG_MAKE_CALL:
                    final String peerId = (String) msg.obj;
                    postDelayed(() -> ContactActions.makeCall(App.getAppContext(), peerId, false, false), 1000);
                    break;

                // Fires only if EventPeerStatusUpdated did not remove it first; it reports failure
                // and lets the service stop.
                case MSG_WAIT_USER_TIMEOUT:
                    log("Time out gone");
                    EventBus.getDefault().post(new EventConferenceResult(STATUS_NON_COMPLETE));
                    if (service != null) {
                        service.stopServiceIfNeed();
                    }
                    break;

                // Public code that bound clients send through the Messenger to abort a pending
                // peer wait.
                case MSG_CANCEL_WAITING:
                    Log.e(TAG, "Has MSG " + hasMessages(MSG_WAIT_USER_TIMEOUT));
                    removeMessages(MSG_WAIT_USER_TIMEOUT);
                    EventBus.getDefault().post(new EventConferenceResult(STATUS_CANCEL));
                    if (service != null) {
                        service.stopServiceIfNeed();
                    }
                    break;

                case MSG_START_CHAT:
                    String chatName = App.getManagers().getAppLogic().getConferenceManager().getGroupChatName();
                    // Opens the chat record between my own ID and the target peer, using the
                    // current group chat name, before showing the chat screen.
                    new ManagersStorage().getData().getChatDbManager().openChat(MyProfile.getMyId(),
                            (String) msg.obj, "", chatName);
                    final Intent chatIntent = new Intent(App.getAppContext(), App.getActivity(ActivitySwitcher.ActivityType.CHAT));
                    int flags = chatIntent.getFlags();

                    flags |= Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                    chatIntent.setFlags(flags);
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an activity.
                    chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(chatIntent);
                    break;

                case MSG_START_PROFILE:
                    Intent intent = new Intent(App.getAppContext(), App.getActivity(ActivitySwitcher.ActivityType.USER_PROFILE));
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.putExtra(CustomIntent.EXTRA_PEER_ID, msg.obj.toString());
                    App.getAppContext().startActivity(intent);
                    break;
            }

        }
    }

    /**
     * Builds the start intent for this service; waitTime is in milliseconds and becomes
     * waitUserTimeOut, where 0 means no waiting for an offline peer.
     */
    public static Intent generateIntent(Context context, String specStr, long waitTime) {
        Intent serviceIntent = new Intent(context, ExternalSchemeHelperService.class);
        serviceIntent.putExtra(CustomIntent.EXTRA_SCHEME_SPECIFIC_PART, specStr);
        serviceIntent.putExtra(CustomIntent.EXTRA_WAIT_CALL_TIME, waitTime);
        return serviceIntent;
    }

    @Override
    public void onCreate() {
        log("onCreate");
        // The handler uses the main looper explicitly so that queued steps interleave with
        // EventBus main-thread events in a single order.
        commandHandler = new CommandHandler(this, Looper.getMainLooper());
        serviceMessenger = new Messenger(commandHandler);
        EventBus.getDefault().register(this);
        isRunning = true;
        isReceived = false;
        // Resource flag; when true, stopServiceIfNeed also shuts down the JNI transport before
        // stopping.
        isSDK = getResources().getBoolean(R.bool.is_sdk);
        nowHandlingMsg = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a Messenger whose messages go straight to
        // CommandHandler.handleMessage.
        return serviceMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        EventBus.getDefault().unregister(this);
        isRunning = false;
        isReceived = true;
        nowHandlingMsg = "";
    }

    public void onRebind(Intent intent){

    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public static boolean isServiceRunning() {
        return isRunning;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without the scheme part only tries to stop; the flow needs a command string.
        if (intent.getStringExtra(CustomIntent.EXTRA_SCHEME_SPECIFIC_PART) == null) {
            stopServiceIfNeed();
            return START_NOT_STICKY;
        }
        log("onStartCommand SchemePart received");
        parseIntent(intent);
        parseCommandString(specificPart);
        // The FSM state at arrival decides the first step; the later steps follow from
        // processAppStates as the state changes.
        int appState = App.getManagers().getAppLogic().getJniManager().GetFSMState();
        log("onStartCommand" + " [ AppState " + appState + " ]");
        processAppCurrentState(appState);
        return START_NOT_STICKY;
    }

    private void parseIntent(final Intent intent) {
        specificPart = intent.getStringExtra(CustomIntent.EXTRA_SCHEME_SPECIFIC_PART);
        waitUserTimeOut = intent.getLongExtra(CustomIntent.EXTRA_WAIT_CALL_TIME, 0);
    }

    /**
     * Make first step, then will be second, and so on
     * */
    private void processAppCurrentState(final int appState) {
        log("Process App state");
        switch (appState) {
            // In state 0, connect to the given host, or to the last server when no host was given.
            // stopServiceIfNeed returns early while host, login, ID or action entries remain.
            case 0:
                if (hasHost()) {
                    doConnectAction();
                }
                else {
                    App.getManagers().getAppLogic().getJniManager().ConnectLast();
                }
                stopServiceIfNeed();
                break;

            case ServerConnectionStateHandler.FSM_CONNECTING:
                log("Start connect to server");
                if (hasHost()) {
                    doConnectAction();
                }
                break;

            // A host entry means the server must be switched first; login waits for the next
            // FSM_CONNECTED event.
            case ServerConnectionStateHandler.FSM_CONNECTED:

                if (hasHost()) {
                    doConnectAction();
                    break;
                }

                doLoginAction();
                break;

            case ServerConnectionStateHandler.FSM_LOGGED_IN:
                // With an empty store, doLoginAction finds no credentials and only logs.
                if (commandsStore.size() == 0) {
                    doLoginAction();
                    break;
                }

                if (!hasForce()) {
                    if (hasConference() || hasAbAction()) {
                        doConferenceAction();
                        doAbAction();
                    }
                    else {
                        stopServiceIfNeed();
                    }
                } else {
                    // The force key is removed before logout so that the next FSM_LOGGED_IN does
                    // not log out again; the login, password and host kept by force are then used
                    // on reconnect.
                    commandsStore.remove(COMMAND_FORCE);
                    if (isTempLoginOn()) {
                        App.getManagers().getAppLogic().getJniManager().Logout(true);
                    } else {
                        App.getManagers().getAppLogic().getJniManager().Logout(false);
                    }
                }
                break;
            // State 5 only logs; nothing is consumed.
            case 5:
                log("App in conference");
                break;
        }
    }

    /**
     * Parse all attributes, and store they in commandsStore
     * */
    private void parseCommandString(String commandString) {
        // Strips the two scheme prefixes, then turns "?" into "&" so the path part and the query
        // split alike.
        commandString = commandString.replaceAll("trueconf:", "");
        commandString = commandString.replaceAll("visicall:", "");
        commandString = commandString.replaceAll("\\?", "&");

        // Example: "alice?h=a,b&login=bob" becomes "alice&h=a,b&login=bob" and gives ID=alice,
        // h=a,b, login=bob. A later duplicate key overwrites an earlier one.
        String[] commandArray = commandString.split("&");
        log("parseCommandString: " + "CommandArray Length " + commandArray.length);
        for (String command : commandArray) {
            // The limit of 2 keeps any further "=" inside the value: "k=a=b" stores k as "a=b".
            String[] params = command.split("=", 2);
            log("parseCommandString: Params Length " + params.length);
            // Empty pieces, such as those from "&&", are skipped; a bare non-empty piece becomes
            // the ID.
            if (params.length == 1) {
                if (!TextUtils.isEmpty(params[0])) {
                    commandsStore.put(ID,decodeUrlValue(params[0]));
                }
                continue;
            }

            if (params.length == 2) {
                commandsStore.put(params[0], decodeUrlValue(params[1]));
                continue;
            }
        }

        // Copied to the static status before doConnectAction removes the key, so the choice
        // survives the removal.
        if (commandsStore.containsKey(COMMAND_TEMPLOGIN)) {
            tempLoginStatus = commandsStore.get(COMMAND_TEMPLOGIN);
        }

        // When auto-login uses a cookie, login, password and host from the command are dropped
        // unless force is given, so the existing session is kept.
        if (!commandsStore.containsKey(COMMAND_FORCE)) {
            if(App.getManagers().getAppLogic().getJniManager().GetAutoLoginType() == AutoLoginType.COOKIE) {
                commandsStore.remove(COMMAND_LOGIN);
                commandsStore.remove(COMMAND_PASSWORD);
                commandsStore.remove(COMMAND_HOST);
            }
        }
    }

    /**
     * URL-decodes as UTF-8, so "a%40b+c" becomes "a@b c". UTF-8 is always supported, and the raw
     * value is returned if the catch is ever reached.
     */
    private String decodeUrlValue(String value) {
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {}

        return value;
    }

    private void doConnectAction() {
        log("doConnectAction: StoreSize: " + commandsStore.size() + " Store: " + commandsStore.keySet());

        // The templogin key is consumed here; its value already sits in tempLoginStatus.
        if (commandsStore.containsKey(COMMAND_TEMPLOGIN)) {
            log("TempLoginStatus " + tempLoginStatus);
            commandsStore.remove(COMMAND_TEMPLOGIN);
        }

        // A DNS entry is consumed and ends this call without connecting anywhere.
        if (commandsStore.containsKey(COMMAND_DNS)) {
            commandsStore.remove(COMMAND_DNS);
            return;
        }

        // stopServiceIfNeed puts previousServer here even when it is null. Dropping a null entry
        // keeps split below from running on null and sends the call to the fallback path.
        if (commandsStore.containsKey(COMMAND_HOST) && commandsStore.get(COMMAND_HOST) == null) {
            commandsStore.remove(COMMAND_HOST);
        }

        if (commandsStore.containsKey(COMMAND_HOST) ) {
            if (isTempLoginOn()) {
                previousServer = preferencesManager.getServerIp();
                log("TL = ON Previous Server " + previousServer);
            } else {
                previousServer = commandsStore.get(COMMAND_HOST);
                log("TL = OFF Current server " + previousServer);
            }

            // Example: "a,b,c" gives hosts [a, b, c]; a is saved as the server IP and tried first.
            String[] hostNames = commandsStore.get(COMMAND_HOST).split(",");
            hosts.clear();
            for (int i = 0; i < hostNames.length; i++) {
                hosts.add(hostNames[i]);
            }
            preferencesManager.putServerIp(hosts.get(0));

            // The whole host string is sent, but the handler only checks that it is non-empty
            // before calling updateServerConnection.
            commandHandler.obtainAndSend(MSG_CONNECT_TO_SERVER, commandsStore.get(COMMAND_HOST));
            log("Remove Host");
            commandsStore.remove(COMMAND_HOST);
            nowHandlingMsg = COMMAND_HOST;
            // Reset here because every host switch starts fresh; stopServiceIfNeed sets it to true
            // only after this call returns.
            hasConnectedToPreviousServer = false;

            return;
        }

        // Fall back to the next host from the list: the last one was unavailable
        if (!hosts.isEmpty()) {
            // Trace for [a, b, c] after a fails: a is dropped and b is saved and tried; then c;
            // once the list is empty nothing more is sent.
            hosts.remove(0);
        }
        if (hosts.size() > 0) {
            preferencesManager.putServerIp(hosts.get(0));
            commandHandler.obtainAndSend(MSG_CONNECT_TO_SERVER, hosts.get(0));
        }
    }

    /**
     * Sends a login only when both keys exist and both values are non-empty. Otherwise the keys
     * stay, and stopServiceIfNeed keeps the service alive.
     */
    private void doLoginAction() {
        if (commandsStore.containsKey(COMMAND_LOGIN)
                && commandsStore.containsKey(COMMAND_PASSWORD)) {
            String login = commandsStore.get(COMMAND_LOGIN);
            String pass = commandsStore.get(COMMAND_PASSWORD);
            // Without an encrypt key the login is encrypted; the key is removed even if the values
            // below turn out empty.
            boolean encrypt = true;
            if (commandsStore.containsKey(COMMAND_ENCRYPT)) {
                encrypt = commandsStore.get(COMMAND_ENCRYPT).equals(ENCRYPT_ON);
                commandsStore.remove(COMMAND_ENCRYPT);
            }

            if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(pass)) {
                Triple<String, String, Boolean> credentials = new Triple<>(login, pass, encrypt);
                // The cookie choice is taken now: stopServiceIfNeed ends the temporary login
                // before the message runs.
                commandHandler.sendMessage(commandHandler.obtainMessage(MSG_LOGIN_USER, isTempLoginOn() ? 0 : 1, 0, credentials));
                log("Remove Login and Pass");
                commandsStore.remove(COMMAND_LOGIN);
                commandsStore.remove(COMMAND_PASSWORD);
                nowHandlingMsg = COMMAND_LOGIN;
                log("Remove Login and Pass. Marker is " + nowHandlingMsg);
            }
        }

        log("Login and Pass is empty. Marker is " + nowHandlingMsg);
    }

    /**
     * Works only when no do action is present. A bare ID places a direct call, and conftype
     * selects between a hotquery call and a multi join.
     */
    private void doConferenceAction() {
        if (!commandsStore.containsKey(COMMAND_DO_ACTION)) {
            if (commandsStore.containsKey(ID)
                    && !commandsStore.containsKey(COMMAND_CONFERENCE)) {
                int status = App.getManagers().getAppLogic().getJniManager().GetStatus(commandsStore.get(ID));
                id = commandsStore.get(ID);
                Log.d(TAG, "PeerID " + id + " Status " + status);

                // The wait applies only if the peer is not ONLINE and a wait time was given. For
                // example, with 30000 the timeout fires after 30 s unless the peer comes online
                // first.
                if (status != PeerStatus.ONLINE.toInt() && waitUserTimeOut != 0) {
                    log("Wait time " + waitUserTimeOut);
                    Message msg = commandHandler.obtainMessage(MSG_WAIT_USER_TIMEOUT);
                    commandHandler.sendMessageDelayed(msg, waitUserTimeOut);
                }
                else {
                    commandHandler.obtainAndSend(MSG_MAKE_CALL, id);
                }

                // This path leaves the marker unchanged and returns before the conftype branch.
                commandsStore.remove(ID);
                return;
            }

            if (commandsStore.containsKey(COMMAND_CONFERENCE)) {
                String commandParam = commandsStore.get(COMMAND_CONFERENCE);
                if (!TextUtils.isEmpty(commandParam)
                        && commandParam
                        .equals(COMMAND_CONFERENCE_CALL)) {
                    int status = App.getManagers().getAppLogic().getJniManager().GetStatus(commandsStore.get(ID));
                    id = commandsStore.get(ID);
                    Log.d(TAG, "PeerID " + id + " Status " + status);

                    // For hotquery, the call goes ahead at once when the peer reports MULTIHOST or
                    // no wait time was given.
                    if (status != PeerStatus.MULTIHOST.toInt() && waitUserTimeOut != 0) {
                        log("Wait time " + waitUserTimeOut);
                        Message msg = commandHandler.obtainMessage(MSG_WAIT_USER_TIMEOUT);
                        commandHandler.sendMessageDelayed(msg, waitUserTimeOut);
                    }
                    else {
                        commandHandler.obtainAndSend(MSG_MAKE_CALL, id);
                    }
                }

                if (!TextUtils.isEmpty(commandParam)
                        && commandParam.equals(COMMAND_CONFERENCE_MULTI)) {
                    commandHandler.obtainAndSend(MSG_JOIN_TO_CONFERENCE, MULTY_CONFERENCE_PREFIX +
                            commandsStore.get(ID));
                }

                // Both keys are removed even when conftype had another value, so such a command is
                // consumed without action.
                commandsStore.remove(COMMAND_CONFERENCE);
                commandsStore.remove(ID);
                nowHandlingMsg = COMMAND_CONFERENCE;
            }
        }
    }

    /**
     * Dispatches the do action for the stored ID. Chat and profile go to the handler, and
     * address-book and ban actions end with a toast.
     */
    private void doAbAction() {
        if (commandsStore.containsKey(COMMAND_DO_ACTION)) {
            String actionParam = commandsStore.get(COMMAND_DO_ACTION);
            if (!TextUtils.isEmpty(actionParam)) {
                if (actionParam.equals(COMMAND_DO_ACTION_CHAT)) {
                    startChat(commandsStore.get(ID));
                } else if (actionParam.equals(COMMAND_DO_ACTION_HISTORY)) {
                    openCallHistory();
                } else if (actionParam.equals(COMMAND_DO_ACTION_PROFILE)) {
                    showProfile(commandsStore.get(ID));
                } else if (actionParam.equals(COMMAND_DO_ACTION_ADD_TO_AB)
                        || actionParam.equals(COMMAND_DO_ACTION_REMOVE_FROM_AB)
                        || actionParam.equals(COMMAND_DO_ACTION_BAN)
                        || actionParam.equals(COMMAND_DO_ACTION_UNBAN)) {
                    unexpectedAction();
                }
            }

            // Removed even for unknown action values, so they cannot keep the service alive.
            commandsStore.remove(COMMAND_DO_ACTION);
            commandsStore.remove(ID);
        }
    }

    private boolean hasLogin() {
        return  commandsStore.containsKey(COMMAND_LOGIN)
                && commandsStore.containsKey(COMMAND_PASSWORD);
    }

    private boolean hasHost() {
        return commandsStore.containsKey(COMMAND_HOST);
    }

    private boolean hasForce() {
        return commandsStore.containsKey(COMMAND_FORCE);
    }

    /**
     * The ID key stands for both a peer call and a conference target.
     */
    private boolean hasConference() {
        return commandsStore.containsKey(ID);
    }

    private boolean hasAbAction() {
        return commandsStore.containsKey(COMMAND_DO_ACTION);
    }

    private void startChat(String peerId) {
        commandHandler.obtainAndSend(MSG_START_CHAT, peerId);
    }

    private void openCallHistory() {}

    private void showProfile(final String peerId) {
        commandHandler.obtainAndSend(MSG_START_PROFILE, peerId);
    }

    /**
     * Static, so it reads the status left by the last parsed command, even from an earlier
     * instance.
     */
    private static boolean isTempLoginOn() {
        return tempLoginStatus.equals(TEMPLOGIN_ON);
    }

    /**
     * Stops the service once no pending commands remain.
     * */
    private void stopServiceIfNeed() {
        // Only host, login, do and ID block stopping. A store left with just encrypt or conftype
        // does not.
        if (!commandsStore.isEmpty() && (hasHost() || hasLogin() || hasAbAction() || hasConference())) {
            return;
        }

        if (commandHandler.isNeedWaitUser()) {
            return;
        }

        // A temporary login is undone by reconnecting to previousServer instead of stopping; the
        // next call to this method then stops the service.
        if (isTempLoginOn()) {
            log("Put Previous server " + previousServer);
            commandsStore.put(COMMAND_HOST, previousServer);
            // The status is cleared before doConnectAction so that it takes the non-temporary
            // branch and keeps previousServer as the target.
            tempLoginStatus = TEMPLOGIN_OFF;
            doConnectAction();
            // Set after doConnectAction, which resets it to false, so the SDK transport shutdown
            // below is skipped on the following stop.
            hasConnectedToPreviousServer = true;
        }
        else {
            // In SDK builds the JNI transport is stopped and the connection state reset, unless
            // the service has just reconnected to the previous server.
            if (isSDK && !hasConnectedToPreviousServer) {
                log("IS_SDK");
                App.getManagers().getAppLogic().getCheckNetworkHelper().stopJniTransport();
                App.getManagers().getAppLogic().getConnectionChangesHandler().resetConnectionStates();
                App.getManagers().getAppLogic().getCheckNetworkHelper().setSdk(isSDK);
                App.getManagers().getAppLogic().getCheckNetworkHelper().refreshConnectionInfo(false);
            }
            notifyAndStopService(MSG_SERVICE_SHUT_DOWN);
        }
    }

    private void notifyAndStopService(int what) {
        log("CommandHandler " + commandHandler);
        commandHandler.obtainMessage(what);

        log("ShutDownService");
        // stopSelf ends the started service; once the system destroys it, onDestroy unregisters
        // from EventBus and resets the static flags.
        stopSelf();
    }

    private void notifyAndDontStop() {
        commandHandler.obtainMessage(MSG_SERVICE_DOES_NOT_SHUT_DOWN);
        log("Service is work");
    }

    private static void log(String msg) {
        if (PRINT_LOG) {
            Log.d(TAG, msg);
        }
    }

    public void onEventMainThread(EventServerConnectionStateChanged event) {
        log("connection event " + event.getConnectEvent());

        log("Is commandStore is empty " + commandsStore.isEmpty() + " " + commandsStore.keySet());
        log("AppState from ServiceConnection " +
                App.getManagers().getAppLogic().getJniManager().GetFSMState());
        log("Marker " + nowHandlingMsg);

        // A failed server leads to the next host in the list, if any remain.
        if (event.getConnectEvent().equals(ConnectionEvents.SERVER_UNAVAILABLE)) {
            doConnectAction();
        }
        if (event.getConnectEvent().equals(ConnectionEvents.SERVER_UNAVAILABLE)
                || event.getConnectEvent().equals(ConnectionEvents.LOGIN_FILED)) {
            commandHandler.obtainMessage(MSG_SERVICE_LOGIN_FILED);
        }
    }

    private void unexpectedAction() {
        // Clearing the whole store first makes the stop check below pass, unless a peer wait is
        // pending.
        commandsStore.clear();
        AlertGenerator.showToast(AppName.format(R.string.app_name_this_action_can_not_be_performed));
        stopServiceIfNeed();
    }

    /**
     * Handle app states from JNI events.
     * */
    public void onEventMainThread(final EventFSMStateChanged ev) {
        log("App state from CALLBACK " + ev.getNewState());
        processAppStates(ev.getNewState(), ev.getOldState());
    }

    /**
     * A logout may finish the flow, for example after the forced logout in processAppCurrentState.
     */
    public void onEventMainThread(final EventLogout ev) {
        stopServiceIfNeed();
    }

    /**
     * Same steps as processAppCurrentState, driven by later state changes.
     */
    private void processAppStates(final int state,final int oldState) {
        log("ProcessAppState " + "state = " + state);
        log("Marker " + nowHandlingMsg);
        switch (state) {
            case ServerConnectionStateHandler.FSM_CONNECTING:
                log("Start connect to server");
                if (hasHost()) {
                    doConnectAction();
                }
                break;

            case ServerConnectionStateHandler.FSM_CONNECTED:
                log("Is autologin " + MyProfile.isAutologinAvailable());
                // The step runs 300 ms later on the handler. It then tries to stop, which returns
                // early while entries remain.
                commandHandler.postDelayed(() -> {
                    if(hasHost()) {
                        doConnectAction();
                    } else {
                        doLoginAction();
                    }

                    stopServiceIfNeed();
                }, 300);
                break;

            case ServerConnectionStateHandler.FSM_LOGGED_IN:
                // A transition into FSM_LOGGED_IN from state 6 is ignored.
                if (oldState == 6) {
                    break;
                }

                // At most one step runs here. After a conference step the service stays until the
                // conference finish, call rejection, logout or wait-timeout paths call
                // stopServiceIfNeed.
                if (hasConference()) {
                    doConferenceAction();
                }
                else if (hasAbAction()) {
                    doAbAction();
                }
                else {
                    stopServiceIfNeed();
                }
                break;
        }
    }

    public void onEventMainThread(EventPeerStatusUpdated ev) {
        log("EventPeerStatusUpdated: peerID " + ev.getPeerId() +
                " Status " + App.getManagers().getAppLogic().getJniManager()
                .GetStatus(ev.getPeerId()));

        // Only the peer recorded for the pending wait counts. Coming ONLINE cancels the timeout
        // and places the call at once.
        if (commandHandler.isNeedWaitUser() && id.equals(ev.getPeerId())) {
            if (App.getManagers().getAppLogic().getJniManager()
                    .GetStatus(id) == PeerStatus.ONLINE.toInt()) {
                commandHandler.removeMessages(MSG_WAIT_USER_TIMEOUT);
                commandHandler.obtainAndSend(MSG_MAKE_CALL, id);
            }

        }
    }

    public void onEventMainThread(EventConferenceFinish ev) {
        log("EventConferenceFinish");
        // The COMPLETE result is posted before stopping, so listeners get it even if the service
        // stops here.
        notifyAboutConferenceResult(STATUS_COMPLETE);
        stopServiceIfNeed();
        nowHandlingMsg = "";

        if(isSDK) {
        }
    }

    public void onEventMainThread(EventCallRejected e) {
        stopServiceIfNeed();
    }

    public void onEventMainThread(EventServerNotChanged ev) {
        log("EventServerNotChanged");

        // Checked in order: pending credentials first, then an ID, which advances to the next
        // host, then a do action; otherwise the service tries to stop.
        if (hasLogin()) {
            doLoginAction();
            return;
        }

        if (hasConference()) {
            doConnectAction();
            return;
        }

        if (hasAbAction()) {
            doAbAction();
            return;
        }

        stopServiceIfNeed();
    }

    /**
     * Results go out on the default EventBus, where the wait-timeout and cancel paths in
     * CommandHandler also post theirs.
     */
    private void notifyAboutConferenceResult(final int result) {
        EventBus.getDefault().post(new EventConferenceResult(result));
    }
}
