package com.vc.interfaces;

import com.vc.data.enums.AudioEngineType;

/**
 * The call's audio: devices, sessions, player and recorder.
 */
public interface IAudioManager extends IManager {
	AudioEngineType getEngineType();
}
