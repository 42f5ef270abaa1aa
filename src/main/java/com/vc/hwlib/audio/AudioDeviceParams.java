package com.vc.hwlib.audio;

/**
 * One direction's stream parameters of an audio device, and the state of their check: unchecked
 * until a check sets them, invalid when the device can't be used that way, failed when its setup
 * failed.
 */
public class AudioDeviceParams {
	public int sampleRate = -1;
	public int framesPerBuffer = -1;
	/**
	 * Whether the device lets the far end's voice back into the microphone.
	 */
	public boolean echoCancelRequired;

	private boolean mChecked = false;
	private boolean mInvalid;
	private boolean mSetupFailed = false;

	AudioDeviceParams(boolean echoCancelRequired, boolean invalid) {
		this.echoCancelRequired = echoCancelRequired;
		mInvalid = invalid;
	}

	AudioDeviceParams(AudioDeviceParams other) {
		sampleRate = other.sampleRate;
		framesPerBuffer = other.framesPerBuffer;
		echoCancelRequired = other.echoCancelRequired;
		mChecked = other.mChecked;
		mInvalid = other.mInvalid;
		mSetupFailed = other.mSetupFailed;
	}

	void set(int sampleRate, int framesPerBuffer) {
		this.sampleRate = sampleRate;
		this.framesPerBuffer = framesPerBuffer;
		mChecked = true;
	}

	/**
	 * Back to unchecked, so the parameters are checked again.
	 */
	void reset() {
		sampleRate = -1;
		framesPerBuffer = -1;
		mChecked = false;
		mInvalid = false;
		mSetupFailed = false;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public boolean isInvalid() {
		return mInvalid;
	}

	public void invalidate(boolean invalid) {
		mInvalid = invalid;
	}

	public boolean isSetupFailed() {
		return mSetupFailed;
	}

	public void markFailed() {
		mSetupFailed = true;
	}

	void resetFailed() {
		mSetupFailed = false;
	}
}
