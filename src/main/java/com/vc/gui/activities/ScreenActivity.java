package com.vc.gui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.vc.intent.CustomIntent;
import com.vc.videochat.R;

/**
 * The chat, contacts, profile and login screens are not part of this program: they share this
 * plain screen, which shows which of them was asked for and for whom.
 */
public class ScreenActivity extends Activity {
	public static class Chat extends ScreenActivity {
	}

	public static class ContactTabs extends ScreenActivity {
	}

	public static class UserProfile extends ScreenActivity {
	}

	public static class Login extends ScreenActivity {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String whom = getIntent().getStringExtra(CustomIntent.EXTRA_CHAT_ID);
		if (whom == null || whom.isEmpty()) {
			whom = getIntent().getStringExtra(CustomIntent.EXTRA_PEER_ID);
		}
		TextView text = new TextView(this);
		text.setText(whom == null ? getScreenName() : getString(R.string.screen_for, getScreenName(), whom));
		setContentView(text);
	}

	private String getScreenName() {
		if (this instanceof Chat) {
			return getString(R.string.screen_chat);
		} else if (this instanceof ContactTabs) {
			return getString(R.string.screen_contacts);
		} else if (this instanceof UserProfile) {
			return getString(R.string.screen_profile);
		}
		return getString(R.string.screen_login);
	}
}
