/*
 * Robolectric tests of watching live and recorded programmes behind the licence, with the network
 * set to connected Ethernet so the app starts a channel by itself. start() launches the licensed
 * MainUI, fills the fields with its player and lists, and waits for four channels and live play.
 * The tests then drive the app through key(), swipe() and clicks, and read views back through
 * text(), texts() and epgItem(). TestApp.until moves the device clock in 100 ms steps, while
 * waitFor and idle(0) run the main thread without moving it, so each timing check depends on which
 * of these it uses.
 */
package com.prilelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import b00li.widget.GeneralListView;

import com.jalrovio.R;
import com.prilelix.view.PlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import device.Device;

// Issue 9, jobs 5-10 (watching, behind the licence), on a TV box on Ethernet with the content stand-in's 4 channels:
// channel list and categories, programme guide, live and recorded play, menu keys and touch, child lock.
@RunWith(RobolectricTestRunner.class)
public class WatchingTest {
	/**
	 * Set by start() for each test and read by the helpers below; epgs is looked up again after
	 * the screen changes.
	 */
	private ActivityController<com.jalrovio.MainUI> started;
	private MainUI ui;
	private AppContext app;
	private PlayerView player;
	private GeneralListView channels;
	private GeneralListView epgs;

	@Test
	public void channelListShowsCategoriesAndChannels() throws Exception {
		start();
		GeneralListView navs = ui.findViewById(R.id.nvb_nav).findViewById(R.id.glv_navs);
		assertEquals(2, navs.items());
		assertTrue(texts(navs.getItemView(0)).contains("General"));
		assertTrue(texts(navs.getItemView(1)).contains("Movies"));
		assertEquals(4, channels.items());
		assertEquals("03", text(channels.getItemView(2), R.id.tv_no));
		assertEquals("Cinema One", text(channels.getItemView(2), R.id.tv_title));
		TestApp.waitFor(() -> "News at Noon".equals(text(channels.getItemView(0), R.id.tv_current_epg)));

		navs.getItemView(1).performClick(); // Movies: the channel list goes to its first channel
		TestApp.idle(0);
		// Index 2 is Cinema One, shown above as the third channel, so Movies begins there.
		assertEquals(2, channels.getLastSelectIndex());
	}

	@Test
	public void focusingAChannelLoadsItsGuideDatesAndMarks() throws Exception {
		start();
		final List<String> asked = new ArrayList<>();
		// Records each channel id whose guide starts loading, to show when a request is made.
		app.liveManager().addEPGUpdatedListener((err, loading, id, changed) -> {
			if (loading)
				asked.add(id);
		});
		channels.getItemView(2).requestFocus(); // Cinema One
		TestApp.idle(200);
		// Nothing has been asked after 200 ms of focus, but it has by 300 ms: the request waits
		// somewhere in between.
		assertFalse(asked.contains("2001"));
		TestApp.idle(100);
		assertTrue(asked.contains("2001"));
		TestApp.waitFor(() -> epgItem("Summer Days") != null);

		assertEquals(ui.getString(R.string.fragment_channel_epg_list_epg_type_living_text), text(epgItem("Summer Days"), R.id.tv_type));
		assertEquals(ui.getString(R.string.fragment_channel_epg_list_epg_type_recorded_text),
				text(epgItem("Paper Moon River"), R.id.tv_type));
		assertEquals(View.GONE, epgItem("The Last Train").findViewById(R.id.tv_type).getVisibility());
		GeneralListView dates = ui.findViewById(R.id.glv_dates);
		// Dates are formatted in GMT+09:00, and today's date there must be one of the date list's
		// entries.
		SimpleDateFormat day = new SimpleDateFormat("MM-dd");
		day.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
		String today = day.format(new Date());
		boolean listed = false;
		for (int i = 0; i < dates.items(); i++)
			listed |= today.equals(text(dates.getItemView(i), R.id.tv_date));
		assertTrue(listed);
		int row = 0; // a date separator row, selected with its focus (the row takes none): the guide goes on
		// Steps to the first row of title type.
		while (epgs.getAdapter().getItemViewType(row) != GeneralListView.ItemType.ITEM_TYPE_TITLE.ordinal())
			row++;
		epgs.setSelectFromTop(row, 0, true);
		TestApp.idle(200);

		// OK on a channel asks for that channel's guide at once (by its index: its number would name another)
		asked.clear();
		channels.getItemView(1).performClick();
		// An exact list: one request, made at once, with no idling between the click and the
		// check.
		assertEquals(Arrays.asList("1002"), asked);
	}

