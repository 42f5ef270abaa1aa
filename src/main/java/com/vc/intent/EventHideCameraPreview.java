package com.vc.intent;

/**
 * The self view is to be hidden.
 */
public class EventHideCameraPreview {
}
