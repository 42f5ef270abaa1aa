/*
 * A single performance mode; getDefault returns NORMAL, the only constant.
 */
package com.vc.data.enums;

public enum DevicePefomanceMode {
	NORMAL;

	public static DevicePefomanceMode getDefault() {
		return NORMAL;
	}
}
