package com.vc.listeners;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the camera errors seen since they were last sent to the engine.
 */
public class CameraErrorsSender {
	private static final AtomicReference<String> sLastErrors = new AtomicReference<>("");

	/**
	 * The errors kept so far; they are forgotten once pulled.
	 */
	public static String pullLastErrors() {
		return sLastErrors.getAndSet("");
	}
}
