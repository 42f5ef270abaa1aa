package com.vc.intent;

/**
 * The user closed the call screen, ending or refusing the call.
 */
public class EventCallRejected {
}
