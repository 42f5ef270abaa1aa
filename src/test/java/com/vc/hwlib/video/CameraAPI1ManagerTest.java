/*
 * Robolectric tests of CameraAPI1Manager against the two shadow legacy cameras that
 * Cameras.addApi1Cameras registers before each test. They check which camera is opened and
 * previewed, the resolutions pushed to the engine, and the size, rotation and facing reported with
 * each frame. start() builds the camera managers for API 1, takes the manager from the video
 * manager, and makes the texture view of a new CameraView14 available. Cameras.LastCamera keeps
 * the camera opened last, so camera() always reads the current one. Calls that may arrive later
 * are waited for with awaitCall and await.
 */
package com.vc.hwlib.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.vc.app.App;
import com.vc.data.preference.PreferencesManager;
import com.vc.gui.views.CameraView14;
import com.vc.intent.EventCameraCountChanged;
import com.vc.testing.CallRun;
import com.vc.testing.Cameras;
import com.vc.testing.EngineRecorder;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import static com.vc.testing.Cameras.await;
import static com.vc.testing.Cameras.awaitCall;
import static com.vc.testing.Cameras.awaitFrameCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineRecorder.class, Cameras.LastCamera.class})
public class CameraAPI1ManagerTest {
	private static final int NV21 = ImageFormat.NV21;

	private CameraAPI1Manager mManager;
	private CameraView14 mView;

	@Before
	public void setUp() {
		// Runs before each test, so the cameras exist by the time start() builds the managers.
		Cameras.addApi1Cameras();
	}

	private void start() {
		Cameras.startCameraManagers(1);
		mManager = (CameraAPI1Manager) App.getManagers().getHardware().getVideo().getCameraManager();
		mView = new CameraView14(App.getAppContext());
		Cameras.availableTextureView(mView.getTextureView());
	}

	private static ShadowCamera camera() {
		return shadowOf(Cameras.LastCamera.camera);
	}

	@Test
	public void capturePreviewsTheSizeTheEngineChoseAndSendsEachFrame() {
		start();
		// Calling the listener directly simulates a 320x240 surface becoming available. That
		// starts enumeration and the preview of camera 0, the front one.
		mView.getTextureView().getSurfaceTextureListener().onSurfaceTextureAvailable(mView.getPreviewTexture(), 320, 240);
		assertTrue(EngineRecorder.called("BeginCameraEnumerate", false));
		assertTrue(EngineRecorder.called("PushCameraResolution", NV21, 640, 480, 30000));
		assertTrue(EngineRecorder.called("EndCameraEnumerate"));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(camera().isPreviewing() && mManager.isCameraPreviewRunned());
		awaitCall("SetVideoCapturerCapabilites", false, true, true, 2);

		// The first buffer the manager queued is handed back as a frame. After the frame, the test
		// waits until four buffers are queued.
		byte[] frame = camera().getAddedCallbackBuffers().get(0);
		camera().invokePreviewCallback(frame);
		awaitCall("OnVideoRecordReady", 640, 480, NV21, 90, Camera.CameraInfo.CAMERA_FACING_FRONT);
		await(() -> camera().getAddedCallbackBuffers().size() == 4);

		// Going to the background releases the camera, and returning to the foreground previews
		// again. commandStopCamera releases it once more.
		mManager.onRunInBackground();
		assertTrue(camera().isReleased());
		mManager.onBackForeground();
		assertTrue(camera().isPreviewing());
		mManager.commandStopCamera();
		await(() -> camera().isReleased());
	}

	@Test
	public void aPreviewWithNoUsableHolderIsNotMarkedRunning() {
		start();
		// Without a view there is no preview and the manager waits for the camera to start. A
		// fresh CameraView14 whose texture was never made available does not start one either.
		mManager.commandPrepareCamera();
		assertFalse(mManager.isCameraPreviewRunned());
		assertTrue(mManager.isWaitForCameraStart());

		mManager.commandPrepareCamera(new CameraView14(App.getAppContext()));
		assertFalse(camera().isPreviewing() || mManager.isCameraPreviewRunned());
	}

