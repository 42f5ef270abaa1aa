package com.vc.data.contacts;

/**
 * A participant of the current conference as the engine lists it.
 */
public class PeerConference {
}
