/*
 * A single server kind, ONLINE_SERVICE, with no code attached.
 */
package com.vc.data.enums;

public enum ServerType {
	ONLINE_SERVICE
}
