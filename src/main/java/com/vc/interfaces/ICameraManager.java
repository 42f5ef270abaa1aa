package com.vc.interfaces;

/**
 * A camera API's capture manager.
 */
public interface ICameraManager {
	String getStringCamerasInfo();
}
