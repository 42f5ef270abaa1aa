package com.vc.intent;

/**
 * The camera was turned on or off for the call.
 */
public class EventCameraStateChanged {
}
