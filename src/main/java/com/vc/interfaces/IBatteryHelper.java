package com.vc.interfaces;

import android.os.Bundle;

import com.vc.hwlib.BatteryHelper.BatteryState;

/**
 * The battery state from the battery broadcast.
 */
public interface IBatteryHelper extends IManager {

	String toString();

	void update(final Bundle extras);

	BatteryState getState();
}
