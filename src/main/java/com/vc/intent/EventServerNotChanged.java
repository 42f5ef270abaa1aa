package com.vc.intent;

/**
 * The server asked for is the one the engine is already connected to.
 */
public class EventServerNotChanged {
}
