/*
 * Runs one Android camera through the legacy android.hardware.Camera API for video capture. It
 * opens the chosen camera and picks a preview size, asking the native side when no capture mode is
 * set. It then sets the fps range, antibanding and flash, sets the display orientation, attaches
 * the preview texture and hands frames to a buffered preview callback. Most command methods queue
 * stop/start work on a single-thread executor so it runs in order, while some lifecycle methods
 * call the synchronized stopCamera/startCamera directly on the caller's thread. State is shared
 * through atomics: the open Camera (static), the camera id, preview parameters and orientation
 * (also held by the callback), and flags for running, waiting, facing and flash.
 */
package com.vc.hwlib.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.WindowManager;

import com.vc.app.App;
import com.vc.data.CameraError;
import com.vc.data.preference.PreferencesManager;
import com.vc.intent.EventCameraCountChanged;
import com.vc.intent.EventCameraTaskFinished;
import com.vc.intent.EventCaptureModeChanged;
import com.vc.interfaces.ICameraManager;
import com.vc.interfaces.IPreferenceHolder;
import com.vc.interfaces.observer.OnCameraErrorsCheckFinished;
import com.vc.jnilib.SendStatesToJniHelper;
import com.vc.jnilib.convention.JniMethodConvention;
import com.vc.utils.ConfigurationHelper;
import com.vc.videochat.R;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class CameraAPI1Manager implements ICameraManager
{
	private static final String TAG = CameraAPI1Manager.class.getSimpleName();
	/**
	 * Static, so every instance of the manager sees the same open Camera; null whenever no camera
	 * is held. stopCamera takes it out with compareAndSet so a given camera is released by only
	 * one caller.
	 */
	private static AtomicReference<Camera> mCamera = new AtomicReference<>();
	private final CameraCommand17 mCameraCommand;
	/**
	 * Degrees last passed to setDisplayOrientation. The preview callback holds this same
	 * reference, and runPreview compares it with a freshly computed rotation to decide whether the
	 * start succeeded.
	 */
	private final AtomicInteger mDisplayOrientation;
	/**
	 * Size and format of the current or last chosen preview. It starts as INVALID and is replaced
	 * only by a valid selection; allocateBuff sizes frame buffers from it and the preview callback
	 * reads the same reference.
	 */
	private final AtomicReference<CameraPreviewParameters> mCameraPreviewParameters;
	private final CameraPreviewCallback cameraDataHandler;
	/**
	 * One worker thread and an unbounded queue, so posted camera tasks run one at a time in
	 * submission order; isIdle reads its active count and clearTasks empties its queue.
	 */
	private final ThreadPoolExecutor mCameraExecutor;

	/**
	 * Index passed to Camera.open; it is -1 when no camera exists.
	 */
	private final AtomicInteger mCameraId;
	/**
	 * True only after runPreview started the preview with the expected orientation; every
	 * stopCamera clears it.
	 */
	private final AtomicBoolean mCameraPreviewRun;
	/**
	 * Set when a start threw or the preview could not be started, for example because no usable
	 * holder was given.
	 */
	private final AtomicBoolean mWaitForCameraStart;
	/**
	 * Gate for saveError: errors are collected only while this is true, and it starts false.
	 */
	private final AtomicBoolean checkErrors;
	/**
	 * Rewritten by every getCameraInfo call from the facing of mCameraId.
	 */
	private final AtomicBoolean mIsFrontCameraRunning;
	private final AtomicBoolean mIsSupportVideoFlashMode;
	/**
	 * Marks that a preview target was handed over; onBackForeground restarts the camera only while
	 * it is true, and clearCameraSettings resets it.
	 */
	private final AtomicBoolean mIsSurfaceAcquired;
	private final AtomicReference<String> mCameraColorEffect;
	/**
	 * Null until commandSetFlashlightMode runs; runPreview applies it only when the camera lists
	 * that mode.
	 */
	private final AtomicReference<String> mCameraFlashlightMode;
	
	private final AtomicReference<VideoSize> mCameraPreviewSize;
	/**
	 * Holder whose texture receives the preview; runPreview starts the preview only when one is
	 * set and usable.
	 */
	private final AtomicReference<Camera1APIPreviewHolder<?>> surfaceHolder;
	/**
	 * Errors saved by saveError while checkErrors is true.
	 */
	private final AtomicReference<ArrayList<CameraError>> cameraErrorsList;
	private final AtomicReference<CameraParametersHelper> cameraParamHelper;
	private final AtomicReference<OnCameraErrorsCheckFinished> cameraErrorsCheckFinishedCallback;

	/**
	 * Positions in antibandingStringValues of the modes the camera supports, filled by
	 * initAvailableCameraParams; null when the camera's parameters could not be read.
	 */
	private int[] availableAntibanding = null;
	/**
	 * Read from the app resources when the object is built; an entry's position is the int
	 * reported by getCameraAntibandingParams.
	 */
	String []antibandingStringValues  = App.getAppContext().getResources().getStringArray(R.array.anti_banding_params);
	
	private SendStatesToJniHelper paramsSender = new SendStatesToJniHelper();

	/**
	 * The singleton is built when this holder class is first loaded, which happens on the first
	 * getInstance call.
	 */
	private static class CameraAPI1ManagerHolder
	{
		public static CameraAPI1Manager INSTANCE = new CameraAPI1Manager();
	}

	public static CameraAPI1Manager getInstance()
	{
		if( CameraAPI1ManagerHolder.INSTANCE == null )
		{
			CameraAPI1ManagerHolder.INSTANCE = new CameraAPI1Manager();
		}
		return CameraAPI1ManagerHolder.INSTANCE;
	}

	/**
	 * The field order matters: mCameraCommand must exist before getDefaultCameraId runs, because
	 * it counts cameras and reads their facing. Building an instance also reads preferences
	 * through App, so the app's managers must already be set up.
	 */
	public CameraAPI1Manager()
	{
		mCameraCommand = new CameraCommand17();
		mDisplayOrientation = new AtomicInteger(0);
		mCameraPreviewParameters = new AtomicReference<>( CameraPreviewParameters.INVALID );

		// The callback gets the same atomic references, so it sees each new preview size and
		// orientation without being told.
		cameraDataHandler = new CameraPreviewCallback(mCameraPreviewParameters, mDisplayOrientation);

		mCameraExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		mCameraId = new AtomicInteger( getDefaultCameraId() );
		mCameraPreviewRun = new AtomicBoolean(false);
		mWaitForCameraStart = new AtomicBoolean(false);
		checkErrors = new AtomicBoolean(false);
		mIsFrontCameraRunning = new AtomicBoolean(false);
		mIsSupportVideoFlashMode = new AtomicBoolean(false);
		mIsSurfaceAcquired = new AtomicBoolean(false);
		mCameraColorEffect = new AtomicReference<String>();
		
		mCameraFlashlightMode = new AtomicReference<String>();
		mCameraPreviewSize = new AtomicReference<VideoSize>();
		surfaceHolder = new AtomicReference<Camera1APIPreviewHolder<?>>();
		cameraErrorsList = new AtomicReference<ArrayList<CameraError>>( new ArrayList<CameraError>() );
		cameraParamHelper = new AtomicReference<CameraAPI1Manager.CameraParametersHelper>( new CameraParametersHelper() );
		cameraErrorsCheckFinishedCallback = new AtomicReference<OnCameraErrorsCheckFinished>();
	}

	/**
	 * Walks the cameras until one faces the wanted way: back when the cardboard preference is "1",
	 * front otherwise. Example: camera 0 faces back, camera 1 front, preference "0" gives i=0 (no
	 * match) then i=1 (match), so 1. If no camera matches, the last index is returned; with zero
	 * cameras the result is -1.
	 */
	public int getDefaultCameraId()
	{
		int defCameraId = -1;
		int defaultCameraFacing = App.getManagers().getData().getPreferenceHolder().isUseCardBoard().equals("1") ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		int numberOfCameras = mCameraCommand.getCamerasCount();
		boolean cameraIsSet = false;
		for( int i = 0; i < numberOfCameras && !cameraIsSet; ++i )
		{
			defCameraId = i;
			cameraIsSet = mCameraCommand.getCameraFacing( i ) == defaultCameraFacing;
		}
		return defCameraId;
	}
	/**
	 * Keeps startCamera from opening a camera twice. Only stopCamera clears it.
	 */
	private AtomicBoolean isAlreadyStarted = new AtomicBoolean(false);
	/**
	 * Makes sure the capturer states go to the native side asynchronously once, after the first
	 * start that succeeds.
	 */
	private AtomicBoolean m_captureParametersSent = new AtomicBoolean(false);
	private PreferencesManager mPreferencesManager;

	/**
	 * Returns false at once if a start already happened. Otherwise it opens mCameraId and runs the
	 * preview, returning true only when the preview really started. A thrown exception is saved
	 * through saveStartError and leaves isAlreadyStarted false, so a later call tries again.
	 */
	private synchronized boolean startCamera()
	{
		if( isAlreadyStarted.get() )
		{
			return false;
		}
		int cameraId = mCameraId.get();
		boolean result = false;
		try
		{
			mCamera.set(mCameraCommand.open(cameraId));
			if( null != mCamera.get() )
			{
				result = runPreview( mCamera.get().getParameters() );
			}
			// Set even when open gave null or the preview did not start, so a new attempt needs
			// stopCamera first.
			isAlreadyStarted.set(true);
		}
		catch( Exception e )
		{
			saveStartError( e );
		}

		if( result && !m_captureParametersSent.get() )
		{
			paramsSender.sendVideoCapturerStatesAsync();
			m_captureParametersSent.set(true);
		}
		// Called for its side effect: the handler gets the user angle stored for the facing just
		// read, whether or not the start worked.
		isBuiltInCameraTurnAngleHasBeenSpecifiedByUser();
		return result;
	}

	/**
	 * Re-applies the orientation only while a preview runs; otherwise nothing happens. Either way
	 * it returns true.
	 */
	private boolean setCameraUpdateDisplayOrientation()
	{
		if( mCameraPreviewRun.get() )
		{
			setDisplayOrientation( getCameraInfo() );
		}
		return true;
	}

	/**
	 * Opens the given camera only to read its parameters and releases it at once, leaving
	 * mCamera null. Returns null when opening fails, open gives null, or reading throws.
	 */
	public Camera.Parameters startStopCameraForParams( int cameraId )
	{
		try
		{
			mCamera.set(mCameraCommand.open(cameraId));
		}
		catch( Exception e )
		{
			return null;
		}
		
		if( null != mCamera.get() )
		{
			try
			{
				Camera.Parameters parameters = mCamera.get().getParameters();
				mCamera.get().release();
				mCamera.set(null);
				return parameters;
			}
			catch( Exception e )
			{
			}
		}
		return null;
	}

	/**
	 * Expects mCamera to hold an open camera; startCamera calls it only after checking that.
	 * Parameters are changed locally and applied in one setParameters call, then the buffered
	 * callback and the texture are attached and the preview is started.
	 */
	private boolean runPreview(final Camera.Parameters cameraParameters)
	{
		try
		{
			boolean result = false;
			// Read first so mIsFrontCameraRunning is current before it is passed to the size
			// selection.
			Camera.CameraInfo cameraInfo = getCameraInfo();
			CameraPreviewParameters cameraPreviewParameters = selectCameraPreviewParameters( cameraParameters,
					mIsFrontCameraRunning.get() );
			if( cameraPreviewParameters.isValid() )
			{
				mCameraCommand.dumpParameters( cameraParameters );
				List<int[]> fpslist = cameraParameters.getSupportedPreviewFpsRange();
				// Pick the range with the highest max fps, the narrowest one among equals
				int bestIndex = -1;
				int maxFPS = 0;
				int maxMin = 0;
				int maxDt = -1;
				// Example: ranges [15000,30000], [30000,30000], [7000,24000]. The first sets max
				// 30000 with width 15000. The second has the same max and width 0, so it wins. The
				// third has a lower max, so the result is 30000..30000.
				for( int i = 0; i < fpslist.size(); ++i )
				{
					int min = fpslist.get( i )[0];
					int max = fpslist.get( i )[1];
					if( max > maxFPS )
					{
						bestIndex = i;
						maxFPS = max;
						maxMin = min;
						maxDt = maxFPS - maxMin;
					}
					else if( max == maxFPS )
					{
						int dtCur = max - min;
						if( dtCur < maxDt )
						{
							bestIndex = i;
							maxFPS = max;
							maxMin = min;
							maxDt = maxFPS - maxMin;
						}
					}
				}
				// A range whose minimum is 0 is not applied, so the camera keeps its default
				// range.
				if( -1 != bestIndex && maxFPS > 0 && maxMin > 0 )
				{
					String debugStr = new StringBuilder( "camera fps range: " )
							.append( fpslist.get( bestIndex )[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] ).append( ".." )
							.append( fpslist.get( bestIndex )[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] ).toString();
					cameraParameters.setPreviewFpsRange( fpslist.get( bestIndex )[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
							fpslist.get( bestIndex )[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] );
				}

				List<String> flashModes = cameraParameters.getSupportedFlashModes();

				List<String> antiBandingParams = cameraParameters.getSupportedAntibanding();
				// A preference of "0" skips antibanding; otherwise the stored value is set only
				// when the camera lists that exact string.
				boolean useAntibandingFromSetting = isUseAntibandingFromSetting();
				if( antiBandingParams != null && useAntibandingFromSetting )
				{
					if( antiBandingParams.contains( getPreferenceHolder().getAntibandingParam() ) )
					{
						cameraParameters.setAntibanding( getPreferenceHolder().getAntibandingParam() );
					}
				}
				// Recomputed at every start, so the torch flag follows the camera currently open.
				boolean flashModeAccessible = flashModes != null && flashModes.contains( Camera.Parameters.FLASH_MODE_TORCH );
				mIsSupportVideoFlashMode.set( flashModeAccessible );
				cameraParameters.setPreviewSize( cameraPreviewParameters.cameraImageSize.width, cameraPreviewParameters.cameraImageSize.height );
				cameraParameters.setPreviewFormat( cameraPreviewParameters.cameraImageFormat );

				String flashlightMode = mCameraFlashlightMode.get();
				if( flashlightMode != null && flashModes != null && flashModes.contains( flashlightMode ) )
				{
					cameraParameters.setFlashMode( flashlightMode );
				}

				// Parameters are applied before any callback is attached. The buffered callback is
				// detached while the handler runs execute and initCameraBuffer, and is attached
				// again only after the orientation is set.
				mCamera.get().setParameters( cameraParameters );
				mCamera.get().setPreviewCallbackWithBuffer(null);
				cameraDataHandler.execute();
				cameraDataHandler.initCameraBuffer( mCamera.get() );

				setDisplayOrientation(cameraInfo);

				final Camera1APIPreviewHolder<?> previewHolder = surfaceHolder.get();
				mCamera.get().setPreviewCallbackWithBuffer(cameraDataHandler);
				mCamera.get().setErrorCallback(cameraDataHandler);

				if(previewHolder != null) {
					// The holder is checked against the size just selected. If it is not usable,
					// only its aspect ratio is updated; the preview is not started, so result
					// stays false and the manager waits for the camera.
					if(previewHolder.isUsable(mCameraPreviewParameters.get().cameraImageSize))
					{
						// The rotation is computed again here; if the display turned after
						// setDisplayOrientation, the two differ and the start counts as failed.
						result = mCameraCommand.setPreviewTextureAndStart( mCamera.get(), previewHolder ) && mDisplayOrientation.get() == getPreviewRotation( cameraInfo );
					} else {
						previewHolder.updateAspectRatio();
					}

				}

				mWaitForCameraStart.set( !result );
				mCameraPreviewRun.set( result );
			}
			else
			{
				// An invalid selection leaves the running and waiting flags as they were; only an
				// error is saved.
				String msg = "invalid parameters = " + cameraPreviewParameters;
				CameraError startCameraErr = new CameraError( "startCamera" );
				startCameraErr.setErrorText( msg );
				saveError( startCameraErr );
			}
			return result;
		}
		catch( Exception ex )
		{
			saveStartError( ex );
		}
		return false;
	}

	/**
	 * A start that threw is saved as an error, and the manager keeps waiting for the camera.
	 */
	private void saveStartError( Exception e )
	{
		CameraError err = new CameraError( "startCamera" );
		err.setExceptionStackTrace( CameraError.getExceptionStackTrace( e ) );
		saveError( err );
		mWaitForCameraStart.set( true );
	}

	/**
	 * Package-private, for callers in this package; the buffer size follows the current preview
	 * parameters.
	 */
	void allocateBuff(Frame frame)
	{
		frame.cameraData = mCameraPreviewParameters.get().allocateCameraFrameBuffer();
	}

	@SuppressWarnings("deprecation")
	private void setDisplayOrientation( Camera.CameraInfo cameraInfo )
	{
		int degrees = getPreviewRotation( cameraInfo );
		mCameraCommand.setDisplayOrientation( mCamera.get(), degrees );
		mDisplayOrientation.set( degrees );
	}
	
	/**
	 * Turns the display rotation into the degrees for setDisplayOrientation. Front-facing example:
	 * sensor 270, display ROTATION_90 gives (270+90)%360=0, then (360-0)%360=0. Back-facing
	 * example: sensor 90, ROTATION_0 gives (90-0+360)%360=90. A rotation value outside the four
	 * cases counts as 0 degrees.
	 */
	@SuppressWarnings("deprecation")
	private int getPreviewRotation( Camera.CameraInfo info )
	{
	    WindowManager wm = (WindowManager)App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
	    int rotation = wm.getDefaultDisplay().getRotation();
	    int degrees = 0;
	    switch (rotation)
	    {
	        case Surface.ROTATION_0: degrees = 0; break;
	        case Surface.ROTATION_90: degrees = 90; break;
	        case Surface.ROTATION_180: degrees = 180; break;
	        case Surface.ROTATION_270: degrees = 270; break;
	    }
	    int result;
	    if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
	    {
	        result = (info.orientation + degrees) % 360;
	        result = (360 - result) % 360;  // compensate the mirror
	    }
	    else
	    { // back-facing
	        result = (info.orientation - degrees + 360) % 360;
	    }
	    return result;
	}

	/**
	 * Also refreshes mIsFrontCameraRunning as a side effect; runPreview and
	 * setCameraUpdateDisplayOrientation rely on that.
	 */
	private Camera.CameraInfo getCameraInfo()
	{
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId.get(), cameraInfo);
		mIsFrontCameraRunning.set( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT );
		return cameraInfo;
	}

	/**
	 * Sizes under 640x480 are dropped first, so a stored capture mode or the native index must
	 * point into this filtered list, not the camera's full list; a stored mode beyond it (one
	 * chosen for another camera) is chosen again. A negative index gives INVALID.
	 * Only a valid result is stored in mCameraPreviewParameters.
	 */
	private CameraPreviewParameters selectCameraPreviewParameters( Camera.Parameters cameraParameters, boolean facingFront )
	{
		CameraPreviewParameters result = null;
		if( cameraParameters == null )
		{
			result = CameraPreviewParameters.INVALID;
		}
		else
		{
			// The format is always NV21.
			int cameraImageFormat = ImageFormat.NV21;

			List<VideoSize> videoSizesList = cameraParamHelper.get().getVideoSizeList( cameraParameters );
			List<VideoSize> filteredVideoSizesList = new ArrayList<VideoSize>();
			for ( VideoSize size : videoSizesList)
			{
				if( size.width >= MIN_PREVIEW_WIDTH && size.height >= MIN_PREVIEW_HEIGHT )
									filteredVideoSizesList.add(size);
			}
			int idx = newCaptureMode;
			if ( newCaptureMode < 0 || newCaptureMode >= filteredVideoSizesList.size() ) {

				// No mode chosen yet, or none of this camera's: let the native side pick one of the
				// supported resolutions
				JniMethodConvention jniLib = App.getManagers().getAppLogic().getJniManager();
				jniLib.BeginCameraEnumerate(false);
				
				for ( int j = 0; j < filteredVideoSizesList.size(); j++)
				{
					// Each resolution is pushed with the same fps: the highest maximum the camera
					// lists.
					jniLib.PushCameraResolution(cameraImageFormat, filteredVideoSizesList.get(j).width, filteredVideoSizesList.get(j).height, getMaxFps(cameraParameters));
				}
				jniLib.EndCameraEnumerate();
				
				// The index the native side returns counts within the filtered list. Example: the
				// camera lists 320x240, 640x480 and 1280x720, so the filtered list is [640x480,
				// 1280x720]. Mode 1 picks 1280x720 directly, while mode 2 or -1 defers to the
				// native choice.
				idx = jniLib.GetCameraPreviewSizeIndex();

			}

			if ( idx >= 0 ) {
				VideoSize videoSize = filteredVideoSizesList.get(idx);
				result = new CameraPreviewParameters( videoSize, cameraImageFormat, facingFront );
				mCameraPreviewParameters.set(result);
			}
			else
				result = CameraPreviewParameters.INVALID;
		}
		return result;
	}
	private static final int MIN_PREVIEW_WIDTH = 640;
	private static final int MIN_PREVIEW_HEIGHT = 480;
	
	/**
	 * Returns the highest maximum over all supported ranges, or 0 when none are listed. Example:
	 * [15000,30000] and [7000,24000] give 30000.
	 */
	private int getMaxFps( Camera.Parameters cameraParameters )
	{
		List<int[]> fpslist = cameraParameters.getSupportedPreviewFpsRange();
		int maxFPS = 0;
		for ( int i = 0 ; i < fpslist.size(); i++ )
		{
			int max = fpslist.get(i)[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
			if ( max > maxFPS )
			{
				maxFPS = max;
			}
			else if( max == maxFPS )
			{
				maxFPS = max;
			}
		}
		return maxFPS;
	}
	/**
	 * Starts only when the stop finished without an exception; if the old camera failed to
	 * release, no start is tried.
	 */
	private  boolean prepareCamera()
	{
		return stopCamera() && startCamera() ;
	}

	/**
	 * compareAndSet lets only one caller release a given camera. The error callback is removed
	 * first, then the preview is stopped before the buffered callback is cleared, and release
	 * comes last. The run flag, the handler's queue and isAlreadyStarted are reset even when no
	 * camera was held. It returns false only when releasing threw.
	 */
	private synchronized boolean stopCamera()
	{
		CameraError err = null;
		Camera camera = mCamera.get();
		if( null != camera && mCamera.compareAndSet(camera, null) )
		{
			try
			{
				camera.setErrorCallback(null);
				camera.stopPreview();
				camera.setPreviewCallbackWithBuffer(null);
				camera.release();
			}
			catch( Exception e )
			{
				err = new CameraError( "stopCapture" );
				err.setExceptionStackTrace( CameraError.getExceptionStackTrace( e ) );
			}
		}
		mCameraPreviewRun.set(false);

		cameraDataHandler.clearQueue();
		saveError(err);
		isAlreadyStarted.set(false);
		return null == err;
	}

	/**
	 * A null error, from a stop that went well, is ignored.
	 */
	private void saveError( CameraError err )
	{
		if( null != checkErrors && checkErrors.get() && cameraErrorsList.get() != null && err != null )
		{
			cameraErrorsList.get().add( err );
		}
	}

	public void setCameraColorEffect( String colorEffect )
	{
		mCameraColorEffect.set( colorEffect );
	}

	/**
	 * The new mode is stored first, so a later start picks it up. While the conference manager is
	 * idle nothing restarts. Otherwise the camera restarts on the executor, because flash is
	 * applied only in runPreview. The method always returns true.
	 */
	@Override
	public boolean commandSetFlashlightMode(boolean flashlightOn)
	{
		String newFlashlightMode = flashlightOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		String oldFlashlightMode = mCameraFlashlightMode.getAndSet(newFlashlightMode);

		if(App.getManagers().getAppLogic().getConferenceManager().isIdle())
		{
			return true;
		}

		// A restart happens when the torch is turned on for the first time (old null) or when the
		// mode changes between torch and off. Turning off with no earlier mode, or repeating the
		// same mode, does nothing.
		if (flashlightOn && oldFlashlightMode == null || oldFlashlightMode != null && !oldFlashlightMode.equals(newFlashlightMode)) {
			post(new Callable<Void>() 
			{
				@Override
				public Void call() 
				{
					stopCamera();
					startCamera();
					return null;
				}
			} );
		}

		return true;
	}

	public void setCameraPreviewSize( VideoSize size )
	{
		this.mCameraPreviewSize.set( size );
	}

	public void setCameraErrorsCheckCallback( OnCameraErrorsCheckFinished callback )
	{
		this.cameraErrorsCheckFinishedCallback.set( callback );
	}

	/**
	 * Runs the command on the camera's thread; once it has run, the call screen is told.
	 */
	private Future<?> post(final Callable<?> command)
	{
		return mCameraExecutor.submit( () -> {
			Object result = command.call();
			// The event goes out only when the command returns normally; if it throws, the
			// exception stays in the returned Future and no event is posted.
			EventBus.getDefault().post( new EventCameraTaskFinished() );
			return result;
		} );
	}

	/**
	 * Only tasks still queued are dropped; a task already running on the worker finishes.
	 */
	private Future<?> clearAndPost(final Callable<?> command)
	{
		clearTasks();
		return post(command);
	}

	@Override
	public boolean isIdle ()
	{
		// Counts only a task that is being run; tasks waiting in the queue do not make this false.
		return 0 == mCameraExecutor.getActiveCount();
	}

	@Override
	public boolean isExternalCameraUsed()
	{
		return false;
	}

	private void clearTasks()
	{
		mCameraExecutor.getQueue().clear();
	}

	@Override
	public CameraPreviewParameters getCameraPreviewParameters()
	{
		return mCameraPreviewParameters.get();
	}

	@Override
	public boolean isWaitForCameraStart()
	{
		return mWaitForCameraStart.get();
	}

	@Override
	public void setWaitForCameraStart( boolean wait )
	{
		mWaitForCameraStart.set( wait );
	}

	public boolean isCameraPreviewRunned()
	{
		return mCameraPreviewRun.get();
	}

	@Override
	public boolean isSupportVideoFlash()
	{
		return mIsSupportVideoFlashMode.get();
	}

	@Override
	public int[] getCameraAntibandingParams()
	{
		// Opens and releases the camera on every call to read its antibanding modes.
		initAvailableCameraParams();
		return availableAntibanding;
	}


	@Override
	public boolean isNeedCameraDataRotation()
	{
		return App.getManagers().getData().getPreferenceHolder().isUseCameraSetDisplayOrientation();
	}

	@Override
	public boolean isFrontCameraRun()
	{
		return this.mIsFrontCameraRunning.get();
	}

	@Override
	public boolean commandUpdateDisplayOrientation()
	{
		post( new Callable<Void>() 
		{
			@Override
			public Void call() 
			{
				setCameraUpdateDisplayOrientation();
				return null;
			}
		} );
		return true;
	}

	/**
	 * Only picks the id; an open camera keeps running until it is next restarted.
	 */
	@Override
	public boolean commandChangeDefaultCamera()
	{
		mCameraId.set(getDefaultCameraId());
		return true;
	}

	@Override
	public int getCameraId()
	{
		return mCameraId.get();
	}

	@Override
	public boolean commandStopCamera()
	{
		// Queued tasks are dropped first, so no start that is still pending can run after this
		// stop.
		clearAndPost( new Callable<Void>() 
		{
			@Override
			public Void call() 
			{
				stopCamera();
				return null;
			}
		} );
		return true;
	}

	/**
	 * Moves to the next camera in a cycle, for example id 1 of 2 cameras becomes 0. The camera is
	 * not restarted here.
	 */
	@Override
	public void updateCameraId()
	{
		mCameraId.set( getNextCameraId( mCameraId.get() ) );
	}
	/**
	 * An index into the filtered size list used by selectCameraPreviewParameters; -1 lets the
	 * native side choose. It is a plain int, written here and read on whichever thread starts the
	 * camera.
	 */
	private int newCaptureMode = -1;
	@Override 
	public void changeVideoCaptureMode(int mode )
	{
		// Only a running camera starts again with the new mode; a stopped one takes it at its
		// next start.
		boolean wasRunning = null != mCamera.get();
		// Runs on the caller's thread, not the executor. wasRunning must be read before this call
		// because stopCamera nulls mCamera.
		stopCamera();
		newCaptureMode = mode;
		if(ConfigurationHelper.isAndroidTvMode(App.getAppContext()))
		{
			EventBus.getDefault().post(new EventCaptureModeChanged());
		}
		if( wasRunning )
		{
			startCamera();
		}
	}
	CameraPreviewCallback getCameraDataHandler()
	{
		return cameraDataHandler;
	}
	@Override
	public void clearCameraSettings()
	{
		// Back to -1, so the next start asks the native side for a size again.
		newCaptureMode = -1;
		mIsSurfaceAcquired.set(false);
		cameraDataHandler.unregisterCallbacks();
	}

	@Override
	public void prepareTextureView(TextureView textureView)
	{
		// Only marks a preview target as acquired; the view itself is not kept or used.
		mIsSurfaceAcquired.set(true);
	}

	/**
	 * Joins each camera's getInfo text with ", " and returns null when there are no cameras. Each
	 * entry opens and releases that camera.
	 */
	@Override
	public String getStringCamerasInfo()
	{
		StringBuilder sb = new StringBuilder();
		int n = getNumberOfCameras();
		if( n > 0 )
		{
			for( int i = 0; i < n; ++i )
			{
				String s = getInfo( i );
				if( null != s )
				{
					sb.append( s );
					if( i < n-1 )
					{
						sb.append( ", " );
					}
				}
			}
			return sb.toString();
		}
		return null;
	}

	@Override
	public void onExternalCameraTurnAngleHasBeenChangedByUser()
	{
		// Do nothing.
	}

	private PreferencesManager getPreferencesManager()
	{
		if( null == mPreferencesManager )
		{
			// Created on first use, so it is not built until a turn angle is needed.
			mPreferencesManager = new PreferencesManager( App.getAppContext() );
		}
		return mPreferencesManager;
	}

	private boolean isBuiltInCameraTurnAngleHasBeenSpecifiedByUser()
	{
		// 555 marks an angle the user has not specified; the frames' handler is told it too, so
		// that it keeps no angle of the other camera or one the user has cleared
		int specifiedBuiltInCameraTurnAngle = mIsFrontCameraRunning.get()
				? getPreferencesManager().getSpecifiedBuiltInCamera1TurnAngle()
				: getPreferencesManager().getSpecifiedBuiltInCamera2TurnAngle();
		cameraDataHandler.onAngleHasBeenChangedByUser( specifiedBuiltInCameraTurnAngle );
		return CameraPreviewCallback.NO_USER_ANGLE != specifiedBuiltInCameraTurnAngle;
	}

	@Override
	public void onBuiltInCameraTurnAngleHasBeenChangedByUser()
	{
		isBuiltInCameraTurnAngleHasBeenSpecifiedByUser();
	}

	/**
	 * Builds text such as "cam1: 1280x720 back, hw level: legacy". Id 0 is labelled cam1 and every
	 * other id cam2. The size is replaced whenever either side exceeds the current one: 1280x720
	 * and then 960x1080 ends with 960x1080. Any failure gives null.
	 */
	private String getInfo( int camId )
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "cam" ).append( camId == 0 ? "1" : "2" ).append( ": " );
		try
		{
			Camera.Parameters parameters = startStopCameraForParams( camId );
			if( null == parameters )
			{
				return null;
			}
			List<VideoSize> videoSizesList = cameraParamHelper.get().getVideoSizeList( parameters );

			if( null == videoSizesList )
			{
				return null;
			}
			int w = 0, h = 0;
			for ( VideoSize size : videoSizesList ) {
				if ( w == 0 && h == 0 )  {
					w  = size.width;
					h = size.height;
				}
				else if( size.width > w || size.height > h )  {
					w  = size.width;
					h = size.height;					
				}
			}
			sb.append(String.valueOf(w)).append("x").append(String.valueOf(h));
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo( camId, cameraInfo );
			boolean isFrontCamera = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			sb.append( " " ).append( isFrontCamera ? "frontal" : "back" );

			sb.append( ", " ).append( "hw level: legacy" );

		}catch( Exception e )
		{
			return null;
		}
		return sb.toString();
	}

	@Override
	public boolean commandSwitchCamera()
	{
		// Restarts with whatever mCameraId holds, so the id has to be changed, for example by
		// updateCameraId, before this runs. The states are then sent on the worker thread.
		post( () -> {

				stopCamera();
				startCamera();

				paramsSender.sendVideoCapturerStates();

				return null;
		});
		return true;
	}

	/**
	 * Wraps around the camera count: with 3 cameras, 2 becomes 0; with none the result is -1.
	 */
	private int getNextCameraId( int currentCameraId )
	{
		int cameraId = -1;
		int cameras = mCameraCommand.getCamerasCount();
		if( cameras > 0 )
		{
			currentCameraId += 1;
			cameraId = currentCameraId % cameras;
		}
		return cameraId;
	}

	@Override
	public boolean commandPrepareCamera(Camera1APIPreviewHolder<?> holder )
	{
		// The holder is stored before the restart so runPreview can attach its texture.
		mIsSurfaceAcquired.set(true);
		surfaceHolder.set(holder);
		return commandPrepareCamera();
	}

	@Override
	public boolean commandPrepareCamera()
	{
		// Runs the stop and start on the caller's thread; the result is ignored and true is
		// returned.
		prepareCamera();
		return true;
	}

	@Override
	public void initAvailableCameraParams()
	{
		// Reads the parameters of the current camera id through a short open and release.
		Camera.Parameters parameters = startStopCameraForParams( getCameraId() );

		if (parameters != null) 
		{
			List<String> antiBanding = parameters.getSupportedAntibanding();
			convertAntibandingListToArray(antiBanding);
		}
		else
			{
				availableAntibanding = null;
			}
	}

	@Override
	public int getNumberOfCameras()
	{
		return mCameraCommand.getCamerasCount();
	}

	@Override
	public void onRunInBackground()
	{
		// A stop happens only while a camera is held.
		if (mCamera.get() == null) {
			return;
		}
		stopCamera();
	}

	@Override
	public void onBackForeground()
	{
		// Restarts only when a preview target was handed over earlier.
		if( mIsSurfaceAcquired.get() )
		{
			startCamera();
		}
	}

	@Override
	public boolean isFlashlightModeEnabled()
	{
		// True only for the torch mode; off or not yet set gives false.
		if (null != mCameraFlashlightMode.get()) {
			return mCameraFlashlightMode.get().equals(Camera.Parameters.FLASH_MODE_TORCH);
		}

		return false;
	}

	/**
	 * Thin wrappers around Camera calls; most of them do nothing when given a null camera.
	 */
	@SuppressWarnings ( "WrongConstant" )
	private static class CameraCommand17
	{

		public void addCallbackBuffer( Camera camera, byte[] callbackBuffer )
		{
			camera.addCallbackBuffer( callbackBuffer );
		}

		public void autoFocus( Camera camera, Camera.AutoFocusCallback cb )
		{
			if( null != camera )
			{
			camera.autoFocus( cb );
		}
		}

		public void cancelAutoFocus( Camera camera )
		{
			if( null != camera )
			{
			camera.cancelAutoFocus();
		}
		}

		public Camera.Parameters getParameters( Camera camera )
		{
			Camera.Parameters parameters = null;
			if( null != camera )
			{
				parameters = camera.getParameters();
			}
			return parameters;
		}

		public void lock( Camera camera )
		{
			if( null != camera )
			{
				camera.lock();
			}
		}

		public void unlock( Camera camera )
		{
			if( null != camera )
			{
				camera.unlock();
			}
		}

			public Camera open()
		{
			return Camera.open();
		}

		// An id outside 0..count-1 gives null instead of an exception, and a count of zero also
		// posts EventCameraCountChanged.
		public Camera open( int cameraId )
		{
			Camera camera = null;
			int cameras = getCamerasCount();
			if( cameraId >= 0 && cameraId < cameras )
			{
				camera = Camera.open( cameraId );
			}
			return camera;
		}

		@SuppressWarnings ( "deprecation" )
		public boolean reconnect( Camera camera )
		{
			try
			{
				if( null != camera )
				{
					camera.reconnect();
				}
			}
			catch( IOException e )
			{
				return false;
		}
			return true;
		}

		public void release( Camera camera )
		{
			if( null != camera )
			{
				camera.release();
			}
		}

		public void setDisplayOrientation( Camera camera, int degrees )
		{
			if( null != camera )
			{
				camera.setDisplayOrientation( degrees );
			}
		}

		public void setErrorCallback( Camera camera, android.hardware.Camera.ErrorCallback cb )
		{
			if( null != camera )
			{
				camera.setErrorCallback( cb );
			}
		}

		public void setOneShotPreviewCallback( Camera camera, Camera.PreviewCallback cb )
		{
			if( null != camera )
			{
				camera.setOneShotPreviewCallback( cb );
			}
		}

		public void setParameters( Camera camera, Camera.Parameters parameters )
		{
			camera.setParameters( parameters );
		}

		public void setPreviewCallback(Camera camera, Camera.PreviewCallback cb)
		{
			if( null != camera )
			{
				camera.setPreviewCallback( cb );
			}
		}


		@SuppressWarnings ( "deprecation" )
		public void setPreviewCallbackWithBuffer( Camera camera, Camera.PreviewCallback cb )
		{
			if( null != camera )
			{
			camera.setPreviewCallbackWithBuffer( cb );
		}
		}

		public boolean setPreviewDisplay( Camera camera, SurfaceHolder holder )
		{
			try
			{
				if( null != camera )
				{
					camera.setPreviewDisplay(holder);
				}
			}
			catch( IOException e )
			{
				return false;
			}
			return true;
		}

		public void setZoomChangeListener( Camera camera, Camera.OnZoomChangeListener listener )
		{
			if( null != camera )
			{
			camera.setZoomChangeListener( listener );
		}
		}

		public void startPreview( Camera camera )
		{
			if( null != camera )
			{
				camera.startPreview();
			}
		}

		public void startSmoothZoom( Camera camera, int value )
		{
			if( null != camera )
			{
			camera.startSmoothZoom( value );
		}
		}

		public void stopPreview( Camera camera )
		{
			if( null != camera )
			{
			camera.stopPreview();
		}
		}

		public void stopSmoothZoom( Camera camera )
		{
			if( null != camera )
			{
			camera.stopSmoothZoom();
		}
		}

		public void takePicture3p(Object camera, Object shutterCallbackObj)
		{
		}


		public void takePicture4p(Object camera, Object shutterCallbackObj)
		{
		}


		public Camera.CameraInfo getCameraInfo( int cameraId )
		{
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo( cameraId, cameraInfo );
			return cameraInfo;
		}

		// The event is posted on every call that reads zero cameras, including the ones made
		// inside open and getDefaultCameraId.
		public int getCamerasCount()
		{
			int numberOfCameras = Camera.getNumberOfCameras();
			if( numberOfCameras == 0 )
			{
				EventBus.getDefault().post( new EventCameraCountChanged() );
			}
			return numberOfCameras;
		}


		public int getCameraFacing( int cameraId )
		{
			return getCameraInfo(cameraId).facing;	    
		}

		// Only a SurfaceTexture is accepted; any other texture type, or a null camera or holder,
		// gives false without starting. An IOException gives false, and other exceptions reach the
		// caller, which is runPreview's catch.
		@SuppressWarnings("ConstantConditions")
		public boolean setPreviewTextureAndStart( Camera camera, Camera1APIPreviewHolder<?> previewHolder )
		{
			Object previewTexture;
			if( null != camera && previewHolder != null && ( previewTexture = previewHolder.getPreviewTexture() ) != null
					&& previewTexture instanceof SurfaceTexture )
			{
				try
				{
					camera.setPreviewTexture( (SurfaceTexture)previewTexture );
					camera.enableShutterSound(false);
					camera.startPreview();
				}
				catch( IOException e )
				{
					return false;
				}
				return true;
			}
			return false;
		}

		public void setFaceDetectionListener( Camera camera, final Camera.FaceDetectionListener cb )
		{
			if( null != camera )
			{
				camera.setFaceDetectionListener( cb );
			}
		}

		public void startFaceDetection( Camera camera )
		{
			if( null != camera )
			{
				camera.startFaceDetection();
			}
		}

		public void stopFaceDetection( Camera camera )
		{
			if( null != camera )
			{
				camera.stopFaceDetection();
			}
		}

		// Lists the preview sizes, formats, fps ranges, current size and several exposure, scene
		// and flash values in readable text; null parameters give "no valid parameters".
		public String dumpParameters( Camera.Parameters p )
		{
			StringBuilder sb = new StringBuilder();
			if( null != p )
			{
				List<Camera.Size> lcs = p.getSupportedPreviewSizes();
				List<Integer> formats = p.getSupportedPreviewFormats();
				List<int[]> ranges = p.getSupportedPreviewFpsRange();
				Iterator<Camera.Size> lcs_iter = lcs.iterator();
				Camera.Size cs;
				sb.append( "preview sizes : " );
				while( lcs_iter.hasNext() )
				{
					cs = lcs_iter.next();
					sb.append( cs.width ).append( 'x' ).append( cs.height ).append( ' ' );
				}
				sb.append( '\n' );
				
				Iterator<Integer> formats_iter = formats.iterator();
				Integer format;
				sb.append( "preview formats : " );
				while( formats_iter.hasNext() )
				{
					format = formats_iter.next();
					sb.append( format ).append( ' ' );
				}
				sb.append( '\n' );

				Iterator<int[]> iter_ranges = ranges.iterator();
				int[] range;
				sb.append( "fps range : " );
				while( iter_ranges.hasNext() )
				{
					range = iter_ranges.next();
					sb.append( " [" );
					for( int value: range )
					{
						sb.append( value ).append( ' ' );
					}
					sb.append( ']' );
				}
				sb.append( '\n' );
				sb.append( "preview size : " );
				Camera.Size ps = p.getPreviewSize();
				if( null == ps )
				{
					sb.append( ps );
				}
				else
				{
					sb.append( ps.width ).append( 'x' ).append( ps.height );
				}
				sb.append( " rotation : " );
				sb.append( p.get( "rotation" ) );
				sb.append( " horizontal view angle : " );
				sb.append( p.getHorizontalViewAngle() );
				sb.append( " vertical view angle : " );
				sb.append( p.getVerticalViewAngle() );
				sb.append( " scene mode : " );
				sb.append( p.getSceneMode() );
				sb.append( " supported scene modes : " );
				sb.append( p.getSupportedSceneModes() );
				int exposureCompensation = p.getExposureCompensation();
				sb.append( " exposure compensation : " );
				sb.append( exposureCompensation );
				float compStep = p.getExposureCompensationStep();
				sb.append( " exposure compensation step : " );
				sb.append( compStep );
				sb.append( " max exposure compensation : " );
				sb.append( p.getMaxExposureCompensation() );
				sb.append( " min exposure compensation : " );
				sb.append( p.getMinExposureCompensation() );
				sb.append( " supported flash modes : " );
				sb.append( p.getSupportedFlashModes() );

			}
			else
			{
				sb.append( "no valid parameters" );
			}
			return sb.toString();
		}
	}
	public class CameraParametersHelper
	{
		private final String TAG = CameraParametersHelper.class.getSimpleName();

		private static final boolean PRINT_LOG = false;

		/**
		 * Copies the supported preview sizes into VideoSize objects in the camera's order; null
		 * parameters give an empty list.
		 */
		public List<VideoSize> getVideoSizeList( Camera.Parameters parameters )
		{
			List<VideoSize> previewSizeList;
			if( parameters == null )
			{
				previewSizeList = new ArrayList<VideoSize>();
				return previewSizeList;
			}

			List<Camera.Size> supportedPreviewSizeList = parameters.getSupportedPreviewSizes();
			previewSizeList = new ArrayList<VideoSize>();

			for ( int j = 0; j < supportedPreviewSizeList.size(); j++)
			{
				Camera.Size size = supportedPreviewSizeList.get(j);
				VideoSize vSize = new VideoSize(size.width, size.height);
				previewSizeList.add(vSize);
			}

			return previewSizeList;
		}

	}
	
	/**
	 * Each supported mode becomes its position in antibandingStringValues. For example, modes
	 * found at positions 2 and 0 give [2, 0]. A mode missing from the resource array leaves 0 in
	 * its slot, and a null list leaves availableAntibanding unchanged.
	 */
	private void convertAntibandingListToArray(List<String> antiBanding)
	{
		if (antiBanding != null) 
		{
			availableAntibanding = new int[antiBanding.size()];
			List<String> antibandingStrLst = Arrays.asList(antibandingStringValues);
			for (int i = 0; i < antiBanding.size(); i++) 
			{
				String antibandingStr = antiBanding.get(i);
				int idx = antibandingStrLst.indexOf(antibandingStr);
				if (idx != -1)
					availableAntibanding[i] = idx;
			}
		}
	}
	private IPreferenceHolder getPreferenceHolder() {
		return App.getManagers().getData().getPreferenceHolder();
	}
	/**
	 * A stored "0" means antibanding is left to the camera.
	 */
	private boolean isUseAntibandingFromSetting() {
		return !"0".equals(getPreferenceHolder().getAntibandingParam());
	}
}
