package com.vc.intent;

/**
 * The call's audio output moved to another stream (AudioManager stream types).
 */
public class EventAudioOutChanged {
	public final int oldStream;
	public final int newStream;

	public EventAudioOutChanged(int oldStream, int newStream) {
		this.oldStream = oldStream;
		this.newStream = newStream;
	}
}
