package com.vc.interfaces.observer;

/**
 * The chat pages finished loading.
 */
public interface OnChatPagesLoadFinishedListener {
	void onLoadFinished(boolean successfully);
}
