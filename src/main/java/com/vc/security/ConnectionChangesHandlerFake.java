/*
 * Implements the connection handler interface with fixed answers for a client that never connects
 * or logs in: the connection checks return false, the state transitions and setters do nothing,
 * and the getters return constant enum values. The holder class creates one shared instance on the
 * first getInstance call.
 */
package com.vc.security;

import com.vc.data.enums.AppLoginState;
import com.vc.data.enums.FutureLoginType;
import com.vc.data.enums.ServerState;
import com.vc.data.enums.ServerType;
import com.vc.interfaces.IConnectionChangesHandler;
import com.vc.model.ExternalInitiatedLoginStateHolder;

public class ConnectionChangesHandlerFake implements IConnectionChangesHandler {
	
	public static ConnectionChangesHandlerFake getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}
	
	private static class SingletonHolder {
		public static final ConnectionChangesHandlerFake HOLDER_INSTANCE = new ConnectionChangesHandlerFake();
	}

	@Override
	public boolean isConnected() {return false;}

	/**
	 * Keep-alive reports true even though isConnected reports false.
	 */
	@Override
	public boolean isKeepAlive() {return true;}

	@Override
	public boolean isLoggedInOnlineMode() {return false;}

	@Override
	public boolean isConnectedInOnlineMode() {return false;}

	/**
	 * Server state stays CONNECTING and login state stays NOT_COMPLETED, since no method here
	 * changes them.
	 */
	@Override
	public ServerState getServerState() {return ServerState.CONNECTING;}

	@Override
	public AppLoginState getLoginState() {return AppLoginState.NOT_COMPLETED;}

	/**
	 * Returns a new holder on each call.
	 */
	@Override
	public ExternalInitiatedLoginStateHolder getExternalInitiatedLoginState() {return new ExternalInitiatedLoginStateHolder();}

	@Override
	public void updateServerConnection() {}

	@Override
	public void toLoginNotCompletedState() {}

	@Override
	public void toLoggedInState() {}

	@Override
	public void toLoginInProcessState() {}

	@Override
	public ServerType getServerType() {return ServerType.ONLINE_SERVICE;}

	@Override
	public void resetConnectionStates() {}

	@Override
	public boolean isOldClient() {return false;}

	@Override
	public void setFutureLoginType(FutureLoginType futureLoginType) {}

	@Override
	public boolean isServerChange() {return false;}

	@Override
	public void setServerChange(boolean serverChange) {}

	@Override
	public void configureManager() {}

	@Override
	public void startManager() {}

	@Override
	public void stopManager() {}

}
