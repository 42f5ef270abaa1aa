/*
 * Robolectric tests of CameraAPI2Manager over shadow camera2 cameras. Cameras.Sessions counts
 * configured sessions in ready and sends frames, and Cameras.Requests keeps the last capture
 * request. Because of these, a test can wait for the session restart that a flash, switch or
 * capture-mode change causes, with awaitSessions(n) where n counts every session so far. start()
 * registers front and back ids at the FULL level, builds the managers for API 2 and prepares the
 * texture view. run() then makes the surface available, starts execution and waits for the first
 * session. Camera count and state events reach mEvents.
 */
package com.vc.hwlib.video;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.vc.app.App;
import com.vc.data.preference.PreferencesManager;
import com.vc.gui.views.CameraView14;
import com.vc.intent.EventCameraCountChanged;
import com.vc.intent.EventCameraStateChanged;
import com.vc.interfaces.IVideoManager;
import com.vc.testing.Cameras;
import com.vc.testing.EngineRecorder;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.vc.testing.Cameras.await;
import static com.vc.testing.Cameras.awaitCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineRecorder.class, Cameras.Sessions.class, Cameras.Requests.class, Cameras.ImagePlanes.class})
public class CameraAPI2ManagerTest {
	private static final int YUV = ImageFormat.YUV_420_888;
	private static final int FULL = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;

	// Registered before each test and unregistered after it, so the events are those of the
	// current test only.
	private final Subscriber mEvents = new Subscriber();
	private CameraAPI2Manager mManager;
	private TextureView mView;

	@Before
	public void setUp() {
		EventBus.getDefault().register(mEvents);
	}

	/**
	 * The camera is closed before the next test counts its sessions: a camera that a test left
	 * opening would make one late.
	 */
	@After
	public void tearDown() {
		EventBus.getDefault().unregister(mEvents);
		if (mManager != null) {
			mManager.closeCamera();
			await(mManager::isIdle);
		}
	}

	private void start(String frontId, String backId) {
		// With a null frontId no camera is registered, which the no-camera test relies on.
		if (frontId != null) {
			Cameras.addApi2Cameras(frontId, backId, FULL);
		}
		Cameras.startCameraManagers(2);
		mManager = (CameraAPI2Manager) App.getManagers().getHardware().getVideo().getCameraManager();
		mView = new CameraView14(App.getAppContext()).getTextureView();
		mManager.prepareTextureView(mView);
	}

	private void run() {
		Cameras.availableTextureView(mView);
		mManager.startExecuting();
		awaitSessions(1);
	}

	private void awaitSessions(int count) {
		// ready counts sessions since the test began. For example, run() brings it to 1 and
		// turning the torch on brings it to 2.
		await(() -> Cameras.Sessions.ready.get() == count);
	}

	private void awaitFrameRotation(int rotation) {
		awaitFrameRotation(rotation, 0);
	}

	private void awaitFrameRotation(int rotation, int cameraIndex) {
		// Cleared first, so a frame call recorded earlier cannot satisfy the wait. The expected
		// frame is 1280x720 YUV with the given rotation and camera index.
		EngineRecorder.calls.clear();
		Cameras.Sessions.sendFrame();
		awaitCall("OnVideoRecordReady21_YUV_420_888", 1280, 720, YUV, rotation, cameraIndex);
	}

	@Test
	public void captureRunsOnTheSurfaceAndEndsWithIt() {
		start("0", "1");
		mManager.startExecuting();
		// Before the surface is available, no session has any outputs.
		assertTrue(Cameras.Sessions.outputs.isEmpty());

		SurfaceTexture surface = Cameras.availableTextureView(mView).getSurfaceTexture();
		mView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 240);
		awaitSessions(1);
		assertTrue(EngineRecorder.called("BeginCameraEnumerate", false));
		assertTrue(EngineRecorder.called("PushCameraResolution", YUV, 640, 480, 30));
		assertTrue(EngineRecorder.called("EndCameraEnumerate"));
		assertEquals(1280, mManager.getVideoSize().width);
		awaitFrameRotation(270);

