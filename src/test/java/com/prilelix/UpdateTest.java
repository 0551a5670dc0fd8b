package com.prilelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import b00li.analytics.Grab;
import b00li.update.Update;

import com.jalrovio.MainUI;
import com.jalrovio.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import servers.StandIns;

// Job 18: Settings › Version update, from the update server's stand-in offering version 99 (a small APK-like file).
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final Application _app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in offer with Random(18), so every run serves the same 50000 bytes.
	 */
	private final byte[] _apk = new byte[50000];
	private final File _download = new File(_app.getFilesDir(), "com.jalrovio.apk");

	/**
	 * This runs before and after each test, so no test meets or leaves behind another's Update or
	 * Grab.
	 */
	@Before
	@After
	public void newUpdate() throws Exception {
		newProcess();
	}

	/**
	 * A test's app runs as a new process would: b00li.update.Update and b00li.analytics.Grab are one a process,
	 * but the tests share their classes, and Robolectric ends each test's app (onTerminate: AppContext.destroy
	 * shuts Grab down), so the next start must make its own.
	 */
	static void newProcess() throws Exception {
		Field update = Update.class.getDeclaredField("gGlobalUpdate");
		update.setAccessible(true);
		// The old Update is stopped before it is dropped, so its work does not go on beside the
		// next test's.
		if (update.get(null) != null)
			((Update) update.get(null)).stop();
		update.set(null, null);
		Field grab = Grab.class.getDeclaredField("_singleInstance");
		grab.setAccessible(true);
		// Grab needs no stop here, since the ended app already shut it down. Only the reference is
		// cleared.
		grab.set(null, null);
	}

	@Test
	public void versionScreenDownloadsInstallsAndPromptsAfterResume() throws Exception {
		offer();
		ActivityController<MainUI> controller = start();
		MainUI ui = controller.get();
		final Update update = TestApp.appContext().update();
		// The pane is opened only once the offer has arrived, so it can show version 9.9.9.
		TestApp.until(() -> update.getNewAppInfo() != null, 20000);
		View pane = SettingsTest.setup(ui, 1);
		assertEquals("1.0", ((TextView) pane.findViewById(R.id.tv_version)).getText().toString());
		assertEquals("9.9.9", ((TextView) pane.findViewById(R.id.tv_new_version)).getText().toString());
		assertEquals("Faster start", ((TextView) pane.findViewById(R.id.tv_notice)).getText().toString());

		SettingsTest.click(pane.findViewById(R.id.tv_btn_ok));
		assertEquals(ui.getString(R.string.app_update_new_version_downloading), toast());
		// The first OK starts the download. The device's clock runs until Update reports it ready.
		TestApp.until(update::getReady, 30000);
		assertArrayEquals(_apk, Files.readAllBytes(_download.toPath()));
		// no other app may write the checked package before it is installed
		assertFalse(Files.getPosixFilePermissions(_download.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		// Once the package is ready, the same OK starts the install.
		SettingsTest.click(pane.findViewById(R.id.tv_btn_ok));
		assertInstallStarted();

		// 5 s after the app comes back, a forced update asks to install
		controller.pause().resume();
		// The 5 s are device time, and until moves that clock 100 ms a step.
		TestApp.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		SettingsTest.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_ok));
		assertInstallStarted();
	}

	@Test
	public void aResumedDownloadFailingItsMd5IsNotInstalled() throws Exception {
		// an earlier download broke off halfway, its bytes spoilt: the app resumes it (Range) and checks its MD5
		offer();
		// A zero-filled first half: the range served for the rest cannot make the whole file's MD5
		// match the random bytes.
		Files.write(_download.toPath(), new byte[_apk.length / 2]);
		// The offer's info is saved beside the half file, as an earlier download would have left
		// it.
		try (InputStream info = new URL("http://127.0.0.1:" + StandIns.UPDATE_PORT + "/update").openStream()) {
			Files.copy(info, new File(_app.getFilesDir(), "com.jalrovio.json").toPath());
		}
		MainUI ui = start().get();
		final Update update = TestApp.appContext().update();
		View pane = SettingsTest.setup(ui, 1);
		SettingsTest.click(pane.findViewById(R.id.tv_btn_ok));
		// A download that fails its MD5 is deleted.
		TestApp.until(() -> !_download.exists(), 30000);
		assertFalse(update.getReady());
		// After the failure, OK downloads again rather than installing, and no activity is
		// started.
		SettingsTest.click(pane.findViewById(R.id.tv_btn_ok));
		assertEquals(ui.getString(R.string.app_update_new_version_downloading), toast());
		assertNull(shadowOf(_app).getNextStartedActivity());
	}

	/** The device and the stand-ins, the update server offering the APK as version 99, forced. */
	private void offer() throws Exception {
		new Random(18).nextBytes(_apk);
		File apk = new File("target/update/jalrovio-99.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), _apk);
		Device.start(_app);
		StandIns.start(StandIns.CHANNELS, StandIns.PRICES, apk, 99, "9.9.9", "Faster start", true);
	}

	/** Starts the app behind the licence. */
	private ActivityController<MainUI> start() throws Exception {
		ActivityController<MainUI> controller = Robolectric.buildActivity(MainUI.class);
		((PrileLixApplication) _app).initApp(controller.get()).license().saveAccount(TestApp.account());
		return controller.setup();
	}

	private void assertInstallStarted() {
		// Each call takes the next started intent, so a second check needs a second install. If
		// none was started, getAction throws.
		Intent install = shadowOf(_app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals("content://com.jalrovio.provider/update/com.jalrovio.apk", install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Without this grant, the installer could not read the content URI.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	private static String toast() {
		// Reads the toast's first child as its text.
		return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
	}
}
