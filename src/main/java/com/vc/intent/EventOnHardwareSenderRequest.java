package com.vc.intent;

/**
 * The engine asked for the capture hardware in TV mode.
 */
public class EventOnHardwareSenderRequest {
}
