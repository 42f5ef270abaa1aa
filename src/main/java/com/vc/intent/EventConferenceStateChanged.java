package com.vc.intent;

/**
 * The conference manager's call state changed.
 */
public class EventConferenceStateChanged {
}