	@Test
	public void playLiveByOkDigitsAndUpDownThenAgainAtNextStart() throws Exception {
		start();
		assertEquals("Jalrovio News", text(player, R.id.tv_name)); // the first free channel
		channels.getItemView(2).requestFocus();
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("03", text(player, R.id.tv_no));
		assertEquals("Cinema One", text(player, R.id.tv_name));
		TestApp.until(() -> player.playing(), 20000);
		// play.liveid keeps the playing live channel's id; 2001 is Cinema One.
		assertEquals("2001", app.settings().getString("play.liveid"));

		key(KeyEvent.KEYCODE_MENU);
		// Down steps from 03 to 04 and wraps from 04 to 01; up wraps back from 01 to 04.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("04", text(player, R.id.tv_no));
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("01", text(player, R.id.tv_no));
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("04", text(player, R.id.tv_no));

		// A single digit does not switch at once: 04 stays until a second of device time passes,
		// then channel 2 plays.
		key(KeyEvent.KEYCODE_2);
		assertEquals("04", text(player, R.id.tv_no));
		TestApp.idle(1000);
		assertEquals("Jalrovio Sports", text(player, R.id.tv_name));
		TestApp.waitFor(() -> app.liveManager().getChannel("2001").getProgramCount() > 0); // OK asked for its guide
		// Typed as 0, 0, 3, the number switches at the third digit with no wait, and three of
		// Cinema One's guide entries show.
		key(KeyEvent.KEYCODE_0);
		key(KeyEvent.KEYCODE_0);
		key(KeyEvent.KEYCODE_3);
		assertEquals("Cinema One", text(player, R.id.tv_name));
		assertEquals("Paper Moon River", text(player, R.id.epg1));
		assertEquals("Summer Days", text(player, R.id.epg2));
		assertEquals("The Last Train", text(player, R.id.epg3));
		key(KeyEvent.KEYCODE_1);
		key(KeyEvent.KEYCODE_2);
		key(KeyEvent.KEYCODE_DPAD_CENTER); // channel 12 does not exist: nothing else plays
		assertEquals("Cinema One", text(player, R.id.tv_name));
		// The saved id is unchanged too, so nothing was switched.
		assertEquals("2001", app.settings().getString("play.liveid"));

		started.pause().stop().destroy();
		// A new MainUI in the same application, without newProcess; once given surfaces it plays
		// the saved channel by itself.
		MainUI next = Robolectric.buildActivity(com.jalrovio.MainUI.class).setup().get();
		Device.createSurfaces(next.getWindow().getDecorView());
		final PlayerView nextPlayer = next.findViewById(R.id.player);
		TestApp.until(() -> nextPlayer.playing(), 20000);
		assertEquals("Cinema One", text(nextPlayer, R.id.tv_name));
	}

