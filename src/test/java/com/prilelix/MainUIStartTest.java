/*
 * Two Robolectric tests cover app start-up. The first starts the app with no saved account and
 * checks the navigation bar, the settings item and the splash layout. It then drives the login
 * modal from another thread through ModalLoop: it waits for the dialog, reads its pager and tab
 * labels on the main thread, and ends the modal with BACK, after which the activity must be
 * finishing. The second builds the activity itself so that an account and a progress listener are
 * in place before setup. It waits for the start-up jobs to reach 100, then simulates the P2PS
 * service disconnecting and checks that the manager rebinds without adding connections.
 */
package com.prilelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import b00li.listener.IListener4;
import b00li.tv.JobProgress;

import com.jalrovio.R;
import com.prilelix.view.NavigatorItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import device.Device;
import device.ModalLoop;

import welbetor.P2PSService;

// Issue 4: the app starts on its main screen and, with no account saved, asks for a login; without one it ends.
@RunWith(RobolectricTestRunner.class)
public class MainUIStartTest {
	@Test
	public void startShowsMainScreenThenLoginDialogAndEndsWithoutLicence() {
		final MainUI ui = TestApp.start().get();

		assertTrue(ui.findViewById(R.id.nvb_nav).isShown());
		assertTrue(ui.findViewById(R.id.ctly_favorite) instanceof NavigatorItem);
		assertTrue(ui.findViewById(R.id.ctly_settings).isShown());
		ViewGroup splash = ui.findViewById(R.id.sv_first);
		assertTrue(splash.isShown());
		assertTrue(splash.getChildAt(1).getTop() >= splash.getChildAt(0).getBottom()); // its brand below its logo

		// An array, so the anonymous classes below can write to it; it is filled inside the modal
		// and read only after ModalLoop.run returns.
		final String[] tabs = new String[2];
		// The body runs outside the main thread, so every view is touched only inside
		// ModalLoop.onMain.
		ModalLoop.run(100, new Runnable() {
			@Override
			public void run() {
				// Polls ui.loginDialogShown until it is true, with a limit of 10000.
				ModalLoop.await(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return ui.loginDialogShown();
					}
				}, 10000);
				ModalLoop.onMain(new Callable<Void>() {
					@Override
					public Void call() {
						// The latest dialog Robolectric recorded is taken to be the login dialog,
						// since loginDialogShown was just seen true.
						Dialog dlg = ShadowDialog.getLatestDialog();
						ViewPager pager = dlg.findViewById(R.id.pager);
						// Page 0 is the register page: btn_create and et_code are its button and
						// code field, so a new install opens on registering.
						assertEquals(0, pager.getCurrentItem());
						assertNotNull(dlg.findViewById(R.id.btn_create));
						assertNotNull(dlg.findViewById(R.id.et_code));
						TabLayout tabLayout = dlg.findViewById(R.id.tbls_login);
						tabs[0] = tabLayout.getTabAt(0).getText().toString();
						tabs[1] = tabLayout.getTabAt(1).getText().toString();
						return null;
					}
				});
				// BACK on the login dialog ends the modal; with no licence the app then finishes,
				// which the last assertion checks.
				ModalLoop.end(new Runnable() {
					@Override
					public void run() {
						ShadowDialog.getLatestDialog().onBackPressed();
					}
				});
			}
		});

		assertEquals(ui.getString(R.string.user_tabs_text_register), tabs[0]);
		assertEquals(ui.getString(R.string.user_tabs_text_login), tabs[1]);
		assertTrue(ui.isFinishing());
	}

	// Job 1: behind the licence, the bound P2PS service lets AppContext._doStart run (start-up job 0); the splash
	// stays while the channel list loads from the content stand-in (job 1) and goes at 100 %.
	@Test
	public void licensedStartShowsSplashUntilServiceAndChannelListAreReady() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Device.start(app);
		// Built but not yet set up, so the account save and the listener below are in place before
		// the start-up jobs begin.
		ActivityController<com.jalrovio.MainUI> controller = Robolectric.buildActivity(com.jalrovio.MainUI.class);
		final MainUI ui = controller.get();
		final AppContext appCtx = ((PrileLixApplication) app).initApp(ui); // as TestApp.startLicensed, watching progress
		appCtx.license().saveAccount(TestApp.account());
		final List<String> seen = new ArrayList<String>();
		// Records each report as job:progress, plus "+splash" when the splash view still exists
		// and is visible at that moment; only the first and last entries are checked.
		appCtx.jobProgress().addProgressListener(new IListener4<Integer, Integer, String, b00li.tv.Error>() {
			@Override
			public void onListen(Integer job, Integer progress, String msg, b00li.tv.Error err) {
				View splash = ui.findViewById(R.id.sv_first);
				seen.add(job + ":" + progress + (splash != null && splash.getVisibility() == View.VISIBLE ? "+splash" : ""));
			}
		});
		// setup() runs the activity's create, start and resume, which sets off the start-up jobs.
		controller.setup();
		final JobProgress progress = appCtx.jobProgress();
		TestApp.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return progress.getProgress() == 100;
			}
		}, 20000);

		assertTrue(appCtx.p2psManager().ready());
		assertEquals("0:28+splash", seen.get(0)); // 20 of 70: _doStart ran once the service was bound
		// startsWith ignores any "+splash" suffix, so only the job and its 100 are required of the
		// last report.
		assertTrue(seen.get(seen.size() - 1).startsWith("1:100"));
		assertNull(ui.findViewById(R.id.sv_first)); // MainUI removed it
		assertTrue(appCtx.liveManager().getChannelCount() > 0);

		// the service's process dies: the manager binds it again 5 s later, in place of its old binding
		int bound = shadowOf(app).getBoundServiceConnections().size();
		// A copy is iterated, so the loop is unaffected if the callbacks change the shadow's list.
		for (ServiceConnection conn : new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections()))
			conn.onServiceDisconnected(new ComponentName(app, P2PSService.class));
		// ready() turns false at once, before any rebind.
		assertFalse(appCtx.p2psManager().ready());
		TestApp.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return appCtx.p2psManager().ready();
			}
		}, 10000);
		// The count equals the one before the disconnect, so the new binding replaced the old one
		// rather than adding a second.
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
	}
}
