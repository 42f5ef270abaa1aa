/*
 * Keeps the engine's callback objects for their whole registration. initCallbackManagers stores
 * the engine handle, clears the kept own id, then creates and registers one ConferenceCallback and
 * one LoginCallback. freeCallbackManagers unregisters the same objects through the stored handle
 * and empties the list.
 */
package com.vc.jnilib.callbacks;

import com.vc.app.App;
import com.vc.jnilib.convention.IClassRegisterTag;
import com.vc.jnilib.convention.JniMethodConvention;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the engine's callback objects and registers them with the engine.
 */
public class JniCallbackHolder {
	private final List<IClassRegisterTag> mCallbacks = new ArrayList<>();
	private JniMethodConvention mJni;

	/**
	 * Each call appends two new callbacks. A second call without freeCallbackManagers in between
	 * leaves both pairs listed and registered.
	 */
	public void initCallbackManagers(JniMethodConvention jni) {
		mJni = jni;
		LoginCallback.resetMyId();
		mCallbacks.add(new ConferenceCallback(App.getAppContext()));
		mCallbacks.add(new LoginCallback());
		for (IClassRegisterTag callback : mCallbacks) {
			jni.RegisterClazz(callback);
		}
	}

	public void freeCallbackManagers() {
		for (IClassRegisterTag callback : mCallbacks) {
			mJni.UnregisterClazz(callback);
		}
		mCallbacks.clear();
	}
}
