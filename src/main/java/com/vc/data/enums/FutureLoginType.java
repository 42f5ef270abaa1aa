/*
 * A single constant, NONE; no other login type is defined.
 */
package com.vc.data.enums;

public enum FutureLoginType {
	NONE
}
