package com.vc.hwlib.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Process;

import com.vc.app.App;

/**
 * The java engine's player: its own thread takes the engine's audio (GetAudioData) and plays it
 * on an AudioTrack, 16-bit mono.
 */
public class AudioPlayerJava extends AudioStreamJava {
	private static final String TAG = AudioPlayerJava.class.getSimpleName();

	static final int[] DEFAULT_SAMPLE_RATES = {48000, 44100, 16000, 8000};

	private final AudioTrack mTrack;
	private final int mBufferBytes;

	AudioPlayerJava(AudioSession sess, boolean save) {
		super(TAG, save ? "received_audio.pcm" : null);
		final AudioDeviceParams params = sess.getParams();
		mBufferBytes = params.framesPerBuffer * 2;
		final int size = Math.max(AudioTrack.getMinBufferSize(params.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 2 * mBufferBytes);
		mTrack = new AudioTrack(sess.getStream(), params.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
	}

	@Override
	boolean isInitialized() {
		return mTrack.getState() == AudioTrack.STATE_INITIALIZED;
	}

	@Override
	protected void begin() {
		mTrack.play();
	}

	@Override
	protected void end() {
		mTrack.stop();
	}

	@Override
	protected void releaseAndroid() {
		mTrack.release();
	}

	/**
	 * Plays silence while the engine has no audio.
	 */
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		final byte[] silence = new byte[mBufferBytes];
		while (isRunning()) {
			byte[] data = App.getManagers().getAppLogic().getJniManager().GetAudioData(mBufferBytes);
			if (data == null)
				data = silence;
			mTrack.write(data, 0, data.length);
			dump(data, data.length);
		}
	}

	/**
	 * Takes the rate when AudioTrack can play it; frames per buffer of 0 or less take its minimum
	 * buffer.
	 */
	public static boolean setParams(AudioSession sess, int sampleRate, int framesPerBuffer) {
		final int minBuffer = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (minBuffer <= 0)
			return false;
		sess.setParams(sampleRate, framesPerBuffer > 0 ? framesPerBuffer : minBuffer / 2);
		return true;
	}

	/**
	 * A rate of 0 or less tries the default rates, best first.
	 */
	public static boolean checkAndSetParams(AudioSession sess, int sampleRate, int framesPerBuffer) {
		if (sampleRate > 0)
			return setParams(sess, sampleRate, framesPerBuffer);
		for (int rate : DEFAULT_SAMPLE_RATES)
			if (setParams(sess, rate, framesPerBuffer))
				return true;
		return false;
	}
}
