/*
 * Shows a list menu whose content the host activity supplies for a dialog id. The host is asked
 * once before showing and again when the dialog is built. The id and the caller's Bundle are
 * stored as fragment arguments, so the dialog can be rebuilt from them. When the host returns null
 * at build time, the fragment shows no dialog.
 */
package com.vc.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * A menu whose title and items the host activity, a MenuDialogCallBack, gives for the dialog's id.
 */
public class MenuDialogFragment extends DialogFragment {
	private static final String TAG = MenuDialogFragment.class.getSimpleName();
	private static final String ARG_DIALOG_ID = "dialog_id";
	private static final String ARG_ARGS = "args";

	public interface MenuDialogCallBack {
		/**
		 * The menu for this dialog, or null for none.
		 */
		MenuDialogConfiguration onConfigureMenuDialog(int dialogId, Bundle args);
	}

	public static class MenuDialogConfiguration {
		private final String mTitle;
		private final String[] mItems;
		private final DialogInterface.OnClickListener mListener;

		public MenuDialogConfiguration(String title, String[] items, DialogInterface.OnClickListener listener) {
			mTitle = title;
			mItems = items;
			mListener = listener;
		}
	}

	/**
	 * Shows the menu only when the host gives one for this id.
	 */
	public static void showMenuDialog(FragmentActivity activity, int dialogId, Bundle args) {
		// The host is asked here only to decide whether to show anything. This configuration is
		// not kept, and onCreateDialog asks for it again.
		if (((MenuDialogCallBack) activity).onConfigureMenuDialog(dialogId, args) == null) {
			return;
		}
		Bundle fragmentArgs = new Bundle();
		fragmentArgs.putInt(ARG_DIALOG_ID, dialogId);
		fragmentArgs.putBundle(ARG_ARGS, args);
		MenuDialogFragment fragment = new MenuDialogFragment();
		fragment.setArguments(fragmentArgs);
		activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MenuDialogConfiguration configuration = ((MenuDialogCallBack) getActivity())
				.onConfigureMenuDialog(getArguments().getInt(ARG_DIALOG_ID), getArguments().getBundle(ARG_ARGS));
		if (configuration == null) {
			// Turning the dialog off keeps the fragment from showing an empty dialog when the host
			// no longer has a menu for this id.
			setShowsDialog(false);
			return super.onCreateDialog(savedInstanceState);
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(configuration.mTitle)
				.setItems(configuration.mItems, configuration.mListener)
				.create();
	}
}
