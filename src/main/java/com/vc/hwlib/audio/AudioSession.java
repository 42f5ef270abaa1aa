package com.vc.hwlib.audio;

import android.media.AudioManager;

import com.vc.data.enums.AudioEngineType;
import com.vc.data.enums.AudioOutDevice;

/**
 * One direction of a call's audio on one device: its parameters (checked ones are kept in the
 * device too), engine and run state. A new session is idle.
 */
public class AudioSession {
	public enum RunState {
		IDLE,
		STARTING,
		RUNNING,
		STOPPING
	}

	private final AudioDeviceDescriptor mDevice;
	private final boolean mOutput;
	private final AudioEngineType mEngineType;
	private final AudioDeviceParams mParams;
	private RunState mState = RunState.IDLE;

	private AudioSession(AudioDeviceDescriptor dev, boolean output, AudioEngineType engineType) {
		mDevice = dev;
		mOutput = output;
		mEngineType = engineType;
		mParams = new AudioDeviceParams(output ? dev.getOutParams() : dev.getInParams());
	}

	public static AudioSession createInput(AudioDeviceDescriptor dev, AudioEngineType engineType) {
		return new AudioSession(dev, false, engineType);
	}

	public static AudioSession createOutput(AudioDeviceDescriptor dev, AudioEngineType engineType) {
		return new AudioSession(dev, true, engineType);
	}

	public AudioDeviceDescriptor device() {
		return mDevice;
	}

	public AudioDeviceParams getParams() {
		return mParams;
	}

	/**
	 * Checked parameters, for this session and its device.
	 */
	void setParams(int sampleRate, int framesPerBuffer) {
		mParams.set(sampleRate, framesPerBuffer);
		(mOutput ? mDevice.getOutParams() : mDevice.getInParams()).set(sampleRate, framesPerBuffer);
	}

	public boolean isUsable() {
		return mParams.isChecked() && !mParams.isInvalid();
	}

	public AudioEngineType getEngineType() {
		return mEngineType;
	}

	/**
	 * Bluetooth headphones play as media; everything else is a voice call.
	 */
	public int getStream() {
		return (mOutput && mDevice.getTypeOut() == AudioOutDevice.BLUETOOTH_HEADPHONES)
				? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
	}

	public RunState getRunState() {
		return mState;
	}

	public void stateIdle() {
		mState = RunState.IDLE;
	}

	public void stateStarting() {
		mState = RunState.STARTING;
	}

	public void stateRunning() {
		mState = RunState.RUNNING;
	}

	public void stateStopping() {
		mState = RunState.STOPPING;
	}

	public boolean isIdle() {
		return mState == RunState.IDLE;
	}

	public boolean isStarting() {
		return mState == RunState.STARTING;
	}

	public boolean isRunning() {
		return mState == RunState.RUNNING;
	}

	public boolean isStopping() {
		return mState == RunState.STOPPING;
	}
}
