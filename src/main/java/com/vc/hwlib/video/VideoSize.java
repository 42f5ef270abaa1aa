package com.vc.hwlib.video;

/**
 * A camera image size in pixels.
 */
public class VideoSize {
	public final int width;
	public final int height;

	public VideoSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
