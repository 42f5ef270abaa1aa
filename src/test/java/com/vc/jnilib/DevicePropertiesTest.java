/*
 * Checks the device properties that the JNI manager hands to the engine. Each property goes out as
 * an AddDeviceProperty call with a name and a value, and the batch ends with
 * SendDevicePropertiesLogin or SendDevicePropertiesConf. The login flag decides whether the
 * hardware report is added, and conference sending skips empty values.
 */
package com.vc.jnilib;

import com.vc.app.App;
import com.vc.hwlib.DeviceInfo;
import com.vc.testing.EngineRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class DevicePropertiesTest {
	@Test
	public void loginPropertiesReachTheEngine() {
		// With false, the login set must not carry the hardware config entry, which the last
		// assertion checks by searching the text of all recorded calls.
		App.getManagers().getAppLogic().getJniManager().SendDeviceLoginProperties(false);
		assertTrue(EngineRecorder.called("AddDeviceProperty", "Manufacturer", "robolectric"));
		assertTrue(EngineRecorder.called("AddDeviceProperty", "OEM name", DeviceInfo.DEVICE_MODEL));
		assertTrue(EngineRecorder.called("AddDeviceProperty", "sys_conf", DeviceInfo.getUname()));
		assertTrue(EngineRecorder.called("AddDeviceProperty", "Audio Capture", "aec1 lowl:0 pro:0"));
		assertTrue(EngineRecorder.calls.toString().contains("Screen Resolution"));
		assertTrue(EngineRecorder.called("SendDevicePropertiesLogin"));
		assertFalse(EngineRecorder.calls.toString().contains("Hardware Config"));
	}

	@Test
	public void additionalDataAddsTheHardwareReport() {
		// With true, the system rating and a summary of video, audio and device type are added;
		// the summary is matched as a substring of the recorded calls, not by property name.
		App.getManagers().getAppLogic().getJniManager().SendDeviceLoginProperties(true);
		assertTrue(EngineRecorder.called("AddDeviceProperty", "System Rating", "rating: 10"));
		String calls = EngineRecorder.calls.toString();
		assertTrue(calls.contains("video: (max in: 320x240 out: 320x240) rating: 10, audio: opensl, device type: TABLET"));
	}

	@Test
	public void conferencePropertiesReachTheEngine() {
		// The first argument becomes the Last Conf value after the word Duration, the third
		// becomes user_rating, and the empty second one adds nothing.
		App.getManagers().getAppLogic().getJniManager().SendDeviceConfProperties("65", "", "4");
		assertTrue(EngineRecorder.called("AddDeviceProperty", "Last Conf", "Duration 65"));
		assertTrue(EngineRecorder.called("AddDeviceProperty", "user_rating", "4"));
		// empty values and the empty camera error list are left out
		assertFalse(EngineRecorder.calls.toString().contains("Camera auto rotation"));
		assertFalse(EngineRecorder.calls.toString().contains("CameraErrors"));
		assertTrue(EngineRecorder.called("SendDevicePropertiesConf"));
	}
}