		// Returning false follows the TextureView contract that the caller then releases the
		// SurfaceTexture. The manager then goes idle.
		assertFalse(mView.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface));
		await(mManager::isIdle);
	}

	@Test
	public void switchOpensTheOtherCameraAndTheTorchRestartsTheSession() {
		Cameras.preferBackCamera();
		start("0", "1");
		run();
		assertEquals(1, mManager.getCameraId());
		assertFalse(mManager.isFrontCameraRun());
		assertTrue(mManager.isSupportVideoFlash());

		mManager.commandSetFlashlightMode(true);
		awaitSessions(2);
		// After the restart, the last capture request carries the torch mode.
		assertEquals(CameraMetadata.FLASH_MODE_TORCH, (int) Cameras.Requests.last.get(CaptureRequest.FLASH_MODE));
		assertTrue(mManager.isFlashlightModeEnabled());

		mManager.updateCameraId();
		mManager.commandSwitchCamera();
		awaitSessions(3);
		assertEquals(0, mManager.getCameraId());
		assertTrue(mManager.isFrontCameraRun());
		mManager.commandSetFlashlightMode(false);
		awaitSessions(4);
		assertFalse(mManager.isFlashlightModeEnabled());
	}

	@Test
	public void framesTurnWithTheDisplayAndAnExternalCameraIsNotTurned() {
		start("0", "1");
		run();
		awaitFrameRotation(270);
		WindowManager wm = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		// The front camera's frames go from 270 to 180 once the display turns to ROTATION_270.
		shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		awaitFrameRotation(180);

		UiModeManager uiMode = (UiModeManager) App.getAppContext().getSystemService(Context.UI_MODE_SERVICE);
		// In TV mode the rotation stays at 180. An external-camera angle of 90 then brings it to
		// 0.
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		awaitFrameRotation(180);
		new PreferencesManager(App.getAppContext()).specifyExternalCameraTurnAngle(90);
		mManager.onExternalCameraTurnAngleHasBeenChangedByUser();
		awaitFrameRotation(0);
	}

	@Test
	public void theUsersAngleForTheBuiltInCameraTurnsItsFrames() {
		Cameras.preferBackCamera();
		start("0", "1");
		run();
		awaitFrameRotation(90, 1);
		PreferencesManager preferences = new PreferencesManager(App.getAppContext());
		preferences.specifyBuiltInCamera2TurnAngle(180);
		mManager.onBuiltInCameraTurnAngleHasBeenChangedByUser();
		awaitFrameRotation(180, 1);
		// 555 is not taken as an angle, so the back camera goes back to 90, its rotation with no
		// user angle.
		preferences.specifyBuiltInCamera2TurnAngle(555);
		mManager.onBuiltInCameraTurnAngleHasBeenChangedByUser();
		awaitFrameRotation(90, 1);
	}

	@Test
	public void theEnginesCaptureModeSetsTheSizeUntilItIsReset() {
		start("0", "1");
		run();
		IVideoManager video = App.getManagers().getHardware().getVideo();
		// Mode 1 restarts the session at width 640. After a reset, the next open goes back to
		// 1280.
		video.changeVideoCaptureMode(1);
		awaitSessions(2);
		assertEquals(640, mManager.getVideoSize().width);

		video.resetPreviousVideoCaptureMode();
		mManager.closeCamera();
		await(mManager::isIdle);
		mManager.startExecuting();
		awaitSessions(3);
		assertEquals(1280, mManager.getVideoSize().width);
	}

	@Test
	public void aCaptureModeOutOfRangeTurnsTheCameraOff() {
		start("0", "1");
		run();
		// Mode 2 is out of range: the camera is disabled, the engine receives capabilities with
		// the third flag false, and one state change is posted.
		App.getManagers().getHardware().getVideo().changeVideoCaptureMode(2);
		assertFalse(App.getManagers().getHardware().getVideo().isCameraEnabled());
		assertTrue(EngineRecorder.called("SetVideoCapturerCapabilites", true, true, false, 2));
		assertEquals(1, mEvents.stateChanges);
	}

	@Test
	public void camerasInfoNamesEachCameraById() {
		// The ids "0" and "2" are not consecutive, yet the info still lists cam1 and cam2 with the
		// front and back facings.
		start("0", "2");
		assertEquals(2, mManager.getNumberOfCameras());
		assertEquals("cam1: 1280x720 front, hw level: full, cam2: 1280x720 back, hw level: full", mManager.getStringCamerasInfo());
		assertEquals(Arrays.asList("front", "back"), mManager.getCamerasFacingInfo());
	}

	@Test
	public void aFailedCameraIsNoLongerCounted() {
		Cameras.preferBackCamera();
		start("0", "2");
		run();
		takeTheCameraAway();
		assertEquals(1, mManager.getNumberOfCameras());
	}

	/**
	 * The system takes the open camera away, and the manager goes idle.
	 */
	private CameraManager takeTheCameraAway() {
		CameraManager manager = (CameraManager) App.getAppContext().getSystemService(Context.CAMERA_SERVICE);
		// Simulates the system disconnecting the open camera. The helper returns once the manager
		// is idle.
		shadowOf(manager).triggerDisconnect();
		await(mManager::isIdle);
		return manager;
	}

	/**
	 * The system took the camera away; the user turns it off and on while it is gone, and again
	 * once the system gives it back (a camera added is reported available).
	 */
	@Test
	public void aCameraGivenBackAfterAFailedOpenRunsAndClosesAtTheEnd() throws Exception {
		Cameras.preferBackCamera();
		start("0", "1");
		run();
		CameraManager manager = takeTheCameraAway();
		mManager.closeCamera();
		// While the camera is gone, starting again leaves the manager idle right away.
		mManager.startExecuting();
		assertTrue(mManager.isIdle());

		CameraCharacteristics back = manager.getCameraCharacteristics("1");
		// Removing and re-adding the camera is reported as it becoming available again. The next
		// start then opens a second session and frames arrive from camera index 1.
		shadowOf(manager).removeCamera("1");
		shadowOf(manager).addCamera("1", back);
		mManager.closeCamera();
		mManager.startExecuting();
		awaitSessions(2);
		awaitFrameRotation(90, 1);

		mManager.closeCamera();
		await(mManager::isIdle);
	}

	@Test
	public void aTvCountsTheCameraUnpluggedWhileInUse() {
		UiModeManager uiMode = (UiModeManager) App.getAppContext().getSystemService(Context.UI_MODE_SERVICE);
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		Cameras.preferBackCamera();
		start("0", "2");
		run();
		CameraManager manager = (CameraManager) App.getAppContext().getSystemService(Context.CAMERA_SERVICE);
		shadowOf(manager).removeCamera("2");
		mEvents.counts.clear();
		// The back camera "2" was removed while in use. The recount drops it to one camera and
		// moves to id 0.
		mManager.isCameraAvailable(true);
		await(() -> !mEvents.counts.isEmpty());
		assertEquals(1, mManager.getNumberOfCameras());
		assertEquals(0, mManager.getCameraId());
	}

	@Test
	public void noCameraIsReported() {
		start(null, null);
		Cameras.availableTextureView(mView);
		mManager.startExecuting();
		assertTrue(mManager.isIdle());
		await(() -> !mEvents.counts.isEmpty());
		assertEquals(0, mEvents.counts.get(0).getCameraCount());
		assertNull(mManager.getStringCamerasInfo());
		assertNull(mManager.getCameraAntibandingParams());
	}

	/**
	 * The camera's own thread hears that the camera closed, and ends.
	 */
	@Test
	public void theCameraThreadEndsWithTheCamera() {
		long before = cameraThreads();
		start("0", "1");
		run();
		mManager.closeCamera();
		// Uses <= because "CameraThread" threads from earlier tests may still be ending when this
		// one starts.
		await(() -> cameraThreads() <= before);
	}

	private static long cameraThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CameraThread")).count();
	}

	// Public and static, so EventBus can call both onEvent methods.
	public static class Subscriber {
		final List<EventCameraCountChanged> counts = new ArrayList<>();
		int stateChanges;

		public void onEvent(EventCameraCountChanged event) {
			counts.add(event);
		}

		public void onEvent(EventCameraStateChanged event) {
			stateChanges++;
		}
	}
}
