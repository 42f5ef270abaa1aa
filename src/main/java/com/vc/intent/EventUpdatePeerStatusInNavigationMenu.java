package com.vc.intent;

/**
 * The user's own status changed.
 */
public class EventUpdatePeerStatusInNavigationMenu {
}
