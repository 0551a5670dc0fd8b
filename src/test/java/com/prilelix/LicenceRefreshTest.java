package com.prilelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import b00li.tv.TVUMLicense;

import com.jalrovio.R;
import com.prilelix.view.PlayerView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Job 22: the single-play check, refused by the licence stand-in (AUTH, not "own": false), does not stop play; the
// licence refresh is refused (AUTH): the app logs out, stops play and shows the login dialog again.
@RunWith(RobolectricTestRunner.class)
public class LicenceRefreshTest {
	@Test
	public void refusedSinglePlayCheckKeepsPlayingAndRefusedRefreshLogsOut() throws Exception {
		final MainUI ui = TestApp.startLicensed().get();
		final AppContext appCtx = TestApp.appContext();
		TestApp.until(() -> appCtx.jobProgress().getProgress() == 100, 20000);
		PlayerView player = ui.findViewById(R.id.player);
		player.playLive(appCtx.liveManager().getChannel(0)); // OK on a channel; starts the single-play check

		// 18 steps of 10 s make 180 s of main-looper time, so the check asks several times and is
		// refused each time while play goes on.
		for (int i = 0; i < 18; i++) { // 3 minutes: the check asks at once, then every minute
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
			// idleFor only moves the looper's clock; this real pause gives the answer, coming from
			// another thread, time to be posted back before the next step.
			Thread.sleep(30); // the stand-in's answer arrives
		}
		assertEquals(PlayerView.ptLive, player.getPlayingType());
		assertFalse(ui.loginDialogShown());
		assertNotNull(appCtx.license().getCurrentAccountInfo());

		// the refresh as the licence's auto-update runs it when due (10 minutes of wall-clock time after the save)
		final String[] answer = new String[1];
		appCtx.license().updateCurrentLicenseInfo(new TVUMLicense.IOnLogin() {
			@Override
			public void onError(String code, String message) {
				answer[0] = code;
			}

			@Override
			public void onLogin(TVUMLicense.AccountInfo account) {
				answer[0] = "OK";
			}
		});
		// answer[0] is read only once the login dialog shows.
		TestApp.until(ui::loginDialogShown, 20000);
		assertEquals("AUTH", answer[0]);
		assertNull(appCtx.license().getCurrentAccountInfo());
		// Logging out also stops play, not just the account.
		assertEquals(PlayerView.ptNone, player.getPlayingType());
	}
}
