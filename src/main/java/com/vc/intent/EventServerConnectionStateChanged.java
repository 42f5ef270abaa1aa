package com.vc.intent;

import com.vc.data.enums.ConnectionEvents;

/**
 * The engine reports a change of the server connection or the login.
 */
public class EventServerConnectionStateChanged {
	private final ConnectionEvents mConnectEvent;

	public EventServerConnectionStateChanged(ConnectionEvents connectEvent) {
		mConnectEvent = connectEvent;
	}

	public ConnectionEvents getConnectEvent() {
		return mConnectEvent;
	}
}
