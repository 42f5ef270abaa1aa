/*
 * Runs the call screen with API 1 cameras faked by the Cameras helper, whose LastCamera shadow
 * holds the camera opened last. inConference takes an incoming call into the conference with the
 * camera previewing; the tests then either end the call and expect that camera released, or feed a
 * preview frame and expect the engine to receive it with a rotation that follows the display.
 */
package com.vc.gui.activities;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.vc.app.App;
import com.vc.testing.CallRun;
import com.vc.testing.Cameras;
import com.vc.testing.EngineRecorder;
import com.vc.videochat.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import static com.vc.testing.CallRun.engine;
import static com.vc.testing.Cameras.await;
import static com.vc.testing.Cameras.awaitCall;
import static com.vc.testing.Cameras.awaitFrameCall;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call screen with a camera API 1 camera, as the host gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineRecorder.class, Cameras.LastCamera.class})
public class CallCameraTest {
	private final CallRun run = new CallRun();

	@After
	public void close() {
		run.close();
	}

	private static ShadowCamera camera() {
		return shadowOf(Cameras.LastCamera.camera);
	}

	private Call inConference() {
		// Cameras, one started camera manager and the audio and camera permissions are all in
		// place before the call arrives, and the texture surface is reported available at 320x240
		// before accepting; only then is the preview asserted to run.
		Cameras.addApi1Cameras();
		Cameras.startCameraManagers(1);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Call call = run.incoming("alice", false);
		TextureView view = Cameras.availableTextureView(call.vgCameraView.getTextureView());
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 320, 240);
		call.acceptClick();
		engine().OnConferenceCreated(0);
		CallRun.idle();
		assertTrue(camera().isPreviewing());
		return call;
	}

	@Test
	public void endingTheCallLeavesTheCameraReleased() {
		Call call = inConference();
		// The engine asks for capture modes 0 and then 1 before the hangup, so release is checked
		// after those changes.
		engine().SetCameraCaptureMode(0);
		engine().SetCameraCaptureMode(1);
		call.findViewById(R.id.btn_hangup).performClick();
		run.controller.pause().stop().destroy();
		CallRun.idle();
		assertTrue(camera().isReleased());
	}

	@Test
	public void framesTurnWithTheScreenDuringTheCall() {
		Call call = inConference();
		// A one-byte frame is enough: the engine must receive a 640x480 NV21 frame from the front
		// camera with rotation 90 while the display is not rotated.
		camera().invokePreviewCallback(new byte[1]);
		awaitCall("OnVideoRecordReady", 640, 480, ImageFormat.NV21, 90, Camera.CameraInfo.CAMERA_FACING_FRONT);

		WindowManager wm = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		// After the display turns to ROTATION_90 and the activity receives a landscape
		// configuration, the rotation passed with the frame must drop to 0.
		shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Configuration landscape = new Configuration(call.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		run.controller.configurationChange(landscape);
		awaitFrameCall("OnVideoRecordReady", 640, 480, ImageFormat.NV21, 0, Camera.CameraInfo.CAMERA_FACING_FRONT);
	}
}
