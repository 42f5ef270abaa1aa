package com.vc.testing;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.vc.app.App;
import com.vc.data.preference.PreferencesManager;
import com.vc.hwlib.video.CameraAPI2Manager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's cameras for tests: one front and one back camera for each camera API, and the few
 * things Robolectric's camera shadows leave out or do otherwise than Android (the opened API 1
 * camera, its full parameters and its fixed sensor orientation; a session's null handler, onReady and late onClosed; an image's
 * planes).
 */
public class Cameras {

	/**
	 * API 1: camera 0 faces the user (sensor turned 270), camera 1 faces away (90).
	 */
	public static void addApi1Cameras() {
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
		ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
	}

	private static Camera.CameraInfo info(int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		return info;
	}

	/**
	 * API 2: a front and a back camera under these ids, each with 1280x720 and 640x480 outputs;
	 * only the back one has a torch.
	 */
	public static void addApi2Cameras(String frontId, String backId, int hardwareLevel) {
		CameraManager manager = (CameraManager) App.getAppContext().getSystemService(Context.CAMERA_SERVICE);
		shadowOf(manager).addCamera(frontId, characteristics(CameraCharacteristics.LENS_FACING_FRONT, hardwareLevel, false));
		shadowOf(manager).addCamera(backId, characteristics(CameraCharacteristics.LENS_FACING_BACK, hardwareLevel, true));
	}

	@SuppressWarnings("unchecked")
	private static CameraCharacteristics characteristics(int facing, int hardwareLevel, boolean torch) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = shadowOf(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, facing);
		shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
		shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, torch);
		shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 15), new Range<>(15, 30)});
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
				.addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
		return characteristics;
	}

	/**
	 * The camera managers of a process that starts now (Robolectric keeps a class's statics, and
	 * the records of shadows given in @Config, from one test to the next).
	 */
	public static void startCameraManagers(int cameraApiVersion) {
		EngineRecorder.calls.clear();
		EngineRecorder.previewSizeIndex = 0;
		LastCamera.camera = null;
		Sessions.outputs.clear();
		Sessions.ready.set(0);
		Requests.last = null;
		ReflectionHelpers.setStaticField(holder("CameraAPI1Manager$CameraAPI1ManagerHolder"), "INSTANCE", null);
		ReflectionHelpers.setStaticField(holder("CameraAPI2Manager$CameraAPI2ManagerHolder"), "INSTANCE",
				ReflectionHelpers.callConstructor(CameraAPI2Manager.class));
		new PreferencesManager(App.getAppContext()).setCameraApiVersion(cameraApiVersion);
		App.getManagers().getHardware().getVideo().getCameraApiVersion(true);
	}

	private static Class<?> holder(String name) {
		try {
			return Class.forName("com.vc.hwlib.video." + name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The camera the user wants first: the one facing away ("1") or the front one.
	 */
	public static void preferBackCamera() {
		PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit().putString("pr_cb_key_use_cardboard", "1").commit();
	}

	/**
	 * A texture view whose surface is there, as Android gives it once the view is drawn.
	 */
	public static TextureView availableTextureView(TextureView view) {
		view.setSurfaceTexture(new SurfaceTexture(false));
		return view;
	}

	/**
	 * Waits for the camera's threads to bring the condition about.
	 */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits until the engine got this call.
	 */
	public static void awaitCall(Object... call) {
		await(() -> EngineRecorder.called(call));
	}

	/**
	 * Sends frames to the API 1 camera opened last, as a camera keeps doing, until the engine got
	 * this call: one frame may come before a new angle is told.
	 */
	public static void awaitFrameCall(Object... call) {
		await(() -> {
			shadowOf(LastCamera.camera).invokePreviewCallback(new byte[1]);
			return EngineRecorder.called(call);
		});
	}

	/**
	 * The API 1 camera opened last. Its parameters also hold the view angles a camera reports, and
	 * a torch.
	 */
	@Implements(Camera.class)
	public static class LastCamera extends ShadowCamera {
		public static volatile Camera camera;

		@Implementation
		protected static Camera open(int cameraId) {
			camera = ShadowCamera.open(cameraId);
			return camera;
		}

		/**
		 * Android turns only the preview; Robolectric would also rewrite the sensor's orientation.
		 */
		@Implementation
		protected void setDisplayOrientation(int degrees) {
			int id = ReflectionHelpers.getField(this, "id");
			Camera.CameraInfo sensor = new Camera.CameraInfo();
			Camera.getCameraInfo(id, sensor);
			super.setDisplayOrientation(degrees);
			ShadowCamera.addCameraInfo(id, sensor);
		}

		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters parameters = super.getParameters();
			if (parameters.get("horizontal-view-angle") == null) {
				parameters.set("horizontal-view-angle", "60");
				parameters.set("vertical-view-angle", "45");
				parameters.set("flash-mode-values", "off,torch");
			}
			return parameters;
		}
	}

	/**
	 * Sessions as Android makes them: a null handler means the calling thread's looper, onReady
	 * follows onConfigured, and onClosed comes later on that looper. Keeps each session's output
	 * surfaces.
	 */
	@Implements(CameraDeviceImpl.class)
	public static class Sessions extends ShadowCameraDeviceImpl {
		public static final List<List<Surface>> outputs = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Sessions whose onReady has run.
		 */
		public static final AtomicInteger ready = new AtomicInteger();

		@Implementation
		protected void createCaptureSession(List<Surface> surfaces, final CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
			outputs.add(surfaces);
			final Handler callbackHandler = handler != null ? handler : new Handler(Looper.myLooper());
			super.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession session) {
					callback.onConfigured(session);
					callback.onReady(session);
					ready.incrementAndGet();
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
					callback.onConfigureFailed(session);
				}

				@Override
				public void onClosed(CameraCaptureSession session) {
					callbackHandler.post(() -> callback.onClosed(session));
				}
			}, callbackHandler);
		}

		/**
		 * The camera fills the image reader of the last session with one image.
		 */
		public static void sendFrame() {
			Surface reader = outputs.get(outputs.size() - 1).get(1);
			reader.unlockCanvasAndPost(reader.lockCanvas(null));
		}
	}

	/**
	 * Keeps the last repeating request.
	 */
	@Implements(CameraCaptureSessionImpl.class)
	public static class Requests extends ShadowCameraCaptureSessionImpl {
		public static volatile CaptureRequest last;

		@Implementation
		protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
			last = request;
			return super.setRepeatingRequest(request, callback, handler);
		}
	}

	/**
	 * Gives the image reader's images their three YUV planes.
	 */
	@Implements(className = "android.media.ImageReader$SurfaceImage")
	public static class ImagePlanes extends ShadowImageReader.ShadowSurfaceImage {
		@Implementation
		protected Image.Plane[] getPlanes() {
			return new Image.Plane[]{plane(), plane(), plane()};
		}

		private static Image.Plane plane() {
			return new Image.Plane() {
				@Override
				public int getRowStride() {
					return 0;
				}

				@Override
				public int getPixelStride() {
					return 1;
				}

				@Override
				public ByteBuffer getBuffer() {
					return ByteBuffer.allocate(0);
				}
			};
		}
	}
}
