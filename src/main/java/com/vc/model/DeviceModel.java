/*
 * Identifies a device by manufacturer and model, with null taken as empty, and compares both
 * without case so that it can serve as a key in hash collections.
 */
package com.vc.model;

/**
 * A device by its manufacturer and model, compared without case.
 */
public class DeviceModel {
	private final String mManufacturer;
	private final String mModel;

	public DeviceModel(String manufacturer, String model) {
		mManufacturer = manufacturer == null ? "" : manufacturer;
		mModel = model == null ? "" : model;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DeviceModel)) {
			return false;
		}
		DeviceModel other = (DeviceModel) o;
		return mManufacturer.equalsIgnoreCase(other.mManufacturer) && mModel.equalsIgnoreCase(other.mModel);
	}

	@Override
	public int hashCode() {
		// Both parts are lowercased to match equals, so ("Foo","A1") and ("foo","a1") share a
		// hash.
		return (mManufacturer.toLowerCase() + "/" + mModel.toLowerCase()).hashCode();
	}
}
