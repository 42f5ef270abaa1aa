/*
 * Four fixed side offsets. UserGridType picks the portrait or landscape set and passes it into
 * GridLayoutParams unchanged.
 */
package com.vc.data.gui;

/**
 * Space kept free around the user grid, in pixels.
 */
public class Margin {
	private final int mLeft;
	private final int mTop;
	private final int mRight;
	private final int mBottom;

	public Margin(int left, int top, int right, int bottom) {
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
	}

	public int getLeft() {
		return mLeft;
	}

	public int getTop() {
		return mTop;
	}

	public int getRight() {
		return mRight;
	}

	public int getBottom() {
		return mBottom;
	}
}
