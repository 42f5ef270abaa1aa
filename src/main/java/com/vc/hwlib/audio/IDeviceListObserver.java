package com.vc.hwlib.audio;

/**
 * Hears of the audio device list and of the devices a call uses.
 */
public interface IDeviceListObserver {
	/**
	 * old_dev_id is -1 for a device added, and new_dev is null for a device removed.
	 */
	void deviceListChanged(int old_dev_id, AudioDeviceDescriptor new_dev);

	/**
	 * result false means a switch failed; dev is then the device still in use.
	 */
	void inputDeviceChanged(AudioDeviceDescriptor dev, boolean result);

	void outputDeviceChanged(AudioDeviceDescriptor dev, boolean result);
}
