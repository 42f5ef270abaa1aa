/*
 * Two app states; App sets STARTED in onCreate and shares it through getAppState.
 */
package com.vc.data.enums;

public enum AppState {
	STARTED,
	CRASH_REPORT
}
