/*
 * Declares the call's audio control as an IManager. Callers open and close an audio session, ask
 * for a player or a recorder at a given sample frequency, tune echo cancelling, take and release
 * the render and capture hardware, mute either side, and switch or list devices per direction. The
 * render and capture hardware each have an acquire method and a matching release method ending in
 * Sync. Changes to the device list reach IDeviceListObserver listeners that are added and removed
 * here.
 */
package com.vc.interfaces;

import com.vc.data.enums.AudioEngineType;
import com.vc.data.struct.AudioTask;
import com.vc.hwlib.audio.AudioDeviceDescriptor;
import com.vc.hwlib.audio.IDeviceListObserver;

import java.util.List;

/**
 * The call's audio: devices, sessions, player and recorder. Directions are 0 for input and 1 for
 * output.
 */
public interface IAudioManager extends IManager {
	boolean isRunning();

	void startAudioSession();

	void stopAudioSession();

	/**
	 * The next session takes the engine type from the preferences again.
	 */
	void reqReinitNativeAudio();

	void requestPlayer(int sampleFrequency);

	void requestRecorder(int sampleFrequency);

	void setEchoCancellerMode(int mode);

	void setEchoOffset(int offset);

	void hardwareAudioRenderAcquire();

	void hardwareAudioRenderReleaseSync();

	void hardwareAudioCaptureAcquire();

	void hardwareAudioCaptureReleaseSync();

	/**
	 * The player flag picks the side whose mute state comes back, in the same split as mutePlayer
	 * and muteRecorder.
	 */
	boolean getMuteState(boolean player);

	void mutePlayer(boolean mute);

	void muteRecorder(boolean mute);

	void switchAudioIn(int dev_id);

	void switchAudioOut(int dev_id);

	void releaseAudioTask();

	void runAudioTask(AudioTask audioTask);

	void setFaceProximity(boolean enough);

	boolean isBuiltInEchoCancellation();

	int getRingerMode();

	boolean isAudioHeadSetPresents();

	AudioDeviceDescriptor getCurrentDevice(int direction);

	AudioDeviceDescriptor getDeviceByUuid(String uuid);

	List<AudioDeviceDescriptor> getAudioDevicesList(int direction);

	AudioEngineType getEngineType();

	void addDevListListener(IDeviceListObserver listener);

	void removeDevListListener(IDeviceListObserver listener);

	int getOutputStream();

	boolean defineIfSilentModeSetting();
}
