package com.vc.hwlib.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.vc.app.App;

/**
 * The java engine's recorder: its own thread reads an AudioRecord, 16-bit mono, and hands each
 * buffer to the engine (OnAudioRecordReady).
 */
public class AudioRecorderJava extends AudioStreamJava {
	private static final String TAG = AudioRecorderJava.class.getSimpleName();

	private final AudioRecord mRecord;
	private final int mBufferBytes;

	AudioRecorderJava(AudioSession sess, boolean save) {
		super(TAG, save ? "microphone_audio.pcm" : null);
		final AudioDeviceParams params = sess.getParams();
		mBufferBytes = params.framesPerBuffer * 2;
		final int size = Math.max(AudioRecord.getMinBufferSize(params.sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 2 * mBufferBytes);
		mRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, params.sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
	}

	@Override
	boolean isInitialized() {
		return mRecord.getState() == AudioRecord.STATE_INITIALIZED;
	}

	@Override
	protected void begin() {
		mRecord.startRecording();
	}

	@Override
	protected void end() {
		mRecord.stop();
	}

	@Override
	protected void releaseAndroid() {
		mRecord.release();
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		final byte[] buffer = new byte[mBufferBytes];
		while (isRunning()) {
			final int read = mRecord.read(buffer, 0, buffer.length);
			if (read > 0) {
				App.getManagers().getAppLogic().getJniManager().OnAudioRecordReady(buffer, read, 0);
				dump(buffer, read);
			}
		}
	}

	/**
	 * Takes the rate, with AudioRecord's minimum buffer, when AudioRecord can record it. A rate
	 * of 0 or less tries the default rates, best first.
	 */
	public static boolean checkAndSetParams(AudioSession sess, int sampleRate) {
		final int[] rates = sampleRate > 0 ? new int[]{sampleRate} : AudioPlayerJava.DEFAULT_SAMPLE_RATES;
		for (int rate : rates) {
			final int minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (minBuffer > 0) {
				sess.setParams(rate, minBuffer / 2);
				return true;
			}
		}
		return false;
	}
}
