package com.vc.hwlib.video;

import android.graphics.ImageFormat;

/**
 * The preview the camera runs: its image size and format, and whether the camera faces the user.
 */
public class CameraPreviewParameters {
	public static final CameraPreviewParameters INVALID = new CameraPreviewParameters(new VideoSize(0, 0), ImageFormat.UNKNOWN, false);

	public final VideoSize cameraImageSize;
	public final int cameraImageFormat;
	public final boolean facingFront;

	public CameraPreviewParameters(VideoSize cameraImageSize, int cameraImageFormat, boolean facingFront) {
		this.cameraImageSize = cameraImageSize;
		this.cameraImageFormat = cameraImageFormat;
		this.facingFront = facingFront;
	}

	public boolean isValid() {
		return cameraImageSize.width > 0 && cameraImageSize.height > 0 && cameraImageFormat != ImageFormat.UNKNOWN;
	}

	/**
	 * A buffer that holds one image of this size and format.
	 */
	public byte[] allocateCameraFrameBuffer() {
		return new byte[cameraImageSize.width * cameraImageSize.height * ImageFormat.getBitsPerPixel(cameraImageFormat) / 8];
	}
}
