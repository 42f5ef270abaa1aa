package com.vc.data.gui;

/**
 * How the user grid is laid out: its columns, whether it keeps to one row, and its margin.
 */
public class GridLayoutParams {
	private final int mNumColumns;
	private final boolean mMinimized;
	private final Margin mMargin;

	public GridLayoutParams(int numColumns, boolean minimized, Margin margin) {
		mNumColumns = numColumns;
		mMinimized = minimized;
		mMargin = margin;
	}

	public int getNumColumns() {
		return mNumColumns;
	}

	public boolean isMinimized() {
		return mMinimized;
	}

	public Margin getMargin() {
		return mMargin;
	}

	@Override
	public String toString() {
		return "columns " + mNumColumns + (mMinimized ? ", one row" : "");
	}
}
