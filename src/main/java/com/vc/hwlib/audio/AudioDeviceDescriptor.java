package com.vc.hwlib.audio;

import com.vc.data.enums.AudioInDeviceType;
import com.vc.data.enums.AudioOutDevice;
import com.vc.hwlib.bluetooth.BluetoothDeviceInfo;

/**
 * An audio device. In the device list each entry serves one direction; a device with both (a
 * headset) is listed as an output and an input entry, each the other's complementary. A
 * descriptor made with both types describes such a device before it is listed.
 */
public class AudioDeviceDescriptor {
	public String description;

	private int mId = -1;
	private final AudioInDeviceType mTypeIn;
	private final AudioOutDevice mTypeOut;
	private final AudioDeviceParams mInParams;
	private final AudioDeviceParams mOutParams;
	private AudioDeviceDescriptor mComplementary = null;
	private BluetoothDeviceInfo mBluetoothInfo = null;
	private boolean mReady = true;

	public AudioDeviceDescriptor(AudioInDeviceType typeIn, AudioOutDevice typeOut) {
		mTypeIn = typeIn;
		mTypeOut = typeOut;
		// Built-in speakers and microphone hear each other; headsets and headphones do not.
		mInParams = new AudioDeviceParams(typeIn == AudioInDeviceType.MICROPHONE, !isInput());
		mOutParams = new AudioDeviceParams(typeOut == AudioOutDevice.SPEAKERPHONE
				|| typeOut == AudioOutDevice.QUIET_SPEAKER, !isOutput());
		description = (isOutput() ? typeOut.name() : typeIn.name());
	}

	public AudioDeviceDescriptor(AudioOutDevice typeOut) {
		this(AudioInDeviceType.NONEXISTENT, typeOut);
	}

	AudioDeviceDescriptor(AudioInDeviceType typeIn) {
		this(typeIn, AudioOutDevice.NONEXISTENT);
	}

	public int getId() {
		return mId;
	}

	void setId(int id) {
		mId = id;
	}

	public AudioInDeviceType getTypeIn() {
		return mTypeIn;
	}

	public AudioOutDevice getTypeOut() {
		return mTypeOut;
	}

	public boolean isInput() {
		return mTypeIn != AudioInDeviceType.NONEXISTENT;
	}

	public boolean isOutput() {
		return mTypeOut != AudioOutDevice.NONEXISTENT;
	}

	public AudioDeviceParams getInParams() {
		return mInParams;
	}

	public AudioDeviceParams getOutParams() {
		return mOutParams;
	}

	public boolean hasComplementary() {
		return mComplementary != null;
	}

	public AudioDeviceDescriptor getComplementary() {
		return mComplementary;
	}

	void setComplementary(AudioDeviceDescriptor dev) {
		mComplementary = dev;
	}

	public boolean isReady() {
		return mReady;
	}

	public void setReady(boolean ready) {
		mReady = ready;
	}

	BluetoothDeviceInfo getBluetoothInfo() {
		return mBluetoothInfo;
	}

	public void setBluetoothInfo(BluetoothDeviceInfo info) {
		mBluetoothInfo = info;
	}

	/**
	 * Stays the same for the device across runs, so it can be saved as the preferred device.
	 */
	public String getUuid() {
		return (isOutput() ? "out:" + mTypeOut : "in:" + mTypeIn)
				+ (mBluetoothInfo != null ? ":" + mBluetoothInfo.getAddress() : "");
	}

	/**
	 * Both directions become unusable.
	 */
	public void invalidate() {
		mInParams.invalidate(true);
		mOutParams.invalidate(true);
	}

	public void resetFailedState() {
		mInParams.resetFailed();
		mOutParams.resetFailed();
	}

	void resetCheckState() {
		if (isInput())
			mInParams.reset();
		if (isOutput())
			mOutParams.reset();
	}

	/**
	 * Takes another Bluetooth device's name and address, for this entry and its complementary.
	 * Returns whether anything changed.
	 */
	public boolean updateFrom(AudioDeviceDescriptor dev) {
		if (dev.mBluetoothInfo == null || dev.getUuid().equals(getUuid()))
			return false;
		description = dev.description;
		mBluetoothInfo = dev.mBluetoothInfo;
		if (mComplementary != null) {
			mComplementary.description = dev.description;
			mComplementary.mBluetoothInfo = dev.mBluetoothInfo;
		}
		return true;
	}

	@Override
	public String toString() {
		return "#" + mId + " " + description + " (" + mTypeIn + "/" + mTypeOut + ")";
	}
}
