package com.vc.stubs.engine;

import com.vc.data.enums.CallRejectCause;
import com.vc.jnilib.JniMethods;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native client library (the engine: protocol, media, renderer), which can't be
 * had here. Robolectric instruments com.vc.jnilib, so System.loadLibrary does nothing and every
 * native method of JniMethods returns 0, false or null; this shadow answers only the few natives
 * whose default would stop the program's good path. It keeps the callback objects the engine is
 * handed, by tag, so that a run can deliver an engine event to them as the engine would.
 */
@Implements(JniMethods.class)
public class EngineShadow {
	private static final Map<String, Object> sCallbacks = new ConcurrentHashMap<>();

	/**
	 * Each start of the program prepares a new engine, which holds no callbacks yet.
	 */
	@Implementation
	protected void PrepareJni(String filesDirPath, String externalDirPath, String uuid, String versionName, Object assets, int sdkVer, int flags) {
		sCallbacks.clear();
	}

	/**
	 * The callback object the program registered under this tag, or null.
	 */
	public static Object getCallback(String tag) {
		return sCallbacks.get(tag);
	}

	@Implementation
	protected void JniRegisterClass(Object callback, String tag) {
		sCallbacks.put(tag, callback);
	}

	@Implementation
	protected void JniUnregisterClass(String tag) {
		sCallbacks.remove(tag);
	}

	@Implementation
	protected byte[] GetDisplayName_ba(byte[] callId) {
		return callId;
	}

	@Implementation
	protected byte[] GetPeerId_ba(byte[] id) {
		return id;
	}

	@Implementation
	protected byte[] GetShortPeerId_ba(byte[] peerId) {
		return peerId;
	}

	@Implementation
	protected int JoinConference(String name) {
		return CallRejectCause.JOIN_OK.toInt();
	}

	@Implementation
	protected boolean InitAudioEngine(boolean isPlayer, int type, int play_id, int play_stream, int play_buffer_size, int play_sample_rate, int rec_sample_rate, int flags) {
		return true;
	}

	@Implementation
	protected String GetLibraryBuild() {
		return "engine stand-in";
	}

	/**
	 * The engine's hardware description: general, video, system rating, separated by "|".
	 */
	@Implementation
	protected byte[] GetHardwareCapabilities_ba() {
		return ("cores: " + Runtime.getRuntime().availableProcessors()
				+ "|max in: 320x240 out: 320x240|rating: 10").getBytes(StandardCharsets.UTF_8);
	}
}
