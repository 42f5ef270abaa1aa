package com.vc.intent;

/**
 * The peer marked a point on this device's picture, in thousandths of the screen's width and
 * height.
 */
public class EventCentrateImage {
	private final int mX;
	private final int mY;

	public EventCentrateImage(int x, int y) {
		mX = x;
		mY = y;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}
}
