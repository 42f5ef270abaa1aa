package com.vc.gui.activities.contract;

/**
 * The call screen as the SDK's host drives it.
 */
public interface CallEventObserver {
	/**
	 * 0 accepts the call, 1 hangs up; returns whether the action was taken.
	 */
	boolean apply(int action);
}
