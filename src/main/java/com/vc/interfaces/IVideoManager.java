package com.vc.interfaces;

/**
 * The call's video capture.
 */
public interface IVideoManager extends IManager {
	ICameraManager getCameraManager();
}
