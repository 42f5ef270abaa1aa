package com.vc.hwlib.video;

import com.vc.app.App;
import com.vc.data.enums.DevicePropertyType;

/**
 * The devices whose camera is an external one: the device presets mark them (EXTERNAL_CAMERA).
 */
public class DeviceList {
	private static class SingletonHolder {
		static final DeviceList INSTANCE = new DeviceList();
	}

	public static DeviceList getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public boolean isInTheExternalCameraDevicesList() {
		return App.getDevPreset().getBoolean(DevicePropertyType.EXTERNAL_CAMERA);
	}
}
