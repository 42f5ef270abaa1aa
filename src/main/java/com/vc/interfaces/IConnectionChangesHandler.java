/*
 * Declares the server connection and login state as an IManager. Queries report whether the app is
 * connected, kept alive and online, along with the server state, the server type and the login
 * state. The to...State methods move the login state, and resetConnectionStates resets the states.
 * LoginCallback calls toLoggedInState when the FSM reaches FSM_LOGGED_IN, and
 * toLoginNotCompletedState on a failed login or a logout.
 */
package com.vc.interfaces;

import com.vc.data.enums.AppLoginState;
import com.vc.data.enums.FutureLoginType;
import com.vc.data.enums.ServerState;
import com.vc.data.enums.ServerType;
import com.vc.model.ExternalInitiatedLoginStateHolder;

/**
 * The server connection and login state.
 */
public interface IConnectionChangesHandler extends IManager {

	boolean isConnected();

	boolean isKeepAlive();

	boolean isLoggedInOnlineMode();

	boolean isConnectedInOnlineMode();

	ServerState getServerState();

	AppLoginState getLoginState();

	ExternalInitiatedLoginStateHolder getExternalInitiatedLoginState();

	void updateServerConnection();

	void toLoginNotCompletedState();

	void toLoggedInState();

	void toLoginInProcessState();

	ServerType getServerType();

	void resetConnectionStates();

	boolean isOldClient();

	void setFutureLoginType(FutureLoginType futureLoginType);

	boolean isServerChange();

	void setServerChange(boolean serverChange);
}
