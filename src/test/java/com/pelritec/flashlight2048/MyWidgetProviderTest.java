/*
 * Checks that the widget button alternates the service between FLASH_ON and FLASH_OFF. One real
 * click goes through a Robolectric-made widget. The broadcast that click sent is then replayed to
 * fresh provider objects, so the on/off turn must persist outside any single provider instance.
 */
package com.pelritec.flashlight2048;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private String nextServiceAction() {
		final Intent intent = shadowOf(app).getNextStartedService();
		// Also requires every started intent to target Flashlight_service.
		assertEquals(Flashlight_service.class.getName(), intent.getComponent().getClassName());
		return intent.getAction();
	}

	@Test
	public void widgetButtonTurnsTheLightOnAndOffInTurn() {
		final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		final int id = shadowOf(widgets).createWidget(MyWidgetProvider.class, R.layout.widget_layout);

		shadowOf(widgets).getViewFor(id).findViewById(R.id.widgetBtn).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("com.pelritec.flashlight2048.action.FLASH_ON", nextServiceAction());

		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The click's broadcast is the last one sent, and it carries the widget's id.
		final Intent click = sent.get(sent.size() - 1);
		assertEquals(id, click.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// Android makes a new receiver object for every broadcast.
		new MyWidgetProvider().onReceive(app, click);
		assertEquals("com.pelritec.flashlight2048.action.FLASH_OFF", nextServiceAction());
		new MyWidgetProvider().onReceive(app, click);
		assertEquals("com.pelritec.flashlight2048.action.FLASH_ON", nextServiceAction());
	}
}
