package com.vc.intent;

/**
 * The engine deleted the conference: the call is over.
 */
public class EventHangUp {
}
