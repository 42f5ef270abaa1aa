package com.vc.jnilib.callbacks;

import com.vc.app.App;
import com.vc.data.contacts.MyProfile;
import com.vc.data.enums.ConnectionEvents;
import com.vc.intent.EventFSMStateChanged;
import com.vc.intent.EventLogout;
import com.vc.intent.EventPeerStatusUpdated;
import com.vc.intent.EventServerConnectionStateChanged;
import com.vc.interfaces.IConnectionChangesHandler;
import com.vc.jnilib.convention.IClassRegisterTag;
import com.vc.model.ServerConnectionStateHandler;
import com.vc.utils.txt.FormatHelper;

import de.greenrobot.event.EventBus;

/**
 * The engine's calls about the server connection and the user's login; each is posted as the
 * event the program waits on.
 */
public class LoginCallback implements IClassRegisterTag {

	/**
	 * Forgets the own id kept from the last login, so that a new login is read from the engine.
	 */
	public static void resetMyId() {
		MyProfile.resetMyId();
	}

	private static IConnectionChangesHandler getConnectionChangesHandler() {
		return App.getManagers().getAppLogic().getConnectionChangesHandler();
	}

	public void OnFSMStateChanged(int oldState, int newState) {
		if (newState == ServerConnectionStateHandler.FSM_LOGGED_IN) {
			getConnectionChangesHandler().toLoggedInState();
		}
		EventBus.getDefault().post(new EventFSMStateChanged(oldState, newState));
	}

	public void OnServerUnavailable() {
		EventBus.getDefault().post(new EventServerConnectionStateChanged(ConnectionEvents.SERVER_UNAVAILABLE));
	}

	public void OnLoginFailed() {
		getConnectionChangesHandler().toLoginNotCompletedState();
		EventBus.getDefault().post(new EventServerConnectionStateChanged(ConnectionEvents.LOGIN_FILED));
	}

	public void OnLogout() {
		getConnectionChangesHandler().toLoginNotCompletedState();
		EventBus.getDefault().post(new EventLogout());
	}

	public void OnPeerStatusUpdated(byte[] peerId) {
		EventBus.getDefault().post(new EventPeerStatusUpdated(FormatHelper.fromUTF8(peerId)));
	}

	@Override
	public String getTag() {
		return "com.vc.jnilib.callbacks.LoginCallback";
	}
}
