/*
 * Both flags are set once from the debuggable bit, so the login-forms switch always equals
 * isDebug.
 */
package com.vc.app;

/**
 * Build switches the code reads.
 */
public class AppConfig {
	public final boolean isDebug;
	public final boolean isShowLoginFormsSwitchState;

	AppConfig(boolean isDebug) {
		this.isDebug = isDebug;
		this.isShowLoginFormsSwitchState = isDebug;
	}
}
