package com.prilelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import b00li.bug.BugReport;
import b00li.bug.BugReportActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Job 25: AppContext sets up BugReport; an uncaught exception opens BugReportActivity with the trace ("b00li" shown
// as "tvsys"), whose Restart starts the app again and whose Settings opens the device's settings.
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	@Test
	public void uncaughtExceptionOpensCrashReportWithTraceRestartAndSettings() throws Exception {
		// Restored in finally. Otherwise later tests would keep the collecting handler.
		Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		// BugReport passes the crash on to the handler before it (on a device: the one that ends the process)
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		// The static singleton is cleared by reflection so AppContext installs BugReport afresh.
		Field single = BugReport.class.getDeclaredField("_singleBugReport");
		single.setAccessible(true);
		single.set(null, null); // statics outlive a test's app: let this app's AppContext set up its own
		try {
			TestApp.startLicensed();
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("b00li.tv failed");
			});
			worker.start();
			// join waits at most 20 s. One passed-on crash shows BugReport chained the handler
			// installed before it.
			worker.join(20000);
			assertEquals(1, passedOn.size());

			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(BugReportActivity.class.getName(), intent.getComponent().getClassName());
			BugReportActivity report = Robolectric.buildActivity(BugReportActivity.class, intent).setup().get();
			// The indices follow BugReportActivity's layout: child 1 wraps the log text and child
			// 2 the buttons. Reordering that layout breaks these lookups.
			ViewGroup page = (ViewGroup) ((ViewGroup) report.findViewById(android.R.id.content)).getChildAt(0);
			String log = ((TextView) ((ViewGroup) page.getChildAt(1)).getChildAt(0)).getText().toString();
			// The "b00li" in the message comes back as "tvsys".
			assertTrue(log, log.startsWith("java.lang.IllegalStateException: tvsys.tv failed\n\tat com.prilelix.CrashReportTest"));

			ViewGroup buttons = (ViewGroup) page.getChildAt(2);
			Button restart = (Button) buttons.getChildAt(0);
			Button settings = (Button) buttons.getChildAt(1);
			assertEquals("Restart", restart.getText().toString().trim());
			assertEquals("System Settings", settings.getText().toString().trim());
			settings.performClick();
			assertEquals(Settings.ACTION_SETTINGS, shadowOf(report).getNextStartedActivity().getAction());
			// Restart both starts com.jalrovio.MainUI and finishes the report activity.
			restart.performClick();
			assertEquals(com.jalrovio.MainUI.class.getName(),
					shadowOf(report).getNextStartedActivity().getComponent().getClassName());
			assertTrue(report.isFinishing());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
		}
	}
}
