package com.vc.data.contacts;

/**
 * A contact as the engine lists it.
 */
public class PeerDescription {
}
