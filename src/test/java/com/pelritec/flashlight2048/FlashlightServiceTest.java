/*
 * Runs the flashlight service under Robolectric and checks what FLASH_ON and FLASH_OFF do to the
 * camera's flash mode, autofocus, the foreground notification, the lock receiver and the saved
 * preferences. A camera shadow whose open can be made to fail stands in for a camera held
 * elsewhere. Before each test the camera feature is reported and the shared camera gets a
 * flash-capable mode list; single tests narrow the modes or mark the camera busy. Two tests launch
 * the activity through FlashlightActivityTest.launch to follow the preview and camera release
 * through the activity's lifecycle.
 */
package com.pelritec.flashlight2048;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.PowerManager;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlashlightServiceTest.CameraInUse.class)
public class FlashlightServiceTest {
	private static final String FLASH_ON = "com.pelritec.flashlight2048.action.FLASH_ON";
	private static final String FLASH_OFF = "com.pelritec.flashlight2048.action.FLASH_OFF";

	/** Robolectric's camera, which fails to open while another app holds it. */
	@Implements(Camera.class)
	public static class CameraInUse extends ShadowCamera {
		/**
		 * Static, so the shadow's static open reads the value each test sets. defaultCamera resets
		 * it to false so no test inherits a busy camera.
		 */
		static boolean inUse;

		@Implementation
		protected static Camera open() {
			// Fails the way Camera.open does when the camera cannot be connected, with a
			// RuntimeException.
			if (inUse) throw new RuntimeException("camera in use");
			return ShadowCamera.open();
		}
	}

	private final Flashlight app = (Flashlight) RuntimeEnvironment.getApplication();

	@Before
	public void defaultCamera() {
		CameraInUse.inUse = false;
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// The default list includes on but not torch; the torch test swaps in its own list.
		cameraWithFlashModes("auto", "on", "off");
	}

	/** Robolectric keeps one camera's parameters across tests, so each test sets them. */
	private static void cameraWithFlashModes(final String... modes) {
		// Opens through the CameraInUse shadow, so callers must leave inUse false while this runs.
		final Camera camera = Camera.open();
		final Camera.Parameters params = camera.getParameters();
		shadowOf(params).setSupportedFlashModes(modes);
		// Auto is a known starting mode. A test can then tell whether the service changed it, and
		// the no-flash test expects it untouched.
		params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		camera.setParameters(params);
		camera.release();
	}

	private static Flashlight_service command(final Flashlight_service service, final String action) {
		// Calls onStartCommand directly with start id 1, then idles the main looper so work the
		// service posts there is done before the test asserts.
		service.onStartCommand(new Intent(action), 0, 1);
		shadowOf(getMainLooper()).idle();
		return service;
	}

	private boolean lockReceiverRegistered() {
		// True while any LockReceiver instance is registered with the application.
		return shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(r -> r.broadcastReceiver instanceof Flashlight_service.LockReceiver);
	}

	@Test
	public void flashOnLightsWithANotificationAndFlashOffPutsItOut() {
		final Flashlight_service service = command(Robolectric.setupService(Flashlight_service.class), FLASH_ON);

		// The first FLASH_ON records what it found: firstRun is cleared, torchSupported is true
		// and torchMode is false for the default modes.
		final SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("firstRun", true));
		assertTrue(prefs.getBoolean("torchSupported", false));
		assertFalse(prefs.getBoolean("torchMode", true));
		// The default camera has no torch mode: flash on with autofocus.
		assertEquals(Camera.Parameters.FLASH_MODE_ON, service.mCamera.getParameters().getFlashMode());
		assertTrue(shadowOf(service.mCamera).hasRequestedAutoFocus());
		// The service runs in the foreground with an ongoing notification whose tap opens the
		// activity.
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Flashlight", shadowOf(notification).getContentTitle());
		assertEquals("click to return", shadowOf(notification).getContentText());
		assertTrue(shadowOf(notification).isOngoing());
		assertEquals(Flashlight_activity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The lock receiver is registered while lit; FLASH_OFF unregisters it and leaves the
		// foreground.
		assertTrue(lockReceiverRegistered());

		command(service, FLASH_OFF);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, service.mCamera.getParameters().getFlashMode());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(lockReceiverRegistered());

