/*
 * Declares read-only getters for the settings that the audio, camera and call code read, such as
 * the echo canceller mode and the audio engine type.
 */
package com.vc.interfaces;

import com.vc.data.enums.AudioEngineType;

/**
 * The settings the managers and screens read.
 */
public interface IPreferenceHolder {
	int getEchoCancellerMode();

	AudioEngineType getAudioEngineTypeEnumValue();

	String getAntibandingParam();

	String getPreferredCallType();

	boolean isIgnoreProximitySensor();

	boolean isSaveMicrophoneAudio();

	boolean isSaveReceivedAudio();

	boolean isUseCameraSetDisplayOrientation();

	String isUseCardBoard();
}
