package com.vc.interfaces.observer;

/**
 * Told when a check of the camera's errors has finished.
 */
public interface OnCameraErrorsCheckFinished {
}
