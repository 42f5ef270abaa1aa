package com.vc;

import android.view.View;

import com.vc.gui.activities.contract.CallEventObserver;

/**
 * The SDK as its host app sees it: the host sets its call listener, its custom call button and
 * whether the call screen checks permissions, and answers or ends the call on the call screen
 * while one lives.
 */
public class VideoChatSDK {
	private static final int ACTION_ACCEPT = 0;
	private static final int ACTION_HANGUP = 1;

	/**
	 * What the host app hears of calls.
	 */
	public interface CallListener {
		void onInvite(String peerId);

		void onAccept(String peerId);

		void onReject(String peerId);

		void onRejectByTimeout(String peerId);
	}

	private static class SingletonHolder {
		public static final VideoChatSDK HOLDER_INSTANCE = new VideoChatSDK();
	}

	public static VideoChatSDK getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}

	private CallEventObserver mCallEventObserver;
	private CallListener mCallListener;
	private View mCustomButton;
	private boolean mIsNeedCheckPermission = true;

	public void setCallListener(CallListener listener) {
		mCallListener = listener;
	}

	public void setNeedCheckPermission(boolean isNeedCheckPermission) {
		mIsNeedCheckPermission = isNeedCheckPermission;
	}

	public boolean isNeedCheckPermission() {
		return mIsNeedCheckPermission;
	}

	/**
	 * The host's button, shown on the call screen during a conference; null shows none.
	 */
	public void setCustomButton(View button) {
		mCustomButton = button;
	}

	public View obtainCustomButton() {
		return mCustomButton;
	}

	public void provideCallEventObserver(CallEventObserver observer) {
		mCallEventObserver = observer;
	}

	public void unbindCallEventObserver() {
		mCallEventObserver = null;
	}

	/**
	 * Answers the incoming call on the call screen; false without one.
	 */
	public boolean acceptCall() {
		return mCallEventObserver != null && mCallEventObserver.apply(ACTION_ACCEPT);
	}

	/**
	 * Ends or refuses the call on the call screen; false without one.
	 */
	public boolean hangupCall() {
		return mCallEventObserver != null && mCallEventObserver.apply(ACTION_HANGUP);
	}

	public void onInvite(String peerId) {
		if (mCallListener != null) {
			mCallListener.onInvite(peerId);
		}
	}

	public void onAccept(String peerId) {
		if (mCallListener != null) {
			mCallListener.onAccept(peerId);
		}
	}

	public void reject(String peerId) {
		if (mCallListener != null) {
			mCallListener.onReject(peerId);
		}
	}

	public void rejectByTimeout(String peerId) {
		if (mCallListener != null) {
			mCallListener.onRejectByTimeout(peerId);
		}
	}
}
