/*
 * Checks the device preset that the app parses at start for the test device, following its parent
 * links, and the rules the preset's setters and getters enforce on a fresh instance.
 */
package com.vc.hwlib;

import com.vc.app.App;
import com.vc.data.enums.DevicePropertyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DevicePresetTest {
	/**
	 * Codec ids as passed to getVCodecState; their values are only compared, never interpreted
	 * here.
	 */
	private static final int VP8 = 809006704;
	private static final int H264 = 875980918;

	@Test
	public void startParsesThePresetOfThisDevice() {
		DevicePreset preset = App.getDevPreset();
		// the device entry, its echo settings through a parent link to its own child
		assertTrue(preset.getBoolean(DevicePropertyType.FORCE_AEC));
		assertEquals(120, preset.getInteger(DevicePropertyType.ECHO_OFFSET));
		assertEquals(3, preset.getInteger(DevicePropertyType.HWENCSTEPS));
		// the "*" default through "parents"
		assertEquals(3, preset.getVCodecState(H264, true));
		// "*" reached again after the manufacturer's no-vp8 keeps all its settings
		assertEquals(3, preset.getVCodecState(VP8, true));
		assertEquals(3, preset.getVCodecState(VP8, false));
		assertFalse(preset.isVariableDefined(DevicePropertyType.CAMERA_API_OVERRIDE));
	}

	@Test
	public void settersKeepTheirRules() {
		// A fresh preset does not parse the device entry, so it starts without the parsed values.
		DevicePreset preset = new DevicePreset();
		preset.setInteger(DevicePropertyType.ECHO_OFFSET, 100);
		try {
			// 1501 is out of range, so the setter throws and leaves the earlier value of 100 in
			// place.
			preset.setInteger(DevicePropertyType.ECHO_OFFSET, 1501);
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals(100, preset.getInteger(DevicePropertyType.ECHO_OFFSET));

		preset.setBoolean(DevicePropertyType.FORCE_AEC, "on");
		assertTrue(preset.getBoolean(DevicePropertyType.FORCE_AEC));
		// "default" removes the value instead of setting it to false.
		preset.setBoolean(DevicePropertyType.FORCE_AEC, "default");
		assertFalse(preset.isVariableDefined(DevicePropertyType.FORCE_AEC));

		try {
			// Reading an integer property as a boolean throws.
			preset.getBoolean(DevicePropertyType.HWENCSTEPS);
			fail();
		} catch (IllegalStateException expected) {
		}
		// Without the parsed preset, this VP8 state is 2, not the 3 that the device preset gives.
		assertEquals(2, preset.getVCodecState(VP8, true));
	}
}
