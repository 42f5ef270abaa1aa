package com.vc.interfaces.observer;

import android.os.Bundle;

/**
 * The host of a dialog fragment gets its answer with the dialog's arguments.
 */
public interface OnDialogFragmentListener {
	void onPositiveClick(Bundle args);

	void onNegativeClick(Bundle args);

	void onDialogFragmentCancel(Bundle args);
}
