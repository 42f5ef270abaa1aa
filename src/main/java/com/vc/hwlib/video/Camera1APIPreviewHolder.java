package com.vc.hwlib.video;

/**
 * Where the camera shows its preview; T is the surface it draws on.
 */
public interface Camera1APIPreviewHolder<T> {
	T getPreviewTexture();

	/**
	 * Whether the preview of this size can be shown now.
	 */
	boolean isUsable(VideoSize size);

	/**
	 * Fits the holder to the shape of the camera's current preview.
	 */
	void updateAspectRatio();
}
