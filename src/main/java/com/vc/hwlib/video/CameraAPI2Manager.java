/*
 * Drives an Android Camera2 device for live video. It picks a camera from a tracked availability
 * list and opens it. It then builds a capture session that feeds a TextureView preview and an
 * ImageReader, whose frames go to a shared frame handler; it can also take one JPEG still into a
 * temp file. A state machine guarded by its own monitor orders the asynchronous steps:
 * startExecuting opens the device, the device's onOpened moves to OPENSESSION which runs
 * startPreview, and the session's onReady moves to RUNNING. Closing passes through STOPPING until
 * the device's onClosed returns to IDLE, and a request made mid-transition is kept as the next
 * state and acted on when IDLE or RUNNING is reached. Each opened device sits in a numbered holder
 * with its own handler thread, so callbacks from an older device are matched by number and cannot
 * replace the current one.
 */
package com.vc.hwlib.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.vc.app.App;
import com.vc.data.preference.PreferencesManager;
import com.vc.intent.EventCameraCountChanged;
import com.vc.intent.EventCaptureModeChanged;
import com.vc.interfaces.ICameraManager;
import com.vc.jnilib.JniMethods;
import com.vc.jnilib.SendStatesToJniHelper;
import com.vc.utils.ConfigurationHelper;
import com.vc.utils.OsVersionInfo;
import com.vc.utils.file.AppFilesHelper;
import com.vc.videochat.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraAPI2Manager implements ICameraManager {
	private static final String TAG = "CameraAPI2Manager_DEBUG";

    /**
     * Format and buffer count for every ImageReader built here; setUpCameraOutput switches them to
     * JPEG with 2 buffers, and resetOutputToDefaults restores YUV_420_888 with 5.
     */
    private int mCameraImageFormat = ImageFormat.YUV_420_888;
    private int mCameraImageCount = 5;

    private static final int STATE_DEFAULT = 0;
    private static final int STATE_TAKE_PICTURE = 1;

	/**
	 * Last preview size announced through EventCaptureModeChanged. It starts at 0x0, so the first
	 * preview frame with a real size posts the event once.
	 */
	private AtomicReference<Size> mSizeHolder = new AtomicReference<>(new Size(0, 0));
	/**
	 * Source of holder numbers; incrementAndGet makes the first holder 1, and numbers never repeat
	 * for the life of the manager.
	 */
	private AtomicLong mDevCounter = new AtomicLong(0);
	/**
	 * While STATE_TAKE_PICTURE is set, startPreview builds a session with the preview surface only
	 * and creates no frame reader.
	 */
	private int mImageReaderState = STATE_DEFAULT;

    /**
     * Only IDLE and RUNNING accept a new request through goState; the other states are transitions
     * that end in a device or session callback.
     */
    private enum ManagerStateEnum {
		IDLE,
		OPENCAMERA,
		OPENSESSION,
		RUNNING,
		RESTARTSESSION,
		STOPPING, 		// CloseCameraInt already called, waiting for close callback
	};

	/**
	 * Follow-up work returned by ManagerState.set, so the caller can run it after leaving the
	 * monitor.
	 */
	private enum ManagerStateAction {
		NONE,
		OPEN,
		OPENSESSION,
		CLOSE,
	};

	/**
	 * mState is the state now held; mNextState is the target of the most recent request, and a
	 * difference between them marks a request still waiting.
	 */
	private class ManagerState {
		private ManagerStateEnum mState = ManagerStateEnum.IDLE;
		private ManagerStateEnum mNextState;

		/**
		 * Runs without the ManagerState monitor held by setState, because startExecuting and
		 * closeCamera take that monitor themselves and closeCamera can start device work.
		 */
		public void applyAction(ManagerStateAction action) {
			switch (action) {
				case NONE:
					break;

				case OPEN:
					startExecuting();
					break;

				case OPENSESSION:
					startPreview();
					break;

				case CLOSE:
					closeCamera();
					break;
			}
		}

		public synchronized ManagerStateEnum get() {
			return mState;
		}

		/**
		 * Records the target even when it refuses, so a refused open or close stays pending.
		 * Example: closeCamera during OPENSESSION returns false but leaves IDLE as the next state,
		 * and reaching RUNNING later yields CLOSE.
		 */
		public synchronized boolean goState(final ManagerStateEnum state) {
			mNextState = state;
			return mState != state && (mState == ManagerStateEnum.IDLE || mState == ManagerStateEnum.RUNNING);
		}

		public synchronized boolean pendingClose() {
			return mNextState != mState && mNextState == ManagerStateEnum.IDLE;
		}

		public synchronized boolean pendingOpen() {
			return mNextState != mState && mNextState == ManagerStateEnum.RUNNING;
		}

		/**
		 * Callers that use the returned action must run it through applyAction; callers that call
		 * set directly drop it.
		 */
		public synchronized ManagerStateAction set(ManagerStateEnum state) {
			mState = state;
			switch (state) {
				case IDLE: {
					// Releases a SurfaceTexture that onSurfaceTextureDestroyed handed over by
					// returning false, once the device is fully closed and can no longer draw into
					// it.
					if (mReleaseSurfaceOnExit) {
						mReleaseSurfaceOnExit = false;
						if (mTextureView != null) {
							SurfaceTexture tex = mTextureView.getSurfaceTexture();
							if (tex != null) {
								Log.i(TAG, "Late surface release");
								tex.release();
							}
						}
					}
					// A pending open turns a completed close into a fresh open; restartCamera
					// relies on this to reopen with the current camera index.
					if (pendingOpen()) {
						return ManagerStateAction.OPEN;
					}
				}
				break;

				case OPENSESSION:
					return ManagerStateAction.OPENSESSION;

				case RUNNING: {
					if (pendingClose()) {
						return ManagerStateAction.CLOSE;
					}
				}
				break;

				default:
					break;
			}
			return ManagerStateAction.NONE;
		}
	}

	private ManagerState mState = new ManagerState();

	/**
	 * Used only when startExecutingInt finds the TextureView not yet available; the open is
	 * deferred to onSurfaceTextureAvailable.
	 */
	private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
			if (App.getConfig().isDebug) {
				Log.e(TAG, "onSurfaceTextureAvailable");
			}
			openCamera(width, height);
		}

		@Override
		public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {

		}

		@Override
		public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
			if (App.getConfig().isDebug) {
				Log.e(TAG, "onSurfaceTextureDestroyed");
			}
			if (mTextureView != null) {
				SurfaceTexture curr_tex = mTextureView.getSurfaceTexture();
				if (curr_tex == surfaceTexture) {
					synchronized (mState) {
						if (mState.get() == ManagerStateEnum.IDLE) {
							return true;
						}
					}
					mReleaseSurfaceOnExit = true;
					closeCamera();
					Log.i(TAG, "Current texture destroyed");
					return false;
				}
			}
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
			// Runs on every preview frame, so the transform follows rotation changes; it also
			// posts EventCaptureModeChanged whenever the preview size differs from the last one
			// announced.
			configureTransform(mTextureView.getWidth(), mTextureView.getHeight());
			if (mSizeHolder.get() != null
					&& !mSizeHolder.get().equals(mPreviewSize)) {
				mSizeHolder.set(mPreviewSize);
				EventBus.getDefault().post(new EventCaptureModeChanged());
			}
		}
	};

	private CameraHolder mCamera;

	/**
	 * One opened device with its session and its own handler thread. devUniqNumber ties each
	 * device callback back to this holder through lookup, so a late callback from an older holder
	 * does not touch the current camera.
	 */
	private class CameraHolder {
		public CameraDevice device;
		public CameraCaptureSession previewSession;
		public final long devUniqNumber;
		private HandlerThread cameraThread;
		public Handler dataHandler;
		private CameraManager mManager;

        private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(final CameraDevice cameraDevice) {
				if (App.getConfig().isDebug) {
					Log.e(TAG, "CameraDevice.StateCallback.onOpened()  uniq= " + devUniqNumber);
				}
				device = cameraDevice;
				// When lookup no longer finds this holder, the device is closed at once and never
				// becomes mCamera.
				if (!onCameraDeviceOpened(devUniqNumber)) {
					device = null;
                    cameraDevice.close();
                }
            }

            @Override
            public void onClosed(final CameraDevice cameraDevice) {
				if (App.getConfig().isDebug) {
					Log.e(TAG, "CameraDevice.StateCallback.onClosed uniq= " + devUniqNumber);
				}
				// Order matters: the manager's state goes to IDLE before this holder's thread is
				// stopped, and stopBackgroundThread runs on the camera thread here, so it does not
				// join.
				device = null;
				onCameraDeviceClosed(devUniqNumber);
				stopBackgroundThread();
			}

            @Override
            public void onDisconnected(final CameraDevice cameraDevice) {
				if (App.getConfig().isDebug) {
					Log.e(TAG, "CameraDevice.StateCallback.onDisconnected  uniq= " + devUniqNumber);
				}
				device = null;
				// A disconnect or error is handled as a close, and the selected camera id is also
				// marked unavailable.
				onCameraDeviceFail(devUniqNumber);
                stopBackgroundThread();
			}

            @Override
			public void onError(final CameraDevice cameraDevice, final int error) {
                Log.e(TAG, "onError() uniq=" + devUniqNumber + ", Error value: " + String.valueOf(error));
				device = null;
                onCameraDeviceFail(devUniqNumber);
                stopBackgroundThread();
			}

        };

		public CameraHolder(long uniq, CameraManager manager) {
			devUniqNumber = uniq;
			mManager = manager;
		}

		@Override
		protected void finalize() {
			Log.i(TAG, "Finalize for uniq=" + devUniqNumber);
			closeSession();
			closeCamera();
			stopBackgroundThread();
		}

        /**
         * The close is posted to this holder's handler, so device.close and the resulting onClosed
         * run on the camera thread; it needs dataHandler to be non-null, that is, open was called.
         */
        public void closeCamera() {
            dataHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != device) {
                        try {
                            device.close();
                        } catch (Exception e) {
                            Log.e(TAG, "In closeCamera() uniq=" + devUniqNumber + " " + e.getMessage());
                        }
                    }
                }
            });
        }

		/**
		 * Closing the session leads to its onClosed callback, which runs onSessionClosed to
		 * release the frame reader and possibly restart the session.
		 */
		public void closeSession() {
			if (null != previewSession) {
				try {
					Log.i(TAG, "Closing session");
					previewSession.close();
					Log.i(TAG, "Session closed uniq= " + devUniqNumber);
				} catch (Exception e) {
					Log.e(TAG, "In closeSession() uniq= " + devUniqNumber + " " + e.getMessage());
				}
				previewSession = null;
			}
		}

        @SuppressLint("MissingPermission")
        public boolean open(final String cameraId) {
			boolean success = false;

			startBackgroundThread();

            try {
				mManager.openCamera(cameraId, mStateCallback, dataHandler);
				success = true;
            } catch (final CameraAccessException e) {
                Log.e(TAG, "CameraAccessException");
                e.printStackTrace();
            } catch (SecurityException e) {
                Log.e(TAG, "SecurityException");
				e.printStackTrace();
			}
			return success;
		}

		private void startBackgroundThread() {
			cameraThread = new HandlerThread("CameraThread");
			cameraThread.start();
			dataHandler = new Handler(cameraThread.getLooper());
		}

		public void stopBackgroundThread() {
			if (App.getConfig().isDebug) {
				Log.e(TAG, "Stop background thread uniq=" + devUniqNumber);
			}
			if (cameraThread == null) {
				return;
			}
			// quitSafely lets messages already queued run before the looper stops, and join waits
			// for that, unless this runs on the camera thread itself (its device callbacks), which
			// cannot wait for its own end. The fields are cleared only if the join was not
			// interrupted.
			cameraThread.quitSafely();
			try {
				if (Thread.currentThread() != cameraThread) {
					cameraThread.join();
				}
				cameraThread = null;
				dataHandler = null;
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * Holders stay listed from openCamera until their device closes; the explicit lock keeps
	 * lookup's iteration and destroyCameraHolder's removal from overlapping.
	 */
	private List<CameraHolder> mCameraHolderList = Collections.synchronizedList(new ArrayList<>());
	private final Object mCamerasHolderLock = new Object();
	private TextureView mTextureView;
	private Size mPreviewSize;

	/**
	 * Single worker thread with an unbounded queue, so posted commands run one at a time in order;
	 * clearTasks drops those not yet started.
	 */
	private final ThreadPoolExecutor mCameraExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	private final AtomicReference<CameraPreviewParameters> mCameraPreviewParameters = new AtomicReference<CameraPreviewParameters>(CameraPreviewParameters.INVALID);
    private final CameraCommand21 mCameraCommand = new CameraCommand21();

    private static final int DEFAULT_CAMERA_ID = -1;
    private int mCameraId;
	private int mCameraIndex;
	/**
	 * Index of the camera last opened successfully; openCamera compares it with mCameraIndex to
	 * see whether the camera changed.
	 */
	private int mCameraIndexPrev = -1;
	private final AtomicBoolean mWaitForCameraStart = new AtomicBoolean(false);
	private final AtomicReference<Camera1APIPreviewHolder<?>> surfaceHolder = new AtomicReference<>();
	/**
	 * Null until commandSetFlashlightMode runs; the value is copied into every new preview
	 * request.
	 */
	private final AtomicReference<Integer> mCameraFlashlightMode = new AtomicReference<>();
	private SendStatesToJniHelper paramsSender = new SendStatesToJniHelper();
    private ImageReader mImageReader;
    private CameraCharacteristics characteristics;
    private boolean mFlashSupported;
    private boolean mWithoutVideoMode;
	private boolean mReleaseSurfaceOnExit = false;
	private int mLensFacing;
	/**
	 * Output sizes of the current camera; videoCaptureMode and native code address them by
	 * position in this array.
	 */
	private Size[] mCameraResolutionList = new Size[1];
	private boolean isInTheExternalCamList = DeviceList.getInstance().isInTheExternalCameraDevicesList();
	private static final List<String> hardwareLevelList = 
			Arrays.asList(App.getAppContext().getResources().getStringArray(R.array.arr_camera2_hardware_level));


	/**
	 * -1 makes cameraEnumerate ask native code for the resolution index; any other value is reused
	 * as that index.
	 */
	private int videoCaptureMode = -1;

	private CameraFrameHandler frameHandler = CameraFrameHandler.getInstance();

	private CameraDevicesList mCameraList = new CameraDevicesList();

	/**
	 * Keeps mCameraList in step with the system. The camera this manager has selected is never
	 * marked unavailable here, since opening it makes the system report it as unavailable.
	 */
	private final CameraManager.AvailabilityCallback mAvailabilityCallback = new CameraManager.AvailabilityCallback() {
		@Override
		public void onCameraAvailable(@NonNull final String cameraId) {
			if (App.getConfig().isDebug) {
				Log.e(TAG, "onCameraAvailable id=" + cameraId);
			}
			mCameraList.setAvailable(cameraId, true);
		}

		@Override
		public void onCameraUnavailable(@NonNull final String cameraId) {
			if (App.getConfig().isDebug) {
				Log.e(TAG, "onCameraUnavailable id=" + cameraId + " in use " + mCameraId);
			}
			if (!String.valueOf(mCameraId).equals(cameraId)) {
				mCameraList.setAvailable(cameraId, false);
			}
		}
	};

	private static final int UPDATE_CONFIGURATION_DELAY = 500;

	/**
	 * Private because getInstance supplies the single instance. The initial id list is loaded
	 * before the default index is chosen, because getDefaultCameraIndex walks that list.
	 */
	private CameraAPI2Manager() {
		try {
			getCameraManager().registerAvailabilityCallback(mAvailabilityCallback, null);
			mCameraList.setList(getCameraManager().getCameraIdList());
		} catch (final CameraAccessException e) {
			e.printStackTrace();
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		}
		setCameraIndex(getDefaultCameraIndex());
	}

	@Override
	protected void finalize() {
		getCameraManager().unregisterAvailabilityCallback(mAvailabilityCallback);
	}

	/**
	 * The holder class is loaded on the first getInstance call, so the manager is built lazily and
	 * only once.
	 */
	private static class CameraAPI2ManagerHolder {
		public static CameraAPI2Manager INSTANCE = new CameraAPI2Manager();
	}

	public static CameraAPI2Manager getInstance() {
		return CameraAPI2ManagerHolder.INSTANCE;
	}

	/**
	 * Returns null for a holder already removed, which callers treat as a stale device.
	 */
	private CameraHolder lookup(final long uniq) {
		synchronized (mCamerasHolderLock) {
			try {
				for (final CameraHolder holder : mCameraHolderList) {
					if (holder.devUniqNumber == uniq) {
						return holder;
					}
				}
				Log.e(TAG, "No holder with uniq " + uniq);
				return null;
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Only the current camera resets mCamera and returns the state to IDLE; a stale holder is just
	 * removed from the list.
	 */
	private void onCameraDeviceClosed(final long uniq) {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "onCameraDeviceClosed");
		}
		final CameraHolder ch = lookup(uniq);
		if (ch != null) {
			if (mCamera == ch) {
				resetCameraReference();
				setState(ManagerStateEnum.IDLE);
			} else {
				Log.i(TAG, "ch != cam");
			}
			destroyCameraHolder(ch);
		}
	}

	/**
	 * Marks the selected camera id unavailable, not the id of the failing holder, then continues
	 * as a normal close.
	 */
	private void onCameraDeviceFail(final long uniq) {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "onCameraDeviceFail");
		}
		mCameraList.setAvailable(String.valueOf(mCameraId), false);
		onCameraDeviceClosed(uniq);
	}

	/**
	 * Makes the opened holder current and moves to OPENSESSION, whose action runs startPreview on
	 * this callback's thread.
	 */
	private boolean onCameraDeviceOpened(final long uniq) {
		final CameraHolder ch = lookup(uniq);
		if (ch != null) {
			mCamera = ch;
			setState(ManagerStateEnum.OPENSESSION);
			Log.i(TAG, "Set mCamera " + mCamera);
			return true;
		}
		return false;
	}

	/**
	 * Removal happens on a new thread, so this device callback does not wait on
	 * mCamerasHolderLock.
	 */
	private void destroyCameraHolder(final CameraHolder ch) {
		class Destroyer implements Runnable {
			private final CameraHolder mHolder;

			Destroyer(final CameraHolder ch) {
				mHolder = ch;
			}

			public void run() {
				Log.i(TAG, "Removing holder " + mHolder);
				synchronized (mCamerasHolderLock) {
					if (!mCameraHolderList.remove(mHolder)) {
						Log.e(TAG, "Can't find in list");
					}
				}
			}

		}
		new Thread(new Destroyer(ch)).start();
	}

	private void resetCameraReference() {
		Log.i(TAG, "In resetCameraReference()");
		mCamera = null;
	}

	/**
	 * From RUNNING, stops the camera and leaves the last requested target untouched, so when
	 * RUNNING was requested the close ends with IDLE and an OPEN action. From a transitional
	 * state, it forces IDLE first; then it opens at once only if an open is pending.
	 */
	private void restartCamera() {
		boolean stop_camera = false;

		synchronized (mState) {
			final ManagerStateEnum state = mState.get();
			if (state != ManagerStateEnum.IDLE && state != ManagerStateEnum.RUNNING) {
				resetStateToIdle();
			}
			if (state == ManagerStateEnum.RUNNING) {
				mState.set(ManagerStateEnum.STOPPING);
				stop_camera = true;
			}
		}

		if (stop_camera) {
			closeCameraInt();
		} else if (mState.pendingOpen()) {
			startExecuting();
		}
	}

	/**
	 * Applies only while RUNNING: the session is closed and RESTARTSESSION is set, and the
	 * session's onClosed callback later moves to OPENSESSION, which builds a new session with the
	 * current settings.
	 */
	private void restartSession() {
		synchronized (mState) {
			if (mState.get() != ManagerStateEnum.RUNNING) {
				return;
			}
			closeSession();
			setState(ManagerStateEnum.RESTARTSESSION);
		}
	}

	/**
	 * The index counts available cameras only; mCameraId becomes DEFAULT_CAMERA_ID when no
	 * available camera has that index or its id is not numeric.
	 */
	private void setCameraIndex(final int index) {
		mCameraIndex = index;
		mCameraId = mCameraList.getId(index);
		if (App.getConfig().isDebug) {
			Log.i(TAG, "Set camera id = " + mCameraId + " index " + mCameraIndex);
		}
	}

	/**
	 * A change of camera index resets videoCaptureMode to -1, so cameraEnumerate asks native code
	 * again for the resolution index. Each attempt starts with mWithoutVideoMode off; on failure
	 * it is set.
	 */
	private boolean openCamera(final int width, final int height) {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "openCamera()");
		}

		boolean ret = false;
		mWithoutVideoMode = false;
		// Compared before the open, so a first open or a switch clears the chosen resolution and
		// reports the new camera state.
		final boolean new_camera = mCameraIndexPrev != mCameraIndex;
		try {
			final CameraManager manager = SingletonHolder.HOLDER_INSTANCE;
			final String cameraId = String.valueOf(mCameraId);
			Log.i("Attahed_Usb_Dev_Debug", "openCamera, isCameraAvailable");
			if (isCameraAvailable(true)) {
				// The field mCamera is set only later, in onOpened. The holder is added to the list
				// before open() so that lookup() in onOpened can find it.
				final CameraHolder cameraHolder = new CameraHolder(mDevCounter.incrementAndGet(), manager);
				synchronized (mCamerasHolderLock) {
					mCameraHolderList.add(cameraHolder);
				}
				if (new_camera) {
					videoCaptureMode = -1;
				}
				setUpCameraOutputs(false);
				ret = cameraHolder.open(cameraId);
			}
		} catch (final IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException");
			e.printStackTrace();
		}

		if (ret) {
			if (new_camera) {
				final VideoManager videoManager = new VideoManager();
				videoManager.updateCameraStateInfo();
				mCameraIndexPrev = mCameraIndex;
			}
		} else {
			mWithoutVideoMode = true;
		}

		return ret;
	}

	/**
	 * Every call with true schedules one camera-count event; the result needs a selected index
	 * that still maps to an available camera.
	 */
	public boolean isCameraAvailable(boolean triggerCallBack) {
		// The camera count is reported after a delay.
		if (triggerCallBack) {
			App.getHandler().postDelayed(this::sendEventCameraCountChanged, UPDATE_CONFIGURATION_DELAY);
		}
		return mCameraIndex != DEFAULT_CAMERA_ID && mCameraList.isAvailable(mCameraIndex);
	}

	/**
	 * Reports the system camera count with the selected id; on a lookup failure the count stays -1
	 * and the event carries the error flag.
	 */
	private void sendEventCameraCountChanged() {
		final EventCameraCountChanged event = new EventCameraCountChanged();
		int cameraCount = -1;
		try {
            final String[] cameraIdList = getCameraManager().getCameraIdList();
			cameraCount = cameraIdList.length;

			if (ConfigurationHelper.isAndroidTvMode(App.getAppContext())) {
				// When the system camera count dropped below the tracked one, reassign the camera
				// and set the last one to unavailable.
				if (cameraCount != mCameraList.getAvailableCount()) {
					// Example: the list tracks 3 available cameras but the system reports 2. The
					// first available of indexes 0 and 1 is selected, then the entry at available
					// index 2 is marked unavailable, leaving 2. Each call removes at most one
					// entry.
					if (cameraCount < mCameraList.getAvailableCount()) {

						boolean swapCameraId = true;
						for (int i = 0; i < cameraCount; i++) {
							final boolean isAvailable = mCameraList.isAvailable(i);
							mCameraList.setAvailable(mCameraList.getName(i), isAvailable);
							if (isAvailable && swapCameraId) {
								// Assign the first available camera.
								setCameraIndex(i);
								swapCameraId = false;
							}
						}

						// Mark last camera as unavailable
						final int unavailableCameraIndex = mCameraList.getAvailableCount() - 1;
						mCameraList.setAvailable(mCameraList.getName(unavailableCameraIndex), false);
					}
				}
			}
		} catch (final CameraAccessException | IllegalArgumentException exception) {
			exception.printStackTrace();
			Log.i("Attahed_Usb_Dev_Debug", "exception occurred");
			event.setError(true);
            Log.e(TAG, "Camera Count  = " + String.valueOf(cameraCount));
		}

        Log.i("Attached_Usb_Dev_Debug", "Camera2APIManager - - - sendEventCameraCountChanged(), cameraCount = " + cameraCount);
		event.setCameraCount(cameraCount);
		event.setCameraId(mCameraId);
		EventBus.getDefault().post(event);
	}

	/**
	 * Example: with 10 sizes, mode 10 or -1 fails, turns on mWithoutVideoMode and reports the
	 * camera as not started; mode 3 selects the fourth size as the preview size.
	 */
	private boolean setCaptureResolution(final int captureMode) {
		if (captureMode < 0
				|| captureMode >= mCameraResolutionList.length) {
			mWithoutVideoMode = true;
			App.getManagers().getHardware().getVideo().setCameraState(false, true);
			App.getManagers().getHardware().getVideo().setWaitForCameraStart(false);
			return false;
		}
		mWithoutVideoMode = false;
		mPreviewSize = mCameraResolutionList[captureMode];
		videoCaptureMode = captureMode;
		return true;
	}

    /**
     * Loads characteristics into the shared field that cameraEnumerate and
     * setUpCaptureRequestBuilder read later, so it must run before them. It needs mTextureView to
     * be set, and with takePic true it never chooses a resolution and returns false.
     */
    private boolean setUpCameraOutputs(final boolean takePic) {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "setUpCameraOutputs()");
		}
		CameraManager manager = SingletonHolder.HOLDER_INSTANCE;

		StreamConfigurationMap map = null;
		try {
			// With no available camera the preview view is hidden and video stays off.
			if (mCameraList.getAvailableCount() <= 0) {
				mTextureView.setVisibility(View.INVISIBLE);
				mWithoutVideoMode = true;
				return false;
			}
			mTextureView.setVisibility(View.VISIBLE);
            characteristics = manager.getCameraCharacteristics(String.valueOf(mCameraId));
			final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
			// A camera that does not report its facing is treated as external.
			mLensFacing = facing != null ? facing : CameraCharacteristics.LENS_FACING_EXTERNAL;
			if (characteristics != null) {
				Log.e(TAG, "CameraCharacteristics " + characteristics.toString());
			}

            map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

			if (map == null) {
				return false;
			}

            // Check if the flash is supported.
			final Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
			mFlashSupported = available == null ? false : available;

		} catch (final CameraAccessException e) {
            Log.e("CameraAccessException", "Reason: " + e.getReason());
			e.printStackTrace();
        } catch (final IllegalArgumentException ex) {
			mWithoutVideoMode = true;
		}

		if (map != null && !takePic) {
			return cameraEnumerate(videoCaptureMode, map);
		}

		return map != null && !takePic;
    }

	/**
	 * Returns false at once when video mode is off. A negative mode makes native code choose among
	 * all output sizes; otherwise the given mode is checked and applied.
	 */
	private boolean cameraEnumerate(final int newCaptureMode, final StreamConfigurationMap map) {
		int captureMode = newCaptureMode;

		if (mWithoutVideoMode) {
			return false;
		}

		mCameraResolutionList = map.getOutputSizes(SurfaceTexture.class);
		if (newCaptureMode < 0) {
			final JniMethods jniMethods = new JniMethods();
			jniMethods.BeginCameraEnumerate(false);
			for (int i = 0; i < mCameraResolutionList.length; i++) {
				// Takes the last listed target FPS range as the maximum for every size.
				final Range<Integer>[] fps = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
				Range<Integer> maxFps = fps[fps.length - 1];
				// Example: a range reported as 15000 to 30000 becomes 15 to 30, so native code
				// receives 30.
				if (maxFps.getUpper() > 1000) {
					maxFps = new Range(maxFps.getLower() / 1000, maxFps.getUpper() / 1000);
				}
				jniMethods.PushCameraResolution(
						mCameraImageFormat,
						mCameraResolutionList[i].getWidth(),
						mCameraResolutionList[i].getHeight(),
						maxFps.getUpper());
			}
			jniMethods.EndCameraEnumerate();
			captureMode = jniMethods.GetCameraPreviewSizeIndex();
		}

		Log.e(TAG, "captureMode: " + String.valueOf(captureMode));
		return setCaptureResolution(captureMode);
    }

    /**
     * Returns 0x0 until a capture resolution has been chosen.
     */
    public VideoSize getVideoSize() {
        if (mPreviewSize != null) {
            return new VideoSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        } else {
            return new VideoSize(0, 0);
        }
    }

    /**
     * Runs on the holder's camera thread. acquireLatestImage drops older frames still queued, so a
     * slow consumer gets the newest frame.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {

		@Override
        public void onImageAvailable(final ImageReader reader) {

			// Shares the reader's monitor with onSessionClosed, so the reader is not closed while
			// a frame is taken from it.
			synchronized (mImageReader) {
				final Image image = reader.acquireLatestImage();
				if (image != null) {
					// When writeFrame returns true, frameHandler has taken the image and closing
					// it is its job; otherwise it is closed here so the reader's small buffer pool
					// does not run out.
					if (!frameHandler.writeFrame(image, getOutputRotation(), mCameraIndex)) {
						image.close();
					}
				}
			}
        }
    };

	private int getOutputRotation() {

		int degrees;
		if (ConfigurationHelper.isAndroidTvMode(App.getAppContext())) {
			degrees = obtainRotationAngleForTV();
		} else {
			degrees = obtainRotationAngle();
		}
		return degrees;
	}

	/**
	 * Front: ROTATION_0 gives 270, ROTATION_270 gives 180, other rotations give 0. Back:
	 * ROTATION_0 gives 90, ROTATION_270 gives 180, other rotations give 0. Any other facing,
	 * including external, gives 0. An angle the user set for the front or back camera (555 = none)
	 * replaces the computed one.
	 */
	private int obtainRotationAngle() {
		int degrees = 0;
		boolean isFront = false;

		final int rotation = ((WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();

		switch (mLensFacing) {
			case CameraCharacteristics.LENS_FACING_FRONT:
				isFront = true;
				if (rotation == Surface.ROTATION_0) {
					degrees = 270;
				} else if (rotation == Surface.ROTATION_270) {
					degrees = 180;
				}
				break;
			case CameraCharacteristics.LENS_FACING_BACK:
				if (rotation == Surface.ROTATION_0) {
					degrees = 90;
				} else if (rotation == Surface.ROTATION_270) {
					degrees = 180;
				}
				break;
			default:
				degrees = 0;
		}

		if (mBuiltInCameraRotationAngleHasBeenSpecifiedByUser) {
			int specifiedAngle = CameraPreviewCallback.NO_USER_ANGLE;
			if (isFront) {
				specifiedAngle = getPreferencesManager().getSpecifiedBuiltInCamera1TurnAngle();
			} else if (mLensFacing == CameraCharacteristics.LENS_FACING_BACK) {
				specifiedAngle = getPreferencesManager().getSpecifiedBuiltInCamera2TurnAngle();
			}
			if (specifiedAngle != CameraPreviewCallback.NO_USER_ANGLE) {
				degrees = specifiedAngle;
			}
		}

		return degrees;
	}

	private boolean mExternalCameraRotationAngleHasBeenSpecifiedByUser = isRotationTurnAngleHasBeenSpecifiedByUser();
	private boolean mBuiltInCameraRotationAngleHasBeenSpecifiedByUser = isBuiltInCameraTurnAngleHasBeenSpecifiedByUser();

	private PreferencesManager mPreferencesManager;
	/**
	 * Created on first use; the field initializers of the rotation flags below already call it.
	 */
	private PreferencesManager getPreferencesManager() {
		if (null == mPreferencesManager) {
			mPreferencesManager = new PreferencesManager(App.getAppContext());
		}
		return mPreferencesManager;
	}

	/**
	 * A stored angle of 555 means the user has not set one.
	 */
	private boolean isRotationTurnAngleHasBeenSpecifiedByUser() {
		final int turnAngle = getPreferencesManager().getSpecifiedExternalCameraTurnAngle();
		return turnAngle != CameraPreviewCallback.NO_USER_ANGLE;
	}

	/**
	 * Always false in TV mode. Otherwise it checks the stored angle for the facing of the selected
	 * camera and returns false when the characteristics or the facing cannot be read.
	 */
	private boolean isBuiltInCameraTurnAngleHasBeenSpecifiedByUser() {
		if (ConfigurationHelper.isAndroidTvMode(App.getAppContext())) {
			return false;
		}

		boolean hasBeenSpecified = false;
		int turnAngle;

		CameraCharacteristics ch = null;
		try {
			ch = getCameraManager().getCameraCharacteristics(String.valueOf(mCameraId));
		} catch (CameraAccessException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		if (null == ch) {
			return false;
		}

		Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
		if (null == facing) {
			return false;
		}
		switch (facing) {
			case CameraCharacteristics.LENS_FACING_FRONT:
				turnAngle = getPreferencesManager().getSpecifiedBuiltInCamera1TurnAngle();
				hasBeenSpecified = turnAngle != CameraPreviewCallback.NO_USER_ANGLE;
				break;
			case CameraCharacteristics.LENS_FACING_BACK:
				turnAngle = getPreferencesManager().getSpecifiedBuiltInCamera2TurnAngle();
				hasBeenSpecified = turnAngle != CameraPreviewCallback.NO_USER_ANGLE;
		}
		return hasBeenSpecified;
	}

	/**
	 * When either condition holds, the facing becomes external, so obtainRotationAngle takes its
	 * default branch and, since user angles apply only to front and back, returns 0.
	 */
	private int obtainRotationAngleForTV() {
		if (mExternalCameraRotationAngleHasBeenSpecifiedByUser) {
			applyExternalLensFacing();
		} else if (isInTheExternalCamList) {
			applyExternalLensFacing();
		}

		return obtainRotationAngle();
	}

	private void applyExternalLensFacing() {
		mLensFacing = OsVersionInfo.hasM() ?
				CameraCharacteristics.LENS_FACING_EXTERNAL : CameraCharacteristics.LENS_FACING_EXTERNAL;
	}

    /**
     * Pending frames are dropped before the session closes, so frames from the old session do not
     * reach the consumer.
     */
    private void closeSession() {
        frameHandler.clearQueue();
		if (null != mCamera) {
			mCamera.closeSession();
		}
	}

	/**
	 * Called from the session's onClosed. The reader is closed and cleared under its own monitor;
	 * during RESTARTSESSION the move to OPENSESSION starts a new preview.
	 */
	private void onSessionClosed() {
		frameHandler.clearQueue();
		if (mImageReader != null) {
			synchronized (mImageReader) {
				try {
					mImageReader.close();
				} catch (final Exception e) {
					Log.e(TAG, "In closeCamera() - close ImageReader: " + e.getMessage());
				}
        		mImageReader = null;
			}
        }
		if (mState.get() == ManagerStateEnum.RESTARTSESSION) {
			setState(ManagerStateEnum.OPENSESSION);
		}
	}

    /**
     * From RUNNING it moves to STOPPING and closes the device; IDLE follows in the device's
     * onClosed. During OPENCAMERA it drops straight to IDLE. In other states it only records the
     * close, which runs on reaching RUNNING.
     */
    public boolean closeCamera() {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "close camera");
		}

		synchronized (mState) {
			if (!mState.goState(ManagerStateEnum.IDLE)) {
				if (mState.get() == ManagerStateEnum.OPENCAMERA) {
					mState.set(ManagerStateEnum.IDLE);
				}
				return true;
			}
			mState.set(ManagerStateEnum.STOPPING);
		}

		return closeCameraInt();
	}

	/**
	 * Does not change state itself; callers set STOPPING first. Without a current holder nothing
	 * closes and no onClosed will come.
	 */
	private boolean closeCameraInt() {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "close camera internal");
		}

		closeSession();

		if (null != mCamera) {
			mCamera.closeCamera();
		}

		mWithoutVideoMode = false;
		return true;
    }

	private Object lock = new Object();

    private static final int PIC_WIDTH = 640;
    private static final int PIC_HEIGHT = 480;

	/**
	 * Runs as the OPENSESSION action. It needs an opened device, a chosen preview size and an
	 * available SurfaceTexture; on a null texture it returns with the state still OPENSESSION.
	 */
	private void startPreview() {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "startPreview()");
		}

		// Sampled once, so the reader is created and added as a target together or not at all.
		final boolean configureReaderSurface = mImageReaderState == STATE_DEFAULT;
		boolean result = false;
		final CameraHolder ch = mCamera;

		if (!mWithoutVideoMode && ch != null && ch.device != null) {
			try {
				final SurfaceTexture texture = mTextureView.getSurfaceTexture();
				if (texture == null) {
					Log.i("Camera2", "texture = null");
					return;
				}
				// Sizes the texture's buffers to the chosen preview size; configureTransform then
				// scales and rotates the view to fit.
				texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
				final CaptureRequest.Builder previewBuilder = ch.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

				if (configureReaderSurface) {
					mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(),
							mCameraImageFormat, mCameraImageCount);
					mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, (ch.dataHandler));
					frameHandler.execute(2, mCameraImageCount - 2);
				}

				final List<Surface> surfaces = new ArrayList<>();

				final Surface previewSurface = new Surface(texture);
				surfaces.add(previewSurface);
				previewBuilder.addTarget(previewSurface);

				if (configureReaderSurface) {
					final Surface readerSurface = mImageReader.getSurface();
					surfaces.add(readerSurface);
					previewBuilder.addTarget(readerSurface);
				}

				// A null handler delivers these session callbacks on the calling thread's looper.
				ch.device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
					@Override
					public void onConfigured(final CameraCaptureSession cameraCaptureSession) {
						if (App.getConfig().isDebug) {
							Log.e(TAG, "createCaptureSession - - onConfigured");
						}

						// Repeating frames are requested for both surfaces; any failure here is
						// routed to onConfigureFailed, which closes the session and the device.
						synchronized (lock) {
							boolean result = false;
							ch.previewSession = cameraCaptureSession;
							try {
								setUpCaptureRequestBuilder(previewBuilder);
								ch.previewSession.setRepeatingRequest(previewBuilder.build(), null, ch.dataHandler);
								result = true;
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (!result) {
								onConfigureFailed(cameraCaptureSession);
							}
						}
					}

					@Override
					public void onConfigureFailed(final CameraCaptureSession cameraCaptureSession) {
						Log.e(TAG, "createCaptureSession - - onConfigureFailed");
						closeSession();
						ch.closeCamera();
					}

					@Override
					public void onClosed(CameraCaptureSession session) {
						Log.i(TAG, "In CameraCaptureSession.onClose()");
						onSessionClosed();
					}

					@Override
					public void onReady(CameraCaptureSession cameraCaptureSession) {
						Log.i(TAG, "In CameraCaptureSession.onReady()");
						// Moves to RUNNING only from OPENSESSION, so onReady from a later idle
						// period of the same session does not change the state again.
						setState(ManagerStateEnum.RUNNING, ManagerStateEnum.OPENSESSION);
					}
				}, null);
				result = true;
			} catch (final CameraAccessException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failure before the session request closes the device, and its onClosed returns the
			// state to IDLE.
			if (!result) {
				closeSession();
				ch.closeCamera();
			}
        }
    }

    /**
     * Adds the stored flash mode and the antibanding preference, parsed as an integer. When video
     * stabilization can be turned on, it is set and the method returns early, so CONTROL_MODE is
     * set to auto only for cameras without it.
     */
    private void setUpCaptureRequestBuilder(final CaptureRequest.Builder builder) {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "setUpCaptureRequestBuilder");
		}

		final int[] availableStabilizationModes =
				characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);

		builder.set(CaptureRequest.FLASH_MODE, mCameraFlashlightMode.get());

		final String antibandingParam = App.getManagers().getData().getPreferenceHolder().getAntibandingParam();
		builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, Integer.valueOf(antibandingParam));

		//turn video stabilization
		if ((availableStabilizationModes != null ? availableStabilizationModes.length : 0) > 0) {
			for (final int availableStabilizationMode : availableStabilizationModes) {
				if (availableStabilizationMode == CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
					if (App.getConfig().isDebug) {
						Log.e(TAG, "CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON");
					}
					builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
							CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON);
					return;
				}
			}
		}

		if (App.getConfig().isDebug) {
			Log.e(TAG, "CameraMetadata.CONTROL_MODE_AUTO");
		}
		builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
    }

    /**
     * Changes only ROTATION_90 and ROTATION_270; the other rotations get the identity matrix. A
     * null preview size throws NullPointerException, which is caught here.
     */
    public void configureTransform(final int viewWidth, final int viewHeight) {
        if (mWithoutVideoMode) {
            return;
        }
        final int rotation = ((WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
        final Matrix matrix = new Matrix();
        final RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        try {
			//In case when width and height come from different sources (mSize = camera2 object, viewWidth = mTextureView)
			//one of them can be changed(and they not refresh on the same time)
			//so we can get null
			final RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());

			final float centerX = viewRect.centerX();
			final float centerY = viewRect.centerY();
			if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
				bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
				matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
				// Example: a 1920x1080 view with a 1280x720 preview gives max(1080/720, 1920/1280)
				// = 1.5, so the view is filled and the excess is cropped.
				final float scale = Math.max(
						(float) viewHeight / mPreviewSize.getHeight(),
						(float) viewWidth / mPreviewSize.getWidth());
				matrix.postScale(scale, scale, centerX, centerY);
				// ROTATION_90 has value 1 and gives -90 degrees; ROTATION_270 has value 3 and
				// gives 90 degrees.
				matrix.postRotate(90 * (rotation - 2), centerX, centerY);
			}
			mTextureView.setTransform(matrix);
		} catch (NullPointerException ne) {
			Log.i("CameraAPI2Manager", "Permissions had been denied before camera launched");
		}
    }

    /**
     * Switches only on a real change, then runs the returned action after leaving the monitor.
     */
    private void setState(final ManagerStateEnum state) {
		ManagerStateAction action = ManagerStateAction.NONE;

		synchronized (mState) {
        	if (state != mState.get()) {
				action = mState.set(state);
        	}
        }
		mState.applyAction(action);
    }

	/**
	 * Conditional form: the switch happens only when the current state equals req_state, which
	 * keeps a late callback from overriding a newer state.
	 */
	private void setState(final ManagerStateEnum state, final ManagerStateEnum req_state) {
		ManagerStateAction action = ManagerStateAction.NONE;

		synchronized (mState) {
			final ManagerStateEnum curr_state = mState.get();
			if (curr_state == req_state && curr_state != state) {
				action = mState.set(state);
			} else {
				return;
			}
		}
		mState.applyAction(action);
	}

    @Override
    public boolean commandSetFlashlightMode(final boolean isEnable) {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "commandSetFlashlightMode");
		}

    	mCameraFlashlightMode.set(isEnable
    			? CameraMetadata.FLASH_MODE_TORCH
    					: CameraMetadata.FLASH_MODE_OFF
    			);
    	// The new mode takes effect at once only while RUNNING; otherwise it is used by the next
    	// session built.
    	restartSession();
		return true;
    }

    @Override
    public boolean commandUpdateDisplayOrientation() {
        return false;
    }

    @Override
    public boolean commandChangeDefaultCamera() {
		setCameraIndex(getDefaultCameraIndex());
    	return true;
    }

    @Override
    public boolean isIdle() {
        return mState.get() == ManagerStateEnum.IDLE;
    }

    @Override
    public boolean commandStopCamera() {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "commandStopCamera");
		}
		closeCamera();
		return true;
    }

    @Override
    public void updateCameraId() {
		if (App.getConfig().isDebug) {
			Log.i(TAG, "updateCameraId()");
		}
		setCameraIndex(getNextCameraIndex(mCameraIndex));
    }

    @Override
    public void changeVideoCaptureMode(final int mode) {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "changeVideoCaptureMode");
		}
		setCaptureResolution(mode);
		restartSession();
    }

    @Override
    public void clearCameraSettings() {
		// The next openCamera of a camera the manager already used keeps this -1 and has native
		// code choose the size again.
		videoCaptureMode = -1;
    }

    @Override
    public boolean commandSwitchCamera() {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "commandSwitchCamera");
		}
    	restartCamera();
    	return true;
    }

    /**
     * Example: with 2 tracked cameras, index 1 gives 0 and index 0 gives 1. When the system lists
     * 3 ids, the system count is used instead, so index 1 gives 2.
     */
    private int getNextCameraIndex(int current) {
		int ret = DEFAULT_CAMERA_ID;
		final int numberOfCameras = mCameraList.getAvailableCount();

		if (App.getConfig().isDebug) {
			Log.e(TAG, "numberOfCameras = " + String.valueOf(numberOfCameras));
		}

		// Prefer the system's camera count when it differs from the tracked one.
        try {
            final String[] cameraIdList = getCameraManager().getCameraIdList();

            if (cameraIdList.length != numberOfCameras) {
				return cameraIdList.length > 0 ? ++current % cameraIdList.length : DEFAULT_CAMERA_ID;
            }

        } catch (final CameraAccessException e) {
            e.printStackTrace();
        }

		if (numberOfCameras > 0) {
			ret = ++current % numberOfCameras;
		}
		return ret;
    }

    @Override
    public boolean commandPrepareCamera(final Camera1APIPreviewHolder<?> holder) {
    	surfaceHolder.set(holder);
    	return commandPrepareCamera();
    }

    @Override
    public boolean commandPrepareCamera() {
    	return true;
    }

    @Override
    public void initAvailableCameraParams() {
    }

    @Override
    public int getNumberOfCameras() {
		return mCameraList.getAvailableCount();
    }

    @Override
    public void onRunInBackground() {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "onRunInBackground");
		}
		closeCamera();
    }

    @Override
    public void onBackForeground() {
		try {
			startExecuting();
		} catch (final NullPointerException e) {
			e.printStackTrace();
		}
    }

	@Override
    public boolean isFlashlightModeEnabled() {
    	// Reports disabled until a mode has been set.
    	boolean result = false;
    	if (null != mCameraFlashlightMode.get()) {
    		result = mCameraFlashlightMode.get() == CameraMetadata.FLASH_MODE_TORCH;
    	}
    	return result;
    }

	@Override
	public void prepareTextureView(final TextureView textureView) {
		mTextureView = textureView;
	}

	@Override
	public String getStringCamerasInfo() {
		final StringBuilder sb = new StringBuilder();
        final int n = mCameraList.getAvailableCount();

		if (n > 0) {
			for (int i = 0; i < n; i++) {
				final String info = getInfo(mCameraList.getName(i));
				if (null != info) {
					sb.append(info);
					if (i < n - 1) {
						sb.append(", ");
					}
				}
			}
			return sb.toString();
		}
		return null;
	}

	@Override
	public void onExternalCameraTurnAngleHasBeenChangedByUser() {
		mExternalCameraRotationAngleHasBeenSpecifiedByUser = isRotationTurnAngleHasBeenSpecifiedByUser();
	}

	@Override
	public void onBuiltInCameraTurnAngleHasBeenChangedByUser() {
		mBuiltInCameraRotationAngleHasBeenSpecifiedByUser = isBuiltInCameraTurnAngleHasBeenSpecifiedByUser();
	}

	/**
	 * Returns null when any part is missing: no characteristics, no output sizes, no hardware
	 * level or an unknown level. A non-numeric id makes parseInt throw, which the catch also turns
	 * into null.
	 */
	private String getInfo(String camId) {
		final StringBuilder info = new StringBuilder();
		// Id "0" is labelled cam1, every other id cam2.
		info.append("cam").append((Integer.parseInt(camId) == 0 ? "1" : "2")).append(": ");
		CameraCharacteristics ch = null;
		try {
            ch = getCameraManager().getCameraCharacteristics(camId);
            if (null == ch) {
                return null;
            }

            StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			if (null != map) {
				final Size[] resolutions = map.getOutputSizes(SurfaceTexture.class);
				if (null == resolutions) {
					Log.i(TAG, "get CameraInfo failed for " + camId);
                    return null;
                }
                int maxW = 0;
                int maxH = 0;
                // A size replaces the kept one when either side is larger. Example: 1920x1080 then
                // 1440x1440 keeps 1440x1440, because 1440 is larger than 1080.
                for (final Size size : resolutions) {
                    if (maxW == 0 && maxH == 0) {
                        maxW = size.getWidth();
                        maxH = size.getHeight();
                    } else if (size.getWidth() > maxW
							|| size.getHeight() > maxH) {
                        maxW = size.getWidth();
                        maxH = size.getHeight();
                    }
                }
                info.append(String.valueOf(maxW)).append("x").append(String.valueOf(maxH));

				final String lensFacingInfo = getLensFacingInfo(ch, camId);
				info.append(" ").append(lensFacingInfo);

                Integer hwl = ch.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (hwl == null) {
					return null;
                }
                String hwLevelString = null;
                switch (hwl) {
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                        hwLevelString = "lim";
                        break;

                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                        hwLevelString = "full";
                        break;

                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                        hwLevelString = "legacy";
                        break;

                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                        hwLevelString = "3";
                        break;

                    default:
                        break;
                }
                if (null == hwLevelString) {
					return null;
				}
                info.append(", ").append("hw level: ").append(hwLevelString);
            }
        } catch (final Exception e) {
			e.printStackTrace();
            return null;
        }
        return info.toString();
    }

    /**
     * Reads the characteristics itself when none are passed; an unknown facing or a lookup failure
     * gives null.
     */
    private String getLensFacingInfo(@Nullable CameraCharacteristics ch, String camId) {
		String lensFacing = null;
		try {
			if (null == ch) {
                ch = getCameraManager().getCameraCharacteristics(camId);
            }
            final Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
            if (null == facing) {
                return null;
            }
            switch (facing) {
                case CameraCharacteristics.LENS_FACING_FRONT:
					lensFacing = App.getAppContext().getResources().getString(R.string.lens_facing_front);
                    break;
                case CameraCharacteristics.LENS_FACING_BACK:
					lensFacing = App.getAppContext().getResources().getString(R.string.lens_facing_back);
					break;
				case CameraCharacteristics.LENS_FACING_EXTERNAL:
					lensFacing = App.getAppContext().getResources().getString(R.string.lens_facing_external);
                    break;
            }
		} catch (final CameraAccessException e) {
			e.printStackTrace();
		}
		return lensFacing;
	}

	public ArrayList<String> getCamerasFacingInfo() {
		final ArrayList<String> facingInfo = new ArrayList<>();
		final int n = mCameraList.getAvailableCount();
		for (int i = 0; i < n; i++) {
			facingInfo.add(getLensFacingInfo(null, mCameraList.getName(i)));
		}
		return facingInfo;
	}

	/**
	 * Only IDLE can start: goState toward RUNNING succeeds from IDLE alone. On an immediate
	 * failure the state goes back to IDLE.
	 */
	public void startExecuting() {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "startExecuting");
		}
		
		synchronized (mState) {
			if (mState.goState(ManagerStateEnum.RUNNING)) {
				mState.set(ManagerStateEnum.OPENCAMERA);
			} else {
				Log.i(TAG, "Not idle in startExecuting()");
				return;
			}
		}

		if (!startExecutingInt()) {
			mState.set(ManagerStateEnum.IDLE);
			Log.e(TAG, "StartExecuting fail");
		}
	}

	/**
	 * Opens now when the texture is ready; otherwise it installs the listener and returns true
	 * while the state stays OPENCAMERA until the texture arrives.
	 */
	private boolean startExecutingInt() {
		if (App.getConfig().isDebug) {
			Log.e(TAG, "startExecutingInt");
		}

		if (mTextureView == null) {
			return false;
		}

		if (mTextureView.isAvailable()) {
			if (App.getConfig().isDebug) {
				Log.e(TAG, "mTextureView is available");
			}
			if (!openCamera(mTextureView.getWidth(), mTextureView.getHeight())) {
				return false;
			}
		} else {
			if (App.getConfig().isDebug) {
				Log.e(TAG, "setting SurfaceTextureListener");
			}
			mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
		}
		return true;
	}

	@Override
	public boolean isExternalCameraUsed() {
		// LENS_FACING_EXTERNAL exists from API 23 on, so earlier versions always report false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& mLensFacing == CameraMetadata.LENS_FACING_EXTERNAL) return true;
		return false;
	}

	@Override
	public Object getCameraPreviewParameters() {
		return mCameraPreviewParameters.get();
	}

	@Override
	public int getCameraId() {
		return mCameraId;
	}

    @Override
    public boolean isNeedCameraDataRotation() {
    	return App.getManagers().getData().getPreferenceHolder().isUseCameraSetDisplayOrientation();
    }

    @Override
    public boolean isFrontCameraRun() {
		return mLensFacing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public boolean isWaitForCameraStart() {
        return false;
    }

    @Override
    public void setWaitForCameraStart(boolean wait) {
		mWaitForCameraStart.set(wait);
	}

    @Override
    public boolean isSupportVideoFlash() {
        return mFlashSupported;
    }

	@Override
	public int[] getCameraAntibandingParams() {
		CameraCharacteristics info = null;
		try {
			info = SingletonHolder.HOLDER_INSTANCE.getCameraCharacteristics(String.valueOf(mCameraId));
		} catch (CameraAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info == null ? null : info.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
	}

	private Future<?> post(final Callable<?> command) {
		return mCameraExecutor.submit(command);
	}

    /**
     * Tasks queued but not yet started are dropped; a task already running is not stopped.
     */
    private Future<?> clearAndPost(final Callable<?> command) {
		clearTasks();
		return post(command);
	}

	private void clearTasks() {
		mCameraExecutor.getQueue().clear();
	}

	/**
	 * The card-board preference "1" picks the back camera, any other value the front. Returns -1
	 * with no cameras, and the last available index when none has the wanted facing.
	 */
	private int getDefaultCameraIndex() {
		int defaultCameraIndex = -1;
		final int defaultCameraDir = App.getManagers().getData().getPreferenceHolder().isUseCardBoard().equals("1")
				? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        final int numberOfCameras = mCameraList.getAvailableCount();

		boolean found = false;
		// The facing test runs in the update step after the body records i. Example with cameras
		// [back, front] looking for front: i=0 records 0, the test fails; i=1 records 1, the test
		// succeeds, the loop ends and 1 is returned.
		for (int i = 0; i < numberOfCameras && !found; found = mCameraCommand.getCameraFacing(mCameraList.getName(i)) == defaultCameraDir, ++i) {
			defaultCameraIndex = i;
		}

		return defaultCameraIndex;
	}

	public static CameraManager getCameraManager() {
		return SingletonHolder.HOLDER_INSTANCE;
	}

	//Singleton holder for Camera2 manager
	private static class SingletonHolder {
		/**
		 * The system camera service, fetched once when this holder class is first used.
		 */
		public static final CameraManager HOLDER_INSTANCE =
				(CameraManager) App.getAppContext().getSystemService(Context.CAMERA_SERVICE);
	}

	private static class CameraCommand21 {
		public CameraCharacteristics getCameraInfo(String cameraId) {
			CameraCharacteristics cam_char = null;
			try {
				cam_char = getCameraManager().getCameraCharacteristics(cameraId);
			} catch (final CameraAccessException e) {
				e.printStackTrace();
			}
			return cam_char;
		}

		@SuppressLint("InlinedApi")
		public int getCameraFacing(String cameraId) {
			final CameraCharacteristics cam_char = cameraId == null ? null : getCameraInfo(cameraId);
			return cam_char == null ? -1 : cam_char.get(CameraCharacteristics.LENS_FACING);
		}
	}

	/**
	 * Falls back to LEGACY whenever the level cannot be read or the OS is older than LOLLIPOP_MR1,
	 * so uncertainty reports true.
	 */
	static boolean isCameraHasLegacyHardwareLevel() {
		int cameraHardwareLevel = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				final CameraAPI2Manager instance = CameraAPI2Manager.getInstance();
				if (instance.mCameraIndex != DEFAULT_CAMERA_ID) {
					final String cameraId = instance.mCameraList.getName(instance.mCameraIndex);
					if (!TextUtils.isEmpty(cameraId)) {
						final CameraCharacteristics characteristics = getCameraManager().getCameraCharacteristics(cameraId);
						if (characteristics != null) {
							Integer hwl = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
							if (hwl != null) {
								cameraHardwareLevel = hwl;

								String ldesc;
								try {
									// Uses the level value as an index into the resource array for
									// the log text, and the plain number when the array is too
									// short.
									ldesc = hardwareLevelList.get(cameraHardwareLevel);
								} catch (final IndexOutOfBoundsException e) {
									ldesc = Integer.toString(cameraHardwareLevel);
								}
								Log.i(VideoManager.TAG, "Supported Hardware Level = " + ldesc);
							}
						}
					}
				}
			} catch (final CameraAccessException e) {
				e.printStackTrace();
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			} catch (final NullPointerException e) {
				e.printStackTrace();
			}
		}
		return (cameraHardwareLevel
				== CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
	}

	/**
	 * Tracks every camera id seen, in order of first sight; entries are never removed, only marked
	 * unavailable. Methods taking an int index count available entries only, while mMap gives each
	 * id's fixed position in mList.
	 */
	private class CameraDevicesList {
		private class CDListItem {
			public final String cameraId;
			public boolean available;

			CDListItem(String camId, boolean avail) {
				cameraId = camId;
				available = avail;
			}
		}

		private final Map<String, Integer> mMap = new HashMap<>();
		private final ArrayList<CDListItem> mList = new ArrayList<>();
		/**
		 * Number of entries marked available; setAvailable and setList keep it in step with the
		 * flags.
		 */
		private int mAvailableCount;

		public int getAvailableCount() {
			return mAvailableCount;
		}

		public int getIndex(final String cameraId) {
			synchronized (mList) {
				final Integer index = mMap.get(cameraId);
				return index == null ? -1 : index;
			}
		}

		public int getId(final int index) {
			final String cameraName = getName(index);
			if (cameraName != null && !cameraName.isEmpty()) {
				try {
					return Integer.valueOf(cameraName);
				} catch (final NumberFormatException e) {
					Log.e(TAG, "Camera name is " + cameraName);
				}
			}
			return DEFAULT_CAMERA_ID;
		}

		/**
		 * Must be called holding mList. Example: for [A available, B unavailable, C available],
		 * index 1 returns position 2. The counter advances only on available entries because of
		 * short-circuit evaluation.
		 */
		private int getIndexByAvailability(int index) {
			int curr = 0;
			int list_index = 0;

			if (index < mAvailableCount) {
				for (final CDListItem entry: mList) {
					if (entry.available && curr++ == index) {
						return list_index;
					}
					list_index++;
				}
			}
			return -1;
		}

		public String getName(final int index) {
			if (index >= 0) {
				synchronized (mList) {
					final int list_index = getIndexByAvailability(index);

					if (list_index < 0) {
						return null;
					}
					return mList.get(list_index).cameraId;
				}
			}
			return null;
		}

		/**
		 * Since only available entries are counted, this is true exactly when index is below the
		 * available count.
		 */
		public boolean isAvailable(final int index) {
			if (index >= 0) {
				synchronized (mList) {
					final int list_index = getIndexByAvailability(index);

					if (list_index < 0) {
						return false;
					}
					return mList.get(list_index).available;
				}
			}
			return false;
		}

		public boolean isAvailable(final String cameraId) {
			synchronized (mList) {
				final Integer index = mMap.get(cameraId);
				if (index  == null || index >= mList.size()) {
					return false;
				}
				return mList.get(index).available;
			}
		}

		/**
		 * An unknown id marked unavailable is ignored; an unknown id marked available is appended.
		 * A known id changes the count only when its flag really changes.
		 */
		public void setAvailable(final String cameraId, boolean available) {
			synchronized (mList) {
				final int add_index = mList.size();
				final Integer listIndex = mMap.get(cameraId);

				if (listIndex == null) {
					if (!available) {
						return;
					}
					mList.add(new CDListItem(cameraId, true));
					mMap.put(cameraId, new Integer(add_index));
					mAvailableCount++;
				} else {
					final CDListItem oldItem = mList.get(listIndex);

					if (oldItem.available != available) {
						if (available) {
							mAvailableCount++;
						} else {
							mAvailableCount--;
						}
						mList.set(listIndex, new CDListItem(cameraId, available));
					}
				}
			}
		}

		/**
		 * Adds only ids not yet known, all as available; ids missing from the new array keep their
		 * current entries.
		 */
		public void setList(final String[] availCameraList) {
			synchronized (mList) {
				int list_index = mList.size();
				for (final String cameraId : availCameraList) {
					if (mMap.get(cameraId) == null) {
						mList.add(new CDListItem(cameraId, true));
						mMap.put(cameraId, new Integer(list_index++));
						mAvailableCount++;
					}
				}
			}
		}
	}

	/**
	 * Switches the next reader to JPEG with 2 buffers and picks a new output file.
	 * STATE_TAKE_PICTURE also keeps the next startPreview from creating the frame reader.
	 */
	public void setUpCameraOutput() {
		mCameraImageCount = 2;
		mCameraImageFormat = ImageFormat.JPEG;

		mFile = AppFilesHelper.getUniqueTempImageFile();
		mImageReaderState = STATE_TAKE_PICTURE;
	}

	public void resetOutputToDefaults() {
		mCameraImageCount = 5;
		mCameraImageFormat = ImageFormat.YUV_420_888;

		mImageReaderState = STATE_DEFAULT;
	}

	public void takePicture() {
		captureStillPicture();
	}

	/**
	 * Builds a new session on the current device, so it needs mCamera with an opened device; per
	 * the Camera2 contract this closes the preview session, and its onClosed runs onSessionClosed.
	 * Any exception stops the camera.
	 */
	private void captureStillPicture() {
		try {
            // Fixed 640x480 stills, with the format and buffer count set by setUpCameraOutput.
            final ImageReader reader = ImageReader.newInstance(PIC_WIDTH, PIC_HEIGHT, mCameraImageFormat, mCameraImageCount);

			final List<Surface> outputSurfaces = new ArrayList<Surface>();
			outputSurfaces.add(reader.getSurface());
			// The preview surface is part of the session but not a target of the still request, so
			// only the reader receives the frame.
			outputSurfaces.add(new Surface(mTextureView.getSurfaceTexture()));

			reader.setOnImageAvailableListener(mStillImageListener, mCamera.dataHandler);

			final CaptureRequest.Builder captureBuilder = mCamera.device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureBuilder.addTarget(reader.getSurface());
			captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

			mCamera.device.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {

				@Override
				public void onConfigured(@NonNull final CameraCaptureSession session) {
					try {
						session.capture(captureBuilder.build(), captureListener, mCamera.dataHandler);
					} catch (final CameraAccessException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onConfigureFailed(@NonNull final CameraCaptureSession session) {
				}
			}, mCamera.dataHandler);
		} catch (final Exception e) {
			e.printStackTrace();
			commandStopCamera();
		}
	}

	private OnCaptureResultListener mSavingImageListener;
	private File mFile;

	private void restartPreview() {
		startPreview();
	}

	/**
	 * Each still image is written to mFile by an ImageSaver posted on the camera thread.
	 */
	private ImageReader.OnImageAvailableListener mStillImageListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(final ImageReader imageReader) {
			final Image image = imageReader.acquireNextImage();
			if (image != null) {
				mCamera.dataHandler.post(new ImageSaver(image, mFile));
			}
		}
	};

    /**
     * Writes one image's first plane to a file and closes the image in every case, so the reader's
     * buffer is returned even when writing fails.
     */
    private static class ImageSaver implements Runnable {

		/**
		 * The JPEG image
		 */
		private final Image mImage;
		/**
		 * The file we save the image into.
		 */
		private final File mFile;

		ImageSaver(final Image image, final File file) {
			mImage = image;
			mFile = file;
		}

		@Override
		public void run() {
			final ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
			final byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(mFile);
				output.write(bytes);
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				mImage.close();
				if (null != output) {
					try {
						output.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

    }

	/**
	 * Calls set directly, so any action it returns is dropped: a pending open is not started from
	 * here.
	 */
	public void resetStateToIdle() {
		mState.set(ManagerStateEnum.IDLE);
	}

    /**
     * After a still capture completes, the preview session is built again and the listener
     * receives the file; the saver may still be writing to it.
     */
    final CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, @NonNull final TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            restartPreview();

            if (mSavingImageListener != null) {
                mSavingImageListener.onCaptureResult(mFile);
            }
        }
    };

	public void setOnCaptureResultListener(final OnCaptureResultListener listener) {
		mSavingImageListener = listener;
	}

	public interface OnCaptureResultListener {
		void onCaptureResult(File file);
	}
}
