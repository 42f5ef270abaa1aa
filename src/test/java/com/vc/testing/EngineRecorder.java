package com.vc.testing;

import com.vc.jnilib.JniMethods;
import com.vc.stubs.engine.EngineShadow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The engine stand-in for tests (@Config(shadows = EngineRecorder.class)): it records the calls
 * tests check, and answers the engine state a test sets.
 */
@Implements(JniMethods.class)
public class EngineRecorder extends EngineShadow {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	public static int fsmState;
	public static int previewSizeIndex;

	@Resetter
	public static void reset() {
		EngineShadow.reset();
		calls.clear();
		fsmState = 0;
		previewSizeIndex = 0;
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
	protected boolean OnVideoRecordReady(byte[] data, int width, int height, int format, int rotation, int facing) {
		return record("OnVideoRecordReady", width, height, format, rotation, facing);
	}

	@Implementation
	protected boolean OnVideoRecordReady21_YUV_420_888(ByteBuffer y, int yPixelStride, int yRowStride, ByteBuffer u, int uPixelStride, int uRowStride, ByteBuffer v, int vPixelStride, int vRowStride, int width, int height, int format, int rotation, int camera) {
		return record("OnVideoRecordReady21_YUV_420_888", width, height, format, rotation, camera);
	}

	@Implementation
	protected void SetVideoCapturerCapabilites(boolean paused, boolean front, boolean flash, int count) {
		record("SetVideoCapturerCapabilites", paused, front, flash, count);
	}

	@Implementation
	protected void BeginCameraEnumerate(boolean screenCapturer) {
		record("BeginCameraEnumerate", screenCapturer);
	}

	@Implementation
	protected void PushCameraResolution(int format, int width, int height, int fps) {
		record("PushCameraResolution", format, width, height, fps);
	}

	@Implementation
	protected void EndCameraEnumerate() {
		record("EndCameraEnumerate");
	}

	@Implementation
	protected int GetCameraPreviewSizeIndex() {
		return previewSizeIndex;
	}
}
