/*
 * Shows the conference's participants as a grid of display names and lets the user act on each
 * one. updateUsers fills mPeers and the adapter together, so a grid position indexes both.
 * updateUIMode sizes and places the grid from the conference manager's grid params, and returns
 * false when it cannot apply them. A tap on a participant opens a list of actions, and the chosen
 * action goes to the host activity, which must implement both OnConferenceUiEventListener and
 * GridUserSelectCallback.
 */
package com.vc.gui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.vc.app.App;
import com.vc.data.contacts.MyProfile;
import com.vc.data.contacts.PeerConference;
import com.vc.data.gui.GridLayoutParams;
import com.vc.data.gui.Margin;
import com.vc.interfaces.observer.OnConferenceUiEventListener;
import com.vc.interfaces.observer.OnConferenceUiEventListener.ConferencePeerAction;
import com.vc.videochat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The conference's participants in a grid laid out by the conference manager's grid params. A tap
 * on a participant offers the actions, which go to the host activity, an
 * OnConferenceUiEventListener; its add button goes to the host's GridUserSelectCallback.
 */
public class GridUserSelectFragment extends Fragment {
	public interface GridUserSelectCallback {
		void onAddUserClick(View view);
	}

	/**
	 * Holds the participants in the order their names were added to the adapter, so a tapped
	 * position finds its peer here.
	 */
	private final List<PeerConference> mPeers = new ArrayList<>();
	private ArrayAdapter<String> mAdapter;
	private GridView mGridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tc_fragment_user_grid, container, false);
		mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
		mGridView = (GridView) view.findViewById(R.id.gv_users);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				showActions(mPeers.get(position));
			}
		});
		view.findViewById(R.id.btn_grid_add_user).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GridUserSelectCallback) getActivity()).onAddUserClick(v);
			}
		});
		// Filled here, after mAdapter is set, because updateUsers skips any call made while the
		// adapter is null.
		updateUsers();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Run here rather than in onCreateView, because getView() only returns the view after
		// onCreateView has returned.
		updateUIMode();
	}

	/**
	 * Shows the participants as the conference interlocutors last listed them.
	 */
	public void updateUsers() {
		if (mAdapter == null) {
			return;
		}
		mPeers.clear();
		mPeers.addAll(MyProfile.getConferenceInterlocutors().getPeerList());
		mAdapter.clear();
		for (PeerConference peer : mPeers) {
			mAdapter.add(App.getManagers().getAppLogic().getJniManager().GetDisplayName(peer.getPeerId()));
		}
	}

	/**
	 * Lays the grid out by the conference manager's grid params; false while it has no view or
	 * there are no params.
	 */
	public boolean updateUIMode() {
		GridLayoutParams params = App.getManagers().getAppLogic().getConferenceManager().getUserGridParams();
		View view = getView();
		if (view == null || params == null) {
			return false;
		}
		mGridView.setNumColumns(params.getNumColumns());
		Margin margin = params.getMargin();
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				params.isMinimized() ? getResources().getDimensionPixelSize(R.dimen.user_grid_minimized_height)
						: RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.setMargins(margin.getLeft(), margin.getTop(), margin.getRight(), margin.getBottom());
		// These are RelativeLayout parameters, so the fragment's parent is expected to be a
		// RelativeLayout.
		view.setLayoutParams(layoutParams);
		return true;
	}

	private void showActions(final PeerConference peer) {
		new AlertDialog.Builder(getActivity())
				.setItems(R.array.arr_conference_peer_actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((OnConferenceUiEventListener) getActivity())
								.onConferencePeerAction(peer, ConferencePeerAction.values()[which]);
					}
				})
				.show();
	}
}
