/*
 * Answers the app's connection and login questions by asking the engine for its FSM state on every
 * call, so none of those answers is cached here. The fields keep only the login progress, the
 * pending login type, the external-login holder and the server-change flag. Those fields change
 * only through the setters and resetConnectionStates. The instance is a lazily built singleton,
 * and ManagersStorage hands it out while the engine runs. updateServerConnection turns the saved
 * server setting into a connect call, and the interface's lifecycle methods do nothing.
 */
package com.vc.model;

import android.text.TextUtils;

import com.vc.app.App;
import com.vc.data.enums.AppLoginState;
import com.vc.data.enums.FutureLoginType;
import com.vc.data.enums.ServerState;
import com.vc.data.enums.ServerType;
import com.vc.data.preference.PreferencesManager;
import com.vc.intent.EventServerNotChanged;
import com.vc.interfaces.IConnectionChangesHandler;
import com.vc.jnilib.convention.JniMethodConvention;
import com.vc.utils.txt.FormatHelper;

import de.greenrobot.event.EventBus;

/**
 * Server and login state read from the engine's FSM state: 0 idle, 1 connecting, 2 connected,
 * 3 logged in, above 3 in a call.
 */
public class ServerConnectionStateHandler implements IConnectionChangesHandler {
	private static final String TAG = ServerConnectionStateHandler.class.getSimpleName();

	/**
	 * These are compared with >=, so every state above logged in (a call) also counts as connected
	 * and as logged in.
	 */
	public static final int FSM_CONNECTING = 1;
	public static final int FSM_CONNECTED = 2;
	public static final int FSM_LOGGED_IN = 3;

	/**
	 * Only IN_PROCESS is ever read back from this field. A stored LOGGED_IN still gives way to the
	 * engine's own state in getLoginState.
	 */
	private AppLoginState mLoginState = AppLoginState.NOT_COMPLETED;
	private FutureLoginType mFutureLoginType = FutureLoginType.NONE;
	private ExternalInitiatedLoginStateHolder mExternalLoginState = new ExternalInitiatedLoginStateHolder();
	private boolean mServerChange = false;

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and class initialisation
	 * makes sure it is built once.
	 */
	private static class SingletonHolder {
		public static final ServerConnectionStateHandler HOLDER_INSTANCE = new ServerConnectionStateHandler();
	}

	public static ServerConnectionStateHandler getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}

	private static JniMethodConvention getJniManager() {
		return App.getManagers().getAppLogic().getJniManager();
	}

	/**
	 * This is read afresh each time. While the engine is stopped, the answer comes from the inert
	 * bridge that ManagersStorage returns.
	 */
	private static int getFsmState() {
		return getJniManager().GetFSMState();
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
	public boolean isConnected() {
		return getFsmState() >= FSM_CONNECTED;
	}

	@Override
	public boolean isKeepAlive() {
		return isConnected();
	}

	@Override
	public boolean isLoggedInOnlineMode() {
		return getFsmState() >= FSM_LOGGED_IN;
	}

	@Override
	public boolean isConnectedInOnlineMode() {
		return isConnected();
	}

	@Override
	public ServerState getServerState() {
		// For example, state 2 or 5 gives CONNECTED, 1 gives CONNECTING, and 0 or any negative
		// value gives DISCONNECTED.
		int fsm = getFsmState();
		if (fsm >= FSM_CONNECTED) {
			return ServerState.CONNECTED;
		}
		return fsm == FSM_CONNECTING ? ServerState.CONNECTING : ServerState.DISCONNECTED;
	}

	/**
	 * Logged in while the engine is; otherwise the login in process, if one was started.
	 */
	@Override
	public AppLoginState getLoginState() {
		if (isLoggedInOnlineMode()) {
			return AppLoginState.LOGGED_IN;
		}
		// A stored LOGGED_IN while the engine is no longer logged in falls through to
		// NOT_COMPLETED, so a lost login is not reported as still held.
		return mLoginState == AppLoginState.IN_PROCESS ? AppLoginState.IN_PROCESS : AppLoginState.NOT_COMPLETED;
	}

	@Override
	public ExternalInitiatedLoginStateHolder getExternalInitiatedLoginState() {
		return mExternalLoginState;
	}

	/**
	 * Connects the engine to the server kept in the settings, "host" or "host:port"; with none,
	 * to the service's own server. A server the engine is already connected to brings no FSM
	 * change, so it is told as EventServerNotChanged.
	 */
	@Override
	public void updateServerConnection() {
		String server = new PreferencesManager(App.getAppContext()).getServerIp();
		JniMethodConvention jni = getJniManager();
		if (TextUtils.isEmpty(server)) {
			jni.ConnectService();
			return;
		}
		String host = server;
		// The default port stays when the setting has no colon or when the text after it does not
		// parse.
		int port = jni.GetServerDefaultPort();
		// "host:5000" splits into "host" and 5000, while "host:abc" keeps the default port. A
		// colon at index 0 fails colon > 0, so the whole string stays the host.
		int colon = server.lastIndexOf(':');
		if (colon > 0) {
			host = server.substring(0, colon);
			port = FormatHelper.parseIntSafe(server.substring(colon + 1), port);
		}
		// Only the host is compared, so while connected the same host with another port is also
		// reported as not changed.
		if (isConnected() && host.equals(jni.GetServerAddress())) {
			EventBus.getDefault().post(new EventServerNotChanged());
			return;
		}
		jni.ConnectServer(host, port);
	}

	@Override
	public void toLoginNotCompletedState() {
		mLoginState = AppLoginState.NOT_COMPLETED;
	}

	@Override
	public void toLoggedInState() {
		mLoginState = AppLoginState.LOGGED_IN;
	}

	@Override
	public void toLoginInProcessState() {
		mLoginState = AppLoginState.IN_PROCESS;
	}

	@Override
	public ServerType getServerType() {
		return ServerType.ONLINE_SERVICE;
	}

	@Override
	public void resetConnectionStates() {
		mLoginState = AppLoginState.NOT_COMPLETED;
		mFutureLoginType = FutureLoginType.NONE;
		// A new holder replaces the old one rather than clearing it, so anyone still holding the
		// old one keeps its state.
		mExternalLoginState = new ExternalInitiatedLoginStateHolder();
		mServerChange = false;
	}

	@Override
	public boolean isOldClient() {
		return false;
	}

	@Override
	public void setFutureLoginType(FutureLoginType futureLoginType) {
		mFutureLoginType = futureLoginType;
	}

	@Override
	public boolean isServerChange() {
		return mServerChange;
	}

	@Override
	public void setServerChange(boolean serverChange) {
		mServerChange = serverChange;
	}
}
