package com.vc.interfaces;

/**
 * What a screen's fragments ask of their activity.
 */
public interface OnFragmentIteractionListener {
	void showDrawerToggle(boolean isShow);
}
