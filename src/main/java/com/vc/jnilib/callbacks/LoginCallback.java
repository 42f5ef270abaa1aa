package com.vc.jnilib.callbacks;

import com.vc.data.contacts.MyProfile;

/**
 * The user's login with the engine.
 */
public class LoginCallback {
	/**
	 * Forgets the own id kept from the last login, so that a new login is read from the engine.
	 */
	public static void resetMyId() {
		MyProfile.resetMyId();
	}
}
