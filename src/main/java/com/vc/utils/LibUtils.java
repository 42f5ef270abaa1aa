/*
 * Singleton that reads the current conference's name and session id, and a peer's display name,
 * from the engine bridge on each call. While the engine is stopped, these come from the inert
 * bridge.
 */
package com.vc.utils;

import com.vc.app.App;
import com.vc.jnilib.convention.JniMethodConvention;

/**
 * The current conference's names as the engine holds them.
 */
public class LibUtils {
	private static class SingletonHolder {
		public static final LibUtils HOLDER_INSTANCE = new LibUtils();
	}

	public static LibUtils getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}

	private static JniMethodConvention getJniManager() {
		return App.getManagers().getAppLogic().getJniManager();
	}

	public String getConferenceName() {
		return getJniManager().GetConferenceName();
	}

	public String getConferenceSID() {
		return getJniManager().GetConferenceSID();
	}

	public String getDisplayName(String id) {
		return getJniManager().GetDisplayName(id);
	}
}
