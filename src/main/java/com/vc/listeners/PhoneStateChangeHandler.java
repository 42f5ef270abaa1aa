package com.vc.listeners;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Follows the phone's own calls while the call screen lives, so that the screen knows whether a
 * phone call is going on.
 */
public class PhoneStateChangeHandler extends PhoneStateListener {
	private static class SingletonHolder {
		public static final PhoneStateChangeHandler HOLDER_INSTANCE = new PhoneStateChangeHandler();
	}

	public static PhoneStateChangeHandler getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}

	private int mCallState = TelephonyManager.CALL_STATE_IDLE;

	public void start(Context context) {
		getTelephonyManager(context).listen(this, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Stops listening; the phone then counts as idle.
	 */
	public void stop(Context context) {
		getTelephonyManager(context).listen(this, PhoneStateListener.LISTEN_NONE);
		mCallState = TelephonyManager.CALL_STATE_IDLE;
	}

	@Override
	public void onCallStateChanged(int state, String phoneNumber) {
		mCallState = state;
	}

	public boolean isCallStateIdle() {
		return mCallState == TelephonyManager.CALL_STATE_IDLE;
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
