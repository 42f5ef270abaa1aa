/*
 * Maps enum values to drawable and layout resources, and builds the call screen's fragments and
 * its rejection toast. One shared instance is created by its holder class, and its icon table is a
 * constant anonymous StatusBarResources. getCallFragment returns a new fragment on every call, and
 * showCallRejected turns an engine reject code into a localized reason.
 */
package com.vc.gui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.vc.app.App;
import com.vc.data.enums.CallFragmentType;
import com.vc.data.enums.CallRejectCause;
import com.vc.gui.dialogs.AlertGenerator;
import com.vc.gui.fragments.AddUsersToConferenceSmallFragment;
import com.vc.gui.fragments.CallLayoutFragment;
import com.vc.gui.fragments.GridUserSelectFragment;
import com.vc.interfaces.StatusBarResources;
import com.vc.videochat.R;

/**
 * The screens' parts and messages.
 */
public class GuiHelper {
	private static class SingletonHolder {
		public static final GuiHelper HOLDER_INSTANCE = new GuiHelper();
	}

	public static GuiHelper getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}

	private static final StatusBarResources STATUS_BAR_RESOURCES = new StatusBarResources() {
		@Override
		public int getIconId(StatusBarResource resType) {
			// Any type not listed here gets the app-state icon.
			switch (resType) {
				case WARNING:
					return R.drawable.tc_ic_sb_warning;
				case IN_CONFERENCE:
					return R.drawable.tc_ic_sb_in_conference;
				case MSG:
					return R.drawable.tc_ic_sb_msg;
				case NEW_CONTACT_ADDED:
					return R.drawable.tc_ic_sb_new_contact;
				default:
					return R.drawable.tc_ic_sb_app_state;
			}
		}

		@Override
		public int getBigIconId(StatusBarResource resType) {
			// Only MSG and NEW_CONTACT_ADDED have their own big icon; all others, WARNING and
			// IN_CONFERENCE included, get the big warning icon.
			switch (resType) {
				case MSG:
					return R.drawable.tc_ic_sb_big_msg;
				case NEW_CONTACT_ADDED:
					return R.drawable.tc_ic_sb_big_new_contact;
				default:
					return R.drawable.tc_ic_sb_big_warning;
			}
		}
	};

	/**
	 * The icons of the app's notifications.
	 */
	public StatusBarResources getStatusBarResources() {
		return STATUS_BAR_RESOURCES;
	}

	/**
	 * A new fragment of the call screen for this type.
	 */
	public Fragment getCallFragment(CallFragmentType type) {
		// Screens made only of a layout share CallLayoutFragment with a different layout id.
		// VOICE_CALL, CONFERENCE_GL_VIEW and any other type not listed fall back to the in-call
		// layout.
		switch (type) {
			case RECEIVE_CALL:
				return CallLayoutFragment.newInstance(R.layout.tc_fragment_receive_call);
			case PLACE_CALL:
				return CallLayoutFragment.newInstance(R.layout.tc_fragment_place_call);
			case CARDBOARD_VIEW:
				return CallLayoutFragment.newInstance(R.layout.tc_fragment_cardboard);
			case USERS_GRID:
				return new GridUserSelectFragment();
			case USERS_ADD_LIST:
				return new AddUsersToConferenceSmallFragment();
			default:
				return CallLayoutFragment.newInstance(R.layout.tc_fragment_in_call);
		}
	}

	/**
	 * Tells the user the peer (by name when no name is given) ended or refused the call, and why.
	 */
	public void showCallRejected(Context context, String peerId, String displayName, int cause, boolean showToast) {
		// When showToast is false, nothing is looked up and nothing is shown.
		if (!showToast) {
			return;
		}
		// A null or empty displayName makes it ask the engine for the peer's name.
		String name = TextUtils.isEmpty(displayName)
				? App.getManagers().getAppLogic().getJniManager().GetDisplayName(peerId) : displayName;
		String[] causes = context.getResources().getStringArray(R.array.arr_call_reject_causes);
		// fromInt limits the code to the valid range, so code 42 falls back to
		// REJECTED_BY_PARTICIPANT at index 0. arr_call_reject_causes needs one entry per
		// CallRejectCause, in the same order, or a valid ordinal can run past its end.
		String reason = causes[CallRejectCause.fromInt(cause, CallRejectCause.REJECTED_BY_PARTICIPANT).ordinal()];
		AlertGenerator.showToast(context.getString(R.string.call_with_val1_ended_val2, name, reason));
	}
}
