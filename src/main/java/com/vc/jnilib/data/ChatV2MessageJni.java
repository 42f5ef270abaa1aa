package com.vc.jnilib.data;

/**
 * A chat message handed to the engine to send.
 */
public class ChatV2MessageJni {
}