	@Test
	public void switchStartsTheOtherCameraAndTheTorchFollowsTheUser() {
		// With the back camera preferred, the first open uses id 1.
		Cameras.preferBackCamera();
		start();
		mView.initPreviewHolder();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		awaitCall("SetVideoCapturerCapabilites", false, false, true, 2);

		// updateCameraId comes before every switch in these tests.
		mManager.updateCameraId();
		mManager.commandSwitchCamera();
		awaitCall("SetVideoCapturerCapabilites", false, true, true, 2);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(camera().isPreviewing() && mManager.isFrontCameraRun());

		assertFalse(mManager.isFlashlightModeEnabled());
		mManager.commandSetFlashlightMode(true);
		assertTrue(mManager.isFlashlightModeEnabled());
		// The flash mode only shows in the camera's parameters after initPreviewHolder applies
		// them again: torch when enabled, off when disabled.
		mView.initPreviewHolder();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Cameras.LastCamera.camera.getParameters().getFlashMode());
		mManager.commandSetFlashlightMode(false);
		mView.initPreviewHolder();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, Cameras.LastCamera.camera.getParameters().getFlashMode());
	}

	/**
	 * The camera has one size of 640x480 or more: the engine's mode 1 is none of its own.
	 */
	@Test
	public void aCaptureModeBeyondTheCamerasSizesIsChosenAgain() {
		start();
		mView.initPreviewHolder();
		CallRun.engine().SetCameraCaptureMode(1);
		assertTrue(camera().isPreviewing() && mManager.isCameraPreviewRunned());
	}

	@Test
	public void framesTurnWithTheDisplayUnlessTheUserSetAnAngle() {
		WindowManager wm = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		// With the display at ROTATION_90, the front camera's preview orientation and the frame
		// rotation are both 0.
		shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		start();
		mView.initPreviewHolder();
		assertEquals(0, camera().getDisplayOrientation());
		camera().invokePreviewCallback(new byte[1]);
		awaitCall("OnVideoRecordReady", 640, 480, NV21, 0, Camera.CameraInfo.CAMERA_FACING_FRONT);

		PreferencesManager preferences = new PreferencesManager(App.getAppContext());
		preferences.specifyBuiltInCamera1TurnAngle(180);
		mManager.onBuiltInCameraTurnAngleHasBeenChangedByUser();
		camera().invokePreviewCallback(new byte[1]);
		awaitCall("OnVideoRecordReady", 640, 480, NV21, 180, Camera.CameraInfo.CAMERA_FACING_FRONT);

		// Cleared so the earlier call with rotation 0 cannot satisfy the next wait.
		EngineRecorder.calls.clear();
		// 555 is not taken as an angle, so the rotation falls back to 0, as when no angle is set.
		preferences.specifyBuiltInCamera1TurnAngle(555);
		mManager.onBuiltInCameraTurnAngleHasBeenChangedByUser();
		camera().invokePreviewCallback(new byte[1]);
		awaitCall("OnVideoRecordReady", 640, 480, NV21, 0, Camera.CameraInfo.CAMERA_FACING_FRONT);

		// The back camera has no angle of its own: the front one's is not applied to it.
		preferences.specifyBuiltInCamera1TurnAngle(180);
		mManager.onBuiltInCameraTurnAngleHasBeenChangedByUser();
		mManager.updateCameraId();
		mManager.commandSwitchCamera();
		await(() -> ShadowCamera.getLastOpenedCameraId() == 1 && camera().isPreviewing());
		awaitFrameCall("OnVideoRecordReady", 640, 480, NV21, 0, Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	@Test
	public void camerasInfoDescribesEachCameraAndNoCameraIsReported() {
		start();
		assertEquals(2, mManager.getNumberOfCameras());
		// Each camera is listed with its size, facing and hardware level.
		assertEquals("cam1: 640x480 frontal, hw level: legacy, cam2: 640x480 back, hw level: legacy", mManager.getStringCamerasInfo());

		CountSubscriber subscriber = new CountSubscriber();
		EventBus.getDefault().register(subscriber);
		// Once the camera info is cleared, the info string is null and a count event of 0 is
		// posted. The event has been delivered by the time the subscriber is unregistered.
		ShadowCamera.clearCameraInfo();
		assertNull(mManager.getStringCamerasInfo());
		EventBus.getDefault().unregister(subscriber);
		assertEquals(0, subscriber.events.get(0).getCameraCount());
	}

	// Public and static, so EventBus can find and call onEvent.
	public static class CountSubscriber {
		final List<EventCameraCountChanged> events = new ArrayList<>();

		public void onEvent(EventCameraCountChanged event) {
			events.add(event);
		}
	}
}
