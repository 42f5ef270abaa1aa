package com.vc.intent;

/**
 * The user touched the engine's conference view.
 */
public class EventSDLTouch {
}
