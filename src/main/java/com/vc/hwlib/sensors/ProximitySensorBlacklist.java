package com.vc.hwlib.sensors;

import com.vc.app.App;
import com.vc.data.enums.DevicePropertyType;
import com.vc.hwlib.DeviceInfo;
import com.vc.model.DeviceModel;

import java.util.ArrayList;

/**
 * Devices whose proximity sensor must not lock the call screen: those whose device preset says
 * to ignore it.
 */
public class ProximitySensorBlacklist {
	private static class SingletonHolder {
		public static final ProximitySensorBlacklist HOLDER_INSTANCE = new ProximitySensorBlacklist();
	}

	public static ProximitySensorBlacklist getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}

	/**
	 * Read from the preset on each call; only this device's preset is loaded, so the list holds
	 * this device or nothing.
	 */
	public ArrayList<DeviceModel> getBlackList() {
		ArrayList<DeviceModel> list = new ArrayList<>();
		if (App.getDevPreset().getBoolean(DevicePropertyType.IGNORE_PROXIMITY, false)) {
			list.add(new DeviceModel(DeviceInfo.getDeviceManufacturer(), DeviceInfo.getDeviceModel()));
		}
		return list;
	}
}
