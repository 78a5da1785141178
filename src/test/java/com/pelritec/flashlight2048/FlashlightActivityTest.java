/*
 * Drives the flashlight activity under Robolectric and checks what each user action leads to: the
 * service actions it starts, the keep-screen-on flag, drawables and colours, saved preferences,
 * safety timers, battery icons and compass rotation. Each test builds a fresh activity through
 * launch, which idles the main looper until asynchronous setup has finished. The helpers then read
 * state back from shadows. Started-service intents form one queue that every check pops from, so
 * several tests clear it right before the step they watch and then read one action per expected
 * command.
 */
package com.pelritec.flashlight2048;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {
	/**
	 * Actions expected on service intents. nextServiceAction returns one of these strings, or null
	 * when nothing was started.
	 */
	private static final String FLASH_ON = "com.pelritec.flashlight2048.action.FLASH_ON";
	private static final String FLASH_OFF = "com.pelritec.flashlight2048.action.FLASH_OFF";

	/**
	 * Robolectric's application, from which started services, broadcasts and preferences are read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Builds the activity as Android does and waits for its battery receiver and scaled bitmaps. */
	static ActivityController<Flashlight_activity> launch() {
		final ActivityController<Flashlight_activity> activity = Robolectric.buildActivity(Flashlight_activity.class).setup();
		final ImageView bg = activity.get().findViewById(R.id.background);
		// Both conditions must hold: the battery receiver is registered, and the background bitmap
		// is no longer 160 pixels wide, so the scaled bitmap is in place. Later pixel and icon
		// checks rely on this wait to see the finished state.
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(r -> r.broadcastReceiver instanceof Flashlight_activity.BatteryChangeBroadcastReceiver)
				&& ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth() != 160);
		// Returns the controller rather than the activity, so callers such as
		// FlashlightServiceTest can still pause, stop and destroy it.
		return activity;
	}

	/**
	 * For tests that drive no lifecycle steps after setup.
	 */
	private static Flashlight_activity start() {
		return launch().get();
	}

	private static void await(final BooleanSupplier condition) {
		// Polls every 5 ms for at most 10 s of wall-clock time. Each round idles the paused main
		// looper so that work posted from other threads gets to run. An interrupt turns into a
		// test failure.
		final long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			try { Thread.sleep(5); } catch (final InterruptedException e) { throw new AssertionError(e); }
			shadowOf(getMainLooper()).idle();
		}
		// Checked once more after the loop, so a condition met right at the deadline still passes,
		// while a timeout fails the test.
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Pops the oldest started-service intent, so each call consumes one. Null means no start is
	 * queued.
	 */
	private String nextServiceAction() {
		final Intent intent = shadowOf(app).getNextStartedService();
		return intent == null ? null : intent.getAction();
	}

	private static int pixel(final Flashlight_activity activity, final int id) {
		// Only the top-left pixel is read; tests compare it against the colour expected for the
		// current light state.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
	}

	private static int resId(final Flashlight_activity activity, final int id) {
		// The resource id the view's drawable was created from, as recorded by Robolectric's
		// drawable shadow.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static boolean keepsScreenOn(final Flashlight_activity activity) {
		// The screen is held on only while FLAG_KEEP_SCREEN_ON is set. Tests expect it set while
		// the light is on and clear while it is off.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private static void click(final Flashlight_activity activity, final int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void openWithDefaultSettingsLightsTheLight() {
		// No preferences are stored yet, so the checks below show the defaults: the light comes on
		// at start and the drawer is open.
		final Flashlight_activity activity = start();

		assertEquals(FLASH_ON, nextServiceAction());
		assertTrue(((SlidingDrawer) activity.findViewById(R.id.slidingDrawer1)).isOpened());
		assertTrue(keepsScreenOn(activity));
		assertEquals(0xff2a2410, pixel(activity, R.id.background));
		assertEquals(0xffffd21a, pixel(activity, R.id.handle));
		assertEquals(R.drawable.settings_on, resId(activity, R.id.settingsButton));
		final Typeface digital = ((TextView) activity.findViewById(R.id.textview)).getTypeface();
		// Only a non-null, non-default typeface is required, not a particular one.
		assertTrue(digital != null && digital != Typeface.DEFAULT);
		// The ad view got its request.
		assertEquals(1, ((AdView) activity.findViewById(R.id.adView)).getChildCount());
	}

	@Test
	public void drawerTurnsTheLightOffAndOn() {
		final Flashlight_activity activity = start();
		// Drops the FLASH_ON queued by start, so the reads below see only what the drawer causes.
		shadowOf(app).clearStartedServices();
		final SlidingDrawer drawer = activity.findViewById(R.id.slidingDrawer1);

		// Closing the drawer acts as the off switch. The service gets FLASH_OFF, the screen may
		// sleep, and the background, handle, icons and text take their off colours.
		drawer.close();
		assertEquals(FLASH_OFF, nextServiceAction());
		assertFalse(keepsScreenOn(activity));
		assertEquals(0xff120e16, ((ColorDrawable) activity.findViewById(R.id.layoutbg).getBackground()).getColor());
		assertEquals(0xff1a1024, pixel(activity, R.id.background));
		assertEquals(0xff5a4a6a, pixel(activity, R.id.handle));
		assertEquals(R.drawable.settings_off, resId(activity, R.id.settingsButton));
		assertEquals(R.drawable.off_on, resId(activity, R.id.set_mainlight));
		assertEquals(0xffff1bdf, ((TextView) activity.findViewById(R.id.textView1)).getCurrentTextColor());

		// Reopening restores the on state; only part of it is checked again.
		drawer.open();
		assertEquals(FLASH_ON, nextServiceAction());
		assertTrue(keepsScreenOn(activity));
		assertEquals(0xff2a2410, pixel(activity, R.id.background));
		assertEquals(0xff908fff, ((TextView) activity.findViewById(R.id.digitalClock1)).getCurrentTextColor());
	}

	/**
	 * Runs three close-open cycles and expects no dialog before each one, then a showing
	 * FuturisticAlert after the third. The message is read from txt_dia, and clicking that text
	 * must dismiss the dialog.
	 */
	private static String reopenUntilAlert(final SlidingDrawer drawer) {
		// Clears the last recorded dialog so that the null checks start fresh on each call.
		ShadowDialog.reset();
		for (int open = 1; open <= 3; open++) {
			assertNull(ShadowDialog.getLatestDialog());
			drawer.close();
			drawer.open();
		}
		final Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert instanceof FuturisticAlert && alert.isShowing());
		final TextView text = alert.findViewById(R.id.txt_dia);
		final String shown = text.getText().toString();
		text.performClick();
		assertFalse(alert.isShowing());
		return shown;
	}

	@Test
	public void everyThirdOpenShowsAFuturisticAlert() {
		final Flashlight_activity activity = start();
		final SlidingDrawer drawer = activity.findViewById(R.id.slidingDrawer1);
		final List<String> first = Arrays.asList(activity.getResources().getStringArray(R.array.alert_1));
		final List<String> second = Arrays.asList(activity.getResources().getStringArray(R.array.alert_2));

		// The first alert draws its text from alert_1. The next five, taken as a set, must equal
		// the strings of alert_2 exactly. The seventh comes from alert_1 again.
		assertTrue(first.contains(reopenUntilAlert(drawer)));
		final Set<String> seen = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			seen.add(reopenUntilAlert(drawer));
		}
		assertEquals(new HashSet<>(second), seen);
		assertTrue(first.contains(reopenUntilAlert(drawer)));
	}

	@Test
	public void settingsButtonShowsAndHidesThePanel() {
		final Flashlight_activity activity = start();
		// Each click toggles the panel between VISIBLE and INVISIBLE.
		click(activity, R.id.settingsButton);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsView).getVisibility());
		click(activity, R.id.settingsButton);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.settingsView).getVisibility());
	}

	@Test
	public void mainLightSettingIsSavedAndDecidesTheNextStart() {
		final Flashlight_activity activity = start();
		// From the default setting, one click turns mainlight off and writes it to the prefs file,
		// which the next line reads directly.
		click(activity, R.id.set_mainlight);
		assertFalse(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("mainlight", true));
		assertEquals(R.drawable.on_off, resId(activity, R.id.set_mainlight));
		// Clears starts so the null check below proves the second activity started none.
		shadowOf(app).clearStartedServices();

		// A second activity reads the saved false. It starts no service, leaves the drawer closed
		// and shows the off colours.
		final Flashlight_activity next = start();
		assertNull(nextServiceAction());
		assertFalse(((SlidingDrawer) next.findViewById(R.id.slidingDrawer1)).isOpened());
		assertFalse(keepsScreenOn(next));
		assertEquals(0xff1a1024, pixel(next, R.id.background));
		assertEquals(R.drawable.off_off, resId(next, R.id.set_mainlight));

		// A second click flips the stored value back to true and changes the icon again.
		click(next, R.id.set_mainlight);
		assertTrue(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("mainlight", false));
		assertEquals(R.drawable.off_on, resId(next, R.id.set_mainlight));
	}

	@Test
	public void ledSafetyTurnsTheLightOffEvery120SecondsUntilDisabled() {
		final Flashlight_activity activity = start();
		shadowOf(app).clearStartedServices();
		// Enabling LED safety stores ledsafety true and schedules a delayed task on the main
		// looper.
		click(activity, R.id.set_safety);
		assertTrue(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("ledsafety", false));
		assertEquals(R.drawable.on_on, resId(activity, R.id.set_safety));
		// Waits until a task is queued more than 60 s ahead, so the safety timer exists before the
		// clock is advanced.
		await(() -> shadowOf(getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 60000);

		// Traced: at 119 s nothing is sent, at 120 s FLASH_OFF, 10 s later FLASH_ON, and after
		// another 120 s FLASH_OFF again. This is a cycle of 120 s on and 10 s off.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(119));
		assertNull(nextServiceAction());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(FLASH_OFF, nextServiceAction());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(FLASH_ON, nextServiceAction());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals(FLASH_OFF, nextServiceAction());

		// Closed in the rest, the light stays off; opened again, it rests after another 120 s.
		final SlidingDrawer drawer = activity.findViewById(R.id.slidingDrawer1);
		drawer.close();
		assertEquals(FLASH_OFF, nextServiceAction());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(300));
		assertNull(nextServiceAction());
		drawer.open();
		assertEquals(FLASH_ON, nextServiceAction());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals(FLASH_OFF, nextServiceAction());

		// The second click stores false. Nothing is sent over the next 300 s, so no safety task is
		// left running.
		click(activity, R.id.set_safety);
		assertFalse(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("ledsafety", true));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(300));
		assertNull(nextServiceAction());
	}

	@Test
	public void batteryBroadcastPicksTheIconBucket() {
		final Flashlight_activity activity = start();
		// Each row holds level, scale and expected icon. The buckets follow the percentage
		// level/scale: 76 gives the 100 icon, 51 to 75 the 75 icon, 26 to 50 the 50 icon, and 25
		// the 25 icon. The row 3 of 4 is 75 percent, so it gets the 75 icon; by the raw level it
		// would have been the 25 icon.
		final int[][] levelScaleIcon = {
				{76, 100, R.drawable.battery_100_on}, {75, 100, R.drawable.battery_75_on},
				{51, 100, R.drawable.battery_75_on}, {50, 100, R.drawable.battery_50_on},
				{26, 100, R.drawable.battery_50_on}, {25, 100, R.drawable.battery_25_on},
				{3, 4, R.drawable.battery_75_on}};
		for (final int[] c : levelScaleIcon) {
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", c[0]).putExtra("scale", c[1]));
			// The receiver runs on the main looper, so it is idled before the icon is read. The
			// message names the failing row.
			shadowOf(getMainLooper()).idle();
			assertEquals(c[0] + "/" + c[1], c[2], resId(activity, R.id.batteryView));
		}
		((SlidingDrawer) activity.findViewById(R.id.slidingDrawer1)).close();
		// Closing the drawer swaps in the off variant of the last bucket, the one for 3 of 4.
		assertEquals(R.drawable.battery_75_off, resId(activity, R.id.batteryView));
	}

	@Test
	public void compassTurnsToMinusTheHeading() {
		final SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
		final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The orientation sensor is registered before the activity starts, so the activity can
		// find it and listen to it.
		shadowOf(sensors).addSensor(orientation);
		final Flashlight_activity activity = start();

		// A heading of 90.4 must end as a rotation of exactly -90 degrees; the fraction does not
		// show in the angle.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {90.4f, 0, 0}).build());
		final Animation turn = activity.findViewById(R.id.compass).getAnimation();
		// The animation is driven by hand. It is sized as a 10 by 10 view, whose centre (5,5) is
		// the expected pivot, started at 0 and sampled at 1000 ms. The match below needs the turn
		// to be complete by then.
		turn.initialize(10, 10, 10, 10);
		turn.setStartTime(0);
		final Transformation end = new Transformation();
		turn.getTransformation(1000, end);
		final Matrix expected = new Matrix();
		expected.setRotate(-90, 5, 5);
		assertEquals(expected, end.getMatrix());
	}
}
