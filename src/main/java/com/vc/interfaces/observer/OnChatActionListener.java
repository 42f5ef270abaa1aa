package com.vc.interfaces.observer;

/**
 * Actions chosen on a chat message.
 */
public interface OnChatActionListener {
	void onMsgMenu(String msg);
}
