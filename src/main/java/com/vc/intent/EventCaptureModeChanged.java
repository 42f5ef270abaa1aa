package com.vc.intent;

/**
 * The camera's capture size changed.
 */
public class EventCaptureModeChanged {
}
