package com.vc.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A call screen part that is just its layout; its buttons call the activity's onClick handlers.
 */
public class CallLayoutFragment extends Fragment {
	private static final String ARG_LAYOUT = "layout";

	public static CallLayoutFragment newInstance(int layoutResId) {
		Bundle args = new Bundle();
		args.putInt(ARG_LAYOUT, layoutResId);
		CallLayoutFragment fragment = new CallLayoutFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getArguments().getInt(ARG_LAYOUT), container, false);
	}
}
