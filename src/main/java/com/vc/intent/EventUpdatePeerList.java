package com.vc.intent;

/**
 * The conference's participant list changed.
 */
public class EventUpdatePeerList {
}
