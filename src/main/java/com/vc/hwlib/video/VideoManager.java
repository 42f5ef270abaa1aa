package com.vc.hwlib.video;

import android.os.Build;

import com.vc.app.App;
import com.vc.data.enums.DevicePropertyType;
import com.vc.data.preference.PreferencesManager;
import com.vc.intent.EventCameraStateChanged;
import com.vc.interfaces.ICameraManager;
import com.vc.interfaces.IVideoManager;
import com.vc.jnilib.SendStatesToJniHelper;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The call's video capture: picks the camera API, turns the camera on and off for the call, applies
 * the capture mode the engine asks for (keeping the previous one) and sends the camera's states to
 * the engine.
 */
public class VideoManager implements IVideoManager {
	static final String TAG = VideoManager.class.getSimpleName();

	/**
	 * No capture mode asked for: the engine picks one when the camera starts.
	 */
	private static final int NO_CAPTURE_MODE = -1;

	private final AtomicInteger mCameraApiVersion = new AtomicInteger(0);
	private final AtomicBoolean mCameraEnabled = new AtomicBoolean(true);
	private final AtomicInteger mCaptureMode = new AtomicInteger(NO_CAPTURE_MODE);
	private final AtomicInteger mPreviousCaptureMode = new AtomicInteger(NO_CAPTURE_MODE);
	private final SendStatesToJniHelper mStatesSender = new SendStatesToJniHelper();

	private static class SingletonHolder {
		static final VideoManager INSTANCE = new VideoManager();
	}

	public static VideoManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	VideoManager() {
	}

	/**
	 * The call's camera starts on, with no capture mode asked for, on the camera API chosen now.
	 */
	@Override
	public void configureManager() {
		mCameraEnabled.set(true);
		mCaptureMode.set(NO_CAPTURE_MODE);
		mPreviousCaptureMode.set(NO_CAPTURE_MODE);
		getCameraApiVersion(true);
	}

	@Override
	public void startManager() {
	}

	@Override
	public void stopManager() {
	}

	@Override
	public ICameraManager getCameraManager() {
		return getCameraApiVersion(false) == 2 ? CameraAPI2Manager.getInstance() : CameraAPI1Manager.getInstance();
	}

	/**
	 * The user's choice in the preferences when made, else the device preset's override, else 2
	 * where the platform has camera API 2 and the current camera is not a legacy one, else 1.
	 */
	@Override
	public int getCameraApiVersion(boolean update) {
		if (update || mCameraApiVersion.get() == 0) {
			int version = new PreferencesManager(App.getAppContext()).getCameraApiVersion();
			if (version == 0) {
				version = App.getDevPreset().getInteger(DevicePropertyType.CAMERA_API_OVERRIDE, 0);
			}
			if (version == 0) {
				version = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
						|| CameraAPI2Manager.isCameraHasLegacyHardwareLevel() ? 1 : 2;
			}
			mCameraApiVersion.set(version);
		}
		return mCameraApiVersion.get();
	}

	@Override
	public boolean isCameraEnabled() {
		return mCameraEnabled.get();
	}

	/**
	 * A change stops or restarts the capture.
	 */
	@Override
	public void setCameraState(boolean enabled, boolean notify) {
		if (mCameraEnabled.getAndSet(enabled) != enabled) {
			if (enabled) {
				getCameraManager().onBackForeground();
			} else {
				getCameraManager().onRunInBackground();
			}
		}
		if (notify) {
			updateCameraStateInfo();
			EventBus.getDefault().post(new EventCameraStateChanged());
		}
	}

	@Override
	public void setWaitForCameraStart(boolean wait) {
		getCameraManager().setWaitForCameraStart(wait);
	}

	@Override
	public void updateCameraStateInfo() {
		mStatesSender.sendVideoCapturerStates();
	}

	@Override
	public void changeVideoCaptureMode(int mode) {
		mPreviousCaptureMode.set(mCaptureMode.getAndSet(mode));
		getCameraManager().changeVideoCaptureMode(mode);
	}

	/**
	 * With no previous mode the engine picks the mode again at the next camera start.
	 */
	@Override
	public void resetPreviousVideoCaptureMode() {
		int mode = mPreviousCaptureMode.getAndSet(NO_CAPTURE_MODE);
		if (mCaptureMode.getAndSet(mode) == mode) {
			return;
		}
		if (mode == NO_CAPTURE_MODE) {
			getCameraManager().clearCameraSettings();
		} else {
			getCameraManager().changeVideoCaptureMode(mode);
		}
	}
}
