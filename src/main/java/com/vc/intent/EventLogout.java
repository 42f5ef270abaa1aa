package com.vc.intent;

/**
 * The user logged out.
 */
public class EventLogout {
}
