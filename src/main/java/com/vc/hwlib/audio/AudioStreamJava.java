package com.vc.hwlib.audio;

import com.vc.app.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What the java engine's player and recorder share: their own thread, which moves the audio
 * between Android and the engine while the stream runs, and the file that keeps the audio when
 * asked to.
 */
abstract class AudioStreamJava implements Runnable {
	private final String mName;
	private final FileOutputStream mDump;
	private volatile boolean mRunning = false;
	private Thread mThread = null;

	/**
	 * dumpName names the file in the app's files that keeps the audio; null keeps none.
	 */
	AudioStreamJava(String name, String dumpName) {
		mName = name;
		mDump = dumpName != null ? openDump(dumpName) : null;
	}

	abstract boolean isInitialized();

	/**
	 * Starts Android's side of the stream.
	 */
	protected abstract void begin();

	/**
	 * Stops Android's side of the stream.
	 */
	protected abstract void end();

	protected abstract void releaseAndroid();

	protected boolean isRunning() {
		return mRunning;
	}

	boolean start() {
		begin();
		mRunning = true;
		mThread = new Thread(this, mName);
		mThread.start();
		return true;
	}

	/**
	 * Returns once the thread has ended.
	 */
	void stop() {
		mRunning = false;
		try {
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		end();
	}

	void release() {
		releaseAndroid();
		if (mDump != null) {
			try {
				mDump.close();
			} catch (IOException e) {
				// nothing more is written
			}
		}
	}

	/**
	 * A file in the app's files for the audio, or null when it can't be made.
	 */
	private static FileOutputStream openDump(String name) {
		try {
			return new FileOutputStream(new File(App.getAppContext().getFilesDir(), name));
		} catch (IOException e) {
			return null;
		}
	}

	protected void dump(byte[] data, int length) {
		if (mDump != null) {
			try {
				mDump.write(data, 0, length);
			} catch (IOException e) {
				// the audio is still played or sent
			}
		}
	}
}
