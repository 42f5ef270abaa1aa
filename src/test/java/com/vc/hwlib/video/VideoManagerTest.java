/*
 * Exercises the hardware video manager under Robolectric. One test turns the camera off and on. It
 * checks that the last opened camera is released and then previewing again, that capture
 * capabilities go to the engine and that state-change events reach the event bus. The other two
 * tests check which camera API version and camera manager are picked from the cameras' hardware
 * level, the device preset's override and the user's stored choice. Each test first adds cameras
 * and starts the camera managers through the Cameras helper before it asks the video manager
 * anything.
 */
package com.vc.hwlib.video;

import android.hardware.camera2.CameraCharacteristics;

import com.vc.app.App;
import com.vc.data.enums.DevicePropertyType;
import com.vc.data.preference.PreferencesManager;
import com.vc.gui.views.CameraView14;
import com.vc.intent.EventCameraStateChanged;
import com.vc.interfaces.IVideoManager;
import com.vc.testing.Cameras;
import com.vc.testing.EngineRecorder;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineRecorder.class, Cameras.LastCamera.class})
public class VideoManagerTest {
	// Obtained once per test instance from the app's managers, so every test drives the same
	// hardware video manager the app uses.
	private final IVideoManager mVideo = App.getManagers().getHardware().getVideo();

	@Test
	public void cameraStateStopsAndRestartsCaptureAndIsSent() {
		Cameras.addApi1Cameras();
		Cameras.startCameraManagers(1);
		CameraView14 view = new CameraView14(App.getAppContext());
		Cameras.availableTextureView(view.getTextureView());
		// The preview holder is set up only after the texture view has been made available, so the
		// camera has a surface to preview on.
		view.initPreviewHolder();
		StateSubscriber subscriber = new StateSubscriber();
		EventBus.getDefault().register(subscriber);

		// Switching off releases the camera and sends capabilities with a first flag of true; the
		// re-enable below expects false there, so that flag follows the disabled state.
		mVideo.setCameraState(false, true);
		ShadowCamera camera = shadowOf(Cameras.LastCamera.camera);
		assertFalse(mVideo.isCameraEnabled());
		assertTrue(camera.isReleased());
		assertTrue(EngineRecorder.called("SetVideoCapturerCapabilites", true, true, true, 2));

		mVideo.setCameraState(true, true);
		EventBus.getDefault().unregister(subscriber);
		assertTrue(mVideo.isCameraEnabled());
		assertTrue(shadowOf(Cameras.LastCamera.camera).isPreviewing());
		assertTrue(EngineRecorder.called("SetVideoCapturerCapabilites", false, true, true, 2));
		// Both changes, off and on, count because the subscriber stays registered until after the
		// second setCameraState; unregistering sooner would leave the count at 1.
		assertEquals(2, subscriber.changes);
	}

	@Test
	public void theUsersCameraApiComesFirstThenThePresetsThenTheCameras() {
		Cameras.addApi2Cameras("0", "1", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		Cameras.startCameraManagers(0);
		// FULL hardware-level cameras lead to API 2 and a CameraAPI2Manager.
		assertEquals(2, mVideo.getCameraApiVersion(false));
		assertTrue(mVideo.getCameraManager() instanceof CameraAPI2Manager);

		// The preset override of 1 only shows when the argument is true, and a stored user choice
		// of 2 then wins over the preset.
		App.getDevPreset().setInteger(DevicePropertyType.CAMERA_API_OVERRIDE, 1);
		assertEquals(2, mVideo.getCameraApiVersion(false));
		assertEquals(1, mVideo.getCameraApiVersion(true));
		new PreferencesManager(App.getAppContext()).setCameraApiVersion(2);
		assertEquals(2, mVideo.getCameraApiVersion(true));
	}

	@Test
	public void legacyCamerasUseApi1() {
		// LEGACY hardware level falls back to API 1 and its manager.
		Cameras.addApi2Cameras("0", "1", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
		Cameras.startCameraManagers(0);
		assertEquals(1, mVideo.getCameraApiVersion(false));
		assertTrue(mVideo.getCameraManager() instanceof CameraAPI1Manager);
	}

	// Counts EventCameraStateChanged posts; onEvent is the handler name the greenrobot EventBus
	// looks for on a registered object.
	public static class StateSubscriber {
		int changes;

		public void onEvent(EventCameraStateChanged event) {
			changes++;
		}
	}
}
