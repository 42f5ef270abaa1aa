/*
 * Builds and shows one yes/no dialog fragment under a fixed tag, and hands the answer back to the
 * host activity with the arguments it was shown with. Each show first dismisses whatever fragment
 * is under that tag, so a new question replaces the old one. The yes, no and cancel outcomes all
 * pass the same Bundle, so the host tells questions apart by the dialog type and peer id stored in
 * it.
 */
package com.vc.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.vc.interfaces.observer.OnDialogFragmentListener;
import com.vc.videochat.R;

/**
 * A yes/no question about a peer. Its arguments ("peer_id", "dialog_type" and, for roles, "role")
 * go back to the host activity, an OnDialogFragmentListener, with the answer. One is shown at a
 * time.
 */
public class AlertPeerDialogFragment extends DialogFragment {
	/**
	 * The one tag under which show adds the fragment and hideDialogFragment looks it up.
	 */
	private static final String TAG = AlertPeerDialogFragment.class.getSimpleName();
	private static final String ARG_TITLE = "title";
	private static final String ARG_TEXT = "text";
	private static final String ARG_PEER_ID = "peer_id";
	private static final String ARG_DIALOG_TYPE = "dialog_type";
	private static final String ARG_ROLE = "role";

	public static void showDialogFragment(FragmentActivity activity, String title, String peerId, int dialogType) {
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_PEER_ID, peerId);
		args.putInt(ARG_DIALOG_TYPE, dialogType);
		show(activity, args);
	}

	public static void showDialogFragment(FragmentActivity activity, String title, String text, String peerId,
			int role, int dialogType) {
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_TEXT, text);
		args.putString(ARG_PEER_ID, peerId);
		args.putInt(ARG_ROLE, role);
		args.putInt(ARG_DIALOG_TYPE, dialogType);
		show(activity, args);
	}

	public static void hideDialogFragment(FragmentActivity activity) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		if (fragment != null) {
			((DialogFragment) fragment).dismissAllowingStateLoss();
		}
	}

	private static void show(FragmentActivity activity, Bundle args) {
		hideDialogFragment(activity);
		AlertPeerDialogFragment fragment = new AlertPeerDialogFragment();
		fragment.setArguments(args);
		// Committing with state loss allowed lets this run after the activity has saved its state,
		// though the commit may then be lost if the activity is recreated.
		activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This is the Bundle built by showDialogFragment, so the listener gets the title, peer id,
		// type and, when given, the text and role.
		final Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString(ARG_TITLE))
				.setMessage(args.getString(ARG_TEXT))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getListener().onPositiveClick(args);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getListener().onNegativeClick(args);
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling, as with the back key, is reported apart from a no answer.
		getListener().onDialogFragmentCancel(getArguments());
	}

	private OnDialogFragmentListener getListener() {
		// The host activity must implement OnDialogFragmentListener, or this cast throws
		// ClassCastException.
		return (OnDialogFragmentListener) getActivity();
	}
}
