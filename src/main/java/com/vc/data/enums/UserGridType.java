package com.vc.data.enums;

public enum UserGridType {
	NONE
}
