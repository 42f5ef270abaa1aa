package com.vc.hwlib.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.vc.app.App;
import com.vc.data.enums.HeadsetType;

/**
 * Hands the ringer mode and wired headset plug broadcasts to its listener, on the main thread.
 * Both broadcasts are sticky, so the current states arrive at registration.
 */
public class AudioBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = AudioBroadcastReceiver.class.getSimpleName();

	public interface IAudioBroadcastListener {
		void setRingerMode(int ringerMode);

		void setWiredHeadset(HeadsetType headset_type);
	}

	private IAudioBroadcastListener mListener;

	public void register(IAudioBroadcastListener listener) {
		mListener = listener;
		final IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		App.getAppContext().registerReceiver(this, filter);
	}

	public void unregister() {
		App.getAppContext().unregisterReceiver(this);
	}

	/**
	 * A plugged jack is a headset when it reports a microphone.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {
			mListener.setRingerMode(intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
		} else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			final HeadsetType type;
			if (intent.getIntExtra("state", 0) == 0)
				type = HeadsetType.NONEXISTENT;
			else if (intent.getIntExtra("microphone", 0) == 1)
				type = HeadsetType.HEADSET;
			else
				type = HeadsetType.HEADPHONES;
			mListener.setWiredHeadset(type);
		}
	}
}
