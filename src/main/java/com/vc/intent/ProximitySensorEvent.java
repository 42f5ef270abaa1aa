package com.vc.intent;

/**
 * Proximity locking was turned on or off for the call.
 */
public class ProximitySensorEvent {
	private final boolean mEnabled;

	public ProximitySensorEvent(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}
}