	@Test
	public void recordedProgrammeSeeksPausesAndResumesLiveHasNoTimeShift() throws Exception {
		start();
		key(KeyEvent.KEYCODE_2); // Jalrovio Sports: its stream names a time-shift, the engine offers no window
		TestApp.idle(1000);
		TestApp.until(() -> player.playing(), 20000);
		key(KeyEvent.KEYCODE_MENU);
		// RIGHT on live play gives no time shift, and the progress stays at 0.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		TestApp.idle(500);
		assertFalse(player.inTimeShiftMode());
		assertEquals(ui.getString(R.string.play_type_live), text(player, R.id.tv_type));
		assertEquals(0, ((ProgressBar) player.findViewById(R.id.pb_progress)).getProgress());
		key(KeyEvent.KEYCODE_DPAD_CENTER); // the menu opens, live goes on
		assertTrue(menuShown() && player.playing());

		playRecorded("Baseball Live");
		assertEquals(ui.getString(R.string.play_type_recorded), text(player, R.id.tv_type));
		assertEquals("Baseball Live", text(player, R.id.epg2));
		key(KeyEvent.KEYCODE_MENU);
		key(KeyEvent.KEYCODE_DPAD_RIGHT); // applied 400 ms after the key goes up
		TestApp.idle(500);
		// Idling 500 ms covers the 400 ms delay before the seek is applied.
		assertPosition(15000);
		Thread.sleep(250); // the player takes LEFT/RIGHT presses 200 ms (real time) apart at the most
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		TestApp.idle(500);
		assertPosition(0);

		key(KeyEvent.KEYCODE_DPAD_CENTER); // pauses and opens the menu
		// On recorded play OK pauses, unlike on live.
		assertTrue(player.pausing() && menuShown());
		key(KeyEvent.KEYCODE_MENU); // closing the menu resumes
		assertTrue(player.playing() && !menuShown());
		key(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertTrue(player.pausing());
		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(player.playing());

		TestApp.idle(10000); // it plays on; then its surface goes and comes again: it goes on from where it was
		for (int i = 0; i < player.getChildCount(); i++)
			if (player.getChildAt(i) instanceof SurfaceView) {
				SurfaceView surface = (SurfaceView) player.getChildAt(i);
				// Each callback the fake holder keeps is told its surface is gone, as when the
				// screen loses it.
				for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
					cb.surfaceDestroyed(surface.getHolder());
			}
		Device.createSurfaces(player);
		// About 10 s of play from position 0, so 9000 to 11999 ms is expected once the new
		// surfaces are ready.
		assertPosition(9000);

		// the menu's Favourites screen, then back to the guide: it shows the playing programme at once
		key(KeyEvent.KEYCODE_MENU);
		ui.findViewById(R.id.ctly_favorite).performClick();
		TestApp.idle(0);
		((GeneralListView) ui.findViewById(R.id.nvb_nav).findViewById(R.id.glv_navs)).getItemView(0).performClick();
		TestApp.idle(100);
		epgs = ui.findViewById(R.id.glv_epgs);
		// The guide's activated row must be the recorded programme being played.
		assertEquals("Baseball Live", text(epgs.getItemView(epgs.getLastActivateIndex()), R.id.tv_title));
	}

	@Test
	public void menuKeysTouchAndBackTwiceQuits() throws Exception {
		start();
		assertTrue(menuShown());
		key(KeyEvent.KEYCODE_MENU);
		assertFalse(menuShown());
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(menuShown());
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(menuShown());

		// The player's width places the taps 10 px in from each edge.
		int w = player.getWidth();
		swipe(10, 200, 10, 200); // a tap on the left edge opens the menu, on the right edge closes it
		assertTrue(menuShown());
		swipe(w - 10, 200, w - 10, 200);
		assertFalse(menuShown());
		swipe(10, 500, 10, 300); // up on the left: brighter
		assertTrue(ui.getWindow().getAttributes().screenBrightness > 0.01f);
		AudioManager audio = (AudioManager) ui.getSystemService(Context.AUDIO_SERVICE);
		// The volume is set to 1 first so that a rise from the swipe can be seen.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		swipe(w - 10, 500, w - 10, 300); // up on the right: louder
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 1);

		key(KeyEvent.KEYCODE_MENU);
		playRecorded("Business Today");
		key(KeyEvent.KEYCODE_MENU);
		swipe(300, 300, 450, 300); // a horizontal swipe seeks 15 s on
		assertPosition(15000);

		key(KeyEvent.KEYCODE_BACK);
		assertEquals(ui.getString(R.string.twice_back_quit), toastText());
		// The first BACK only shows a toast; the second finishes the activity.
		assertFalse(ui.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(ui.isFinishing());
	}

	@Test
	public void restrictedChannelPlaysOnlyAfterTheChildLockPassword() throws Exception {
		start();
		// The password is set before the click, so the lock asks for it.
		app.settings().putString("childlock.password", "1234");
		channels.getItemView(3).performClick(); // Late Cinema
		Dialog lock = ShadowDialog.getLatestDialog();
		assertTrue(lock.isShowing());
		// While the lock shows, the saved channel is still 1001, so Late Cinema has not started.
		assertEquals("1001", app.settings().getString("play.liveid"));
		((EditText) lock.findViewById(R.id.password)).setText("0000");
		lock.findViewById(R.id.tv_btn_ok).performClick();
		// A wrong password keeps the dialog open and shows a toast.
		assertTrue(lock.isShowing());
		assertEquals(ui.getString(R.string.childlock_dialog_invalid_password), toastText());
		((EditText) lock.findViewById(R.id.password)).setText("1234");
		lock.findViewById(R.id.tv_btn_ok).performClick();
		assertFalse(lock.isShowing());

		// With the password given, a new click on Late Cinema plays it.
		channels.getItemView(3).performClick();
		assertEquals("Late Cinema", text(player, R.id.tv_name));
		TestApp.until(() -> player.playing(), 20000);
	}

	private void start() throws Exception {
		// A connected Ethernet network is set before the app starts, so it starts playing live by
		// itself.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		started = TestApp.startLicensed();
		ui = started.get();
		app = TestApp.appContext();
		player = ui.findViewById(R.id.player);
		channels = ui.findViewById(R.id.glv_channels);
		epgs = ui.findViewById(R.id.glv_epgs);
		TestApp.waitFor(() -> channels.items() == 4);
		TestApp.until(() -> player.getPlayingType() == PlayerView.ptLive, 20000);
		TestApp.idle(0);
	}

	/** OK on a recorded programme of the playing channel's guide (the menu shown). */
	private void playRecorded(String title) throws Exception {
		// Waits for the guide row, clicks it, then waits for recorded play that is both playing
		// and ready.
		TestApp.until(() -> epgItem(title) != null, 20000);
		epgItem(title).performClick();
		TestApp.until(() -> player.getPlayingType() == PlayerView.ptRecorded && player.playing() && player.ready(), 20000);
	}

	/** Once the player is ready again, it plays from about ms (the device's clock stands still meanwhile). */
	private void assertPosition(int ms) throws Exception {
		TestApp.waitFor(() -> player.ready());
		// The window is three seconds wide: for ms 15000 the position must lie between 15000 and
		// 17999.
		assertTrue(player.playing() && player.currentPosition() >= ms && player.currentPosition() < ms + 3000);
	}

	private boolean menuShown() {
		// The menu counts as shown when its left panel, ctly_left, is visible.
		return ui.findViewById(R.id.ctly_left).getVisibility() == View.VISIBLE;
	}

	/** A touch from (x1, y1) to (x2, y2) on the screen; moves past 50 px first decide its direction. */
	private void swipe(int x1, int y1, int x2, int y2) {
		// All events share one time t, used as both down time and event time.
		long t = SystemClock.uptimeMillis();
		ui.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// A tap, with equal points, sends only DOWN and UP.
		if (x1 != x2 || y1 != y2) {
			// The first move goes 60 px toward the end on each axis; for (10, 500) to (10, 300) it
			// goes to (10, 440), upward and past the 50 px threshold.
			ui.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1 + Integer.signum(x2 - x1) * 60,
					y1 + Integer.signum(y2 - y1) * 60, 0));
			ui.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x2, y2, 0));
		}
		ui.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, y2, 0));
		// Runs what the touch posted on the main thread.
		TestApp.idle(0);
	}

	private static String toastText() {
		// The toast's view is a group whose first child holds the text.
		return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
	}

	private void key(int code) {
		// DOWN then UP, since some actions act on the key going up; idle(0) then runs what they
		// posted.
		ui.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		ui.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		TestApp.idle(0);
	}

	private View epgItem(String title) {
		for (int i = 0; i < epgs.items(); i++) {
			// getItemView may give null for a row, and rows without tv_title are passed over.
			View v = epgs.getItemView(i);
			if (v != null && v.findViewById(R.id.tv_title) != null && title.equals(text(v, R.id.tv_title)))
				return v;
		}
		return null;
	}

	private static String text(View parent, int id) {
		// A null parent gives null, so a wait such as the one on the first channel's programme
		// does not throw before its row exists.
		return parent == null ? null : ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		// Depth-first, each TextView's text is followed by |: a group holding the texts General
		// and 3 gives General|3|, and any other view adds nothing.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i)) + "|";
		return s;
	}
}
