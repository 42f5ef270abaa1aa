package com.vc.hwlib.audio;

import android.media.MediaPlayer;

import com.vc.app.App;
import com.vc.data.struct.AudioTask;

import java.io.IOException;

/**
 * Plays one ringtone or notification sound at a time.
 */
public class RingtonePlayer {
	private static final String TAG = RingtonePlayer.class.getSimpleName();

	private MediaPlayer mPlayer = null;

	/**
	 * Replaces the sound playing. A sound that can't be read is not played.
	 */
	public void play(AudioTask task) {
		release();
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioStreamType(task.getStream());
			player.setDataSource(App.getAppContext(), task.getUri());
			player.setLooping(task.isLooping());
			player.prepare();
			player.start();
			mPlayer = player;
		} catch (IOException e) {
			player.release();
		}
	}

	public void release() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
}
