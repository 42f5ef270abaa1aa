/*
 * Lists the contacts who can still be invited into the conference, and sends an invite for the
 * tapped one through the JNI manager. The host calls update to refresh the list.
 */
package com.vc.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vc.app.App;
import com.vc.gui.logic.adapters.AddToConferenceContactsAdapter;
import com.vc.videochat.R;

/**
 * The contacts that are not in the conference; a tap invites one.
 */
public class AddUsersToConferenceSmallFragment extends Fragment {
	private AddToConferenceContactsAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView view = (ListView) inflater.inflate(R.layout.tc_fragment_add_users, container, false);
		mAdapter = new AddToConferenceContactsAdapter(getActivity());
		view.setAdapter(mAdapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes the adapter's peer list, which has the same order as its
				// display names.
				App.getManagers().getAppLogic().getJniManager().InvitePeer(mAdapter.getPeer(position).getId());
			}
		});
		return view;
	}

	public void update() {
		// The adapter does not exist until onCreateView has run, so a call before that is ignored.
		if (mAdapter != null) {
			mAdapter.update();
		}
	}
}
