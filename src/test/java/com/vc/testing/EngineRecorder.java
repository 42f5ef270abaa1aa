package com.vc.testing;

import com.vc.jnilib.JniMethods;
import com.vc.jnilib.data.VCodecDescriptor;
import com.vc.stubs.engine.EngineShadow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The engine stand-in for tests (@Config(shadows = EngineRecorder.class)): it records the calls
 * tests check, and answers the engine state a test sets.
 */
@Implements(JniMethods.class)
public class EngineRecorder extends EngineShadow {
	public static final List<String> calls = new ArrayList<>();
	public static int fsmState;

	@Resetter
	public static void reset() {
		EngineShadow.reset();
		calls.clear();
		fsmState = 0;
	}

	private static boolean record(Object... call) {
		calls.add(Arrays.deepToString(call));
		return true;
	}

	/**
	 * Whether the engine got this call with these arguments.
	 */
	public static boolean called(Object... call) {
		return calls.contains(Arrays.deepToString(call));
	}

	@Implementation
	protected int GetFSMState() {
		return fsmState;
	}

	@Implementation
	protected void PrepareJni(String filesDirPath, String externalDirPath, String uuid, String versionName, Object assets, int sdkVer, int args) {
		record("PrepareJni", filesDirPath, sdkVer);
	}

	@Implementation
	protected int OpenClient(int glesVersion, boolean allowShowDeviceInfo) {
		record("OpenClient", glesVersion, allowShowDeviceInfo);
		return 0;
	}

	@Implementation
	protected boolean AddDeviceProperty(String key, String value) {
		return record("AddDeviceProperty", key, value);
	}

	@Implementation
	protected boolean SendDevicePropertiesLogin() {
		return record("SendDevicePropertiesLogin");
	}

	@Implementation
	protected boolean SendDevicePropertiesConf() {
		return record("SendDevicePropertiesConf");
	}

	@Implementation
	protected void FileLog_ba(int prio, String tag, byte[] msg) {
		record("FileLog", tag, new String(msg));
	}

	@Implementation
	protected int SetMediaCodecs(VCodecDescriptor[] decoders, int video_lines_count, boolean ff_hdmedia) {
		record("SetMediaCodecs", decoders == null ? 0 : decoders.length, video_lines_count, ff_hdmedia);
		for (int i = 0; decoders != null && i < decoders.length; i++) {
			record("codec", decoders[i].name, decoders[i].tag, decoders[i].isEncoder);
		}
		return 0;
	}
}
