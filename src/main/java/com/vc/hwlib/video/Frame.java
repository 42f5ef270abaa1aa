package com.vc.hwlib.video;

/**
 * A buffer the camera fills with one preview image.
 */
class Frame {
	byte[] cameraData;
}
