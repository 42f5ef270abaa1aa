/*
 * Reads a Bluetooth device's name and address once, in the constructor, and keeps them in final
 * fields.
 */
package com.vc.hwlib.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * The name and address of a Bluetooth device.
 */
public class BluetoothDeviceInfo {
	private final String mName;
	private final String mAddress;

	/**
	 * The device must not be null, since both values are read from it here.
	 */
	public BluetoothDeviceInfo(BluetoothDevice device) {
		mName = device.getName();
		mAddress = device.getAddress();
	}

	public String getName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}
}
