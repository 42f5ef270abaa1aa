package com.vc.data.enums;

import com.vc.data.gui.GridLayoutParams;
import com.vc.data.gui.Margin;

/**
 * The user grid's layouts: full or minimized to one row, in portrait or landscape.
 */
public enum UserGridType {
	NONE(true, 0, false),
	PORTRAIT(true, 3, false),
	PORTRAIT_MINIMIZED(true, 3, true),
	LANDSCAPE(false, 5, false),
	LANDSCAPE_MINIMIZED(false, 5, true);

	private final boolean mPortrait;
	private final int mNumColumns;
	private final boolean mMinimized;

	UserGridType(boolean portrait, int numColumns, boolean minimized) {
		mPortrait = portrait;
		mNumColumns = numColumns;
		mMinimized = minimized;
	}

	/**
	 * The grid is minimized only where the screen allows it.
	 */
	public static UserGridType getType(boolean isPortrait, boolean minimizeAvailable, boolean minimize) {
		boolean minimized = minimizeAvailable && minimize;
		if (isPortrait) {
			return minimized ? PORTRAIT_MINIMIZED : PORTRAIT;
		}
		return minimized ? LANDSCAPE_MINIMIZED : LANDSCAPE;
	}

	public boolean isMinimized() {
		return mMinimized;
	}

	public GridLayoutParams getGridLayoutParams(Margin portrait, Margin landscape) {
		return new GridLayoutParams(mNumColumns, mMinimized, mPortrait ? portrait : landscape);
	}
}
