/*
 * Four camera preview states as plain constants, with no codes attached.
 */
package com.vc.data.enums;

public enum CameraPreviewState {
	DEFAULT,
	TOP_FRONT,
	TOP_BACK,
	FULL_SCREEN
}