		// A sticky restart brings no intent; destroying the service frees the camera.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
		service.onDestroy();
		assertTrue(shadowOf(service.mCamera).isReleased());
	}

	@Test
	public void firstRunWithTheCameraInUseLightsOnceItIsFree() {
		// The first service cannot open the camera. Once the camera is free, a newly set-up
		// service must still light with FLASH_MODE_ON.
		CameraInUse.inUse = true;
		command(Robolectric.setupService(Flashlight_service.class), FLASH_ON);
		CameraInUse.inUse = false;
		final Flashlight_service service = command(Robolectric.setupService(Flashlight_service.class), FLASH_ON);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, service.mCamera.getParameters().getFlashMode());
	}

	@Test
	public void torchCameraUsesTorchModeWithoutAutofocus() {
		// With torch in the mode list, the service stores torchMode true, uses torch mode and
		// requests no autofocus.
		cameraWithFlashModes("off", "on", "torch");
		final Flashlight_service service = command(Robolectric.setupService(Flashlight_service.class), FLASH_ON);
		assertTrue(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("torchMode", false));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, service.mCamera.getParameters().getFlashMode());
		assertFalse(shadowOf(service.mCamera).hasRequestedAutoFocus());
	}

	@Test
	public void cameraWithoutFlashIsRecordedAndNothingIsLit() {
		// With only off supported, torchSupported is stored false, the mode stays auto as set by
		// cameraWithFlashModes, and no autofocus is requested.
		cameraWithFlashModes("off");
		final Flashlight_service service = command(Robolectric.setupService(Flashlight_service.class), FLASH_ON);
		assertFalse(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("torchSupported", true));
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, service.mCamera.getParameters().getFlashMode());
		assertFalse(shadowOf(service.mCamera).hasRequestedAutoFocus());
	}

	@Test
	public void activityShowsTheServicesPreviewAndReleasesTheCamera() {
		final ActivityController<Flashlight_activity> activity = FlashlightActivityTest.launch();
		// The activity comes first, then the service opens its camera. After the idle, the preview
		// held by the application sits as the only child of the cameraview frame.
		final Camera camera = Robolectric.setupService(Flashlight_service.class).mCamera;
		shadowOf(getMainLooper()).idle();

		final FrameLayout frame = activity.get().findViewById(R.id.cameraview);
		assertEquals(1, frame.getChildCount());
		assertSame(app.getCameraPreview(), frame.getChildAt(0));
		// Pausing stops the preview and resuming restarts it. Destroying releases the camera and
		// stops the service.
		activity.pause();
		assertFalse(shadowOf(camera).isPreviewing());
		activity.resume();
		assertTrue(shadowOf(camera).isPreviewing());
		activity.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(Flashlight_service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void cameraInUseMarksThePreviewUnavailable() {
		final ActivityController<Flashlight_activity> activity = FlashlightActivityTest.launch();
		final Camera camera = Robolectric.setupService(Flashlight_service.class).mCamera;
		shadowOf(getMainLooper()).idle();

		// A second service start with the camera busy gets no camera. The activity's destroy must
		// then leave the first camera alone: it is still previewing and not released.
		CameraInUse.inUse = true;
		final Flashlight_service again = Robolectric.setupService(Flashlight_service.class);
		shadowOf(getMainLooper()).idle();
		assertNull(again.mCamera);
		activity.pause().stop().destroy();
		assertTrue(shadowOf(camera).isPreviewing());
		assertFalse(shadowOf(camera).isReleased());
	}

	@Test
	public void screenLockOnHtcReopensTheCameraAndRelights() {
		final Flashlight_service service = command(Robolectric.setupService(Flashlight_service.class), FLASH_ON);
		final Camera first = service.mCamera;
		// The screen is locked and not interactive. With the default manufacturer, the screen-off
		// broadcast leaves the same camera in place.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(getMainLooper()).idle();
		assertSame(first, service.mCamera);

		// With the manufacturer changed, the same broadcast makes the service release the camera,
		// open a new one and relight it with autofocus and FLASH_MODE_ON.
		ShadowBuild.setManufacturer("HTC");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(getMainLooper()).idle();
		assertTrue(shadowOf(first).isReleased());
		assertNotSame(first, service.mCamera);
		assertTrue(shadowOf(service.mCamera).hasRequestedAutoFocus());
		assertEquals(Camera.Parameters.FLASH_MODE_ON, service.mCamera.getParameters().getFlashMode());
	}
}
