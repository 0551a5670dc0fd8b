package com.prilelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import b00li.tv.CollectedProgramManager;
import b00li.tv.RecordedProgram;
import b00li.tv.ReservedProgram;
import b00li.widget.GeneralListView;

import com.jalrovio.R;
import com.prilelix.view.PlayerView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.StandIns;

// Issue 9, jobs 11-14 and 23 (behind the licence): favourite channels and recorded programmes, viewing history and
// reservations from the guide to the Favourites and History screens, kept in step with the cloud stand-in's lists
// for the test account's token (set through its HTTP API before the app starts, emptied after each test).
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	// the content stand-in's recorded programmes of Jalrovio Sports (1002), by the tokens of their paths
	private static final String FOOTBALL = programmeId("SICfMM9ZneW9pAjj5fSs7W_CBlotrYVn-jAzYucT_IA");
	/**
	 * Ids come from programmeId and must match how RecordedProgram derives them, or the guide
	 * lookups miss.
	 */
	private static final String TENNIS = programmeId("SICfMM9ZneW9pAjj5fSs7U3JP5EoTSYimGb4vw2LncY");
	private static final String BASEBALL = programmeId("SICfMM9ZneW9pAjj5fSs7Vc7S2y3U0ikuuy6b6p-LMQ");

	private MainUI ui;
	private AppContext app;
	private PlayerView player;
	private GeneralListView channels;
	private GeneralListView epgs;
	/**
	 * Live plays add the channel id, recorded plays add the programme name. Both listeners are
	 * added in start().
	 */
	private final List<String> played = new ArrayList<>();

	@Test
	public void favouriteChannelsFromTheChannelListToTheFavouritesScreen() throws Exception {
		// Set before start, so the app's first sync brings it.
		cloudSet("Live", item("1002", "Jalrovio Sports"));
		start();
		TestApp.waitFor(() -> app.collectedChannels().findFavorChannelById("1002") != null); // the cloud's list

		// Index 1 is 1002 in the channel order 1001, 1002, 2001, 2002. A long press toggles the
		// favourite: the icon changes at once, and the cloud list follows asynchronously.
		channels.getItemView(1).performLongClick();
		assertEquals(View.GONE, channels.getItemView(1).findViewById(R.id.iv_collect).getVisibility());
		TestApp.waitFor(() -> cloudVids("Live").isEmpty());
		channels.getItemView(1).performLongClick();
		assertEquals(View.VISIBLE, channels.getItemView(1).findViewById(R.id.iv_collect).getVisibility());
		TestApp.waitFor(() -> cloudVids("Live").equals(Arrays.asList("1002")));

		open(R.id.ctly_favorite);
		GeneralListView list = page(0).findViewById(R.id.glv_channels);
		assertEquals(1, list.items());
		assertEquals("Jalrovio Sports", text(list.getItemView(0), R.id.tv_title));
		played.clear();
		list.getItemView(0).performClick();
		assertEquals(Arrays.asList("1002"), played);

		list.getItemView(0).performLongClick(); // delete mode, this one selected
		TestApp.idle(0);
		list.getItemView(0).findViewById(R.id.cb_checked).performClick(); // and its box unchecked: Delete leaves it
		ui.findViewById(R.id.btn_favorite_del).performClick();
		TestApp.idle(0);
		assertEquals(1, list.items());
		list.getItemView(0).performLongClick();
		ui.findViewById(R.id.btn_favorite_del).performClick();
		TestApp.idle(0);
		assertEquals(0, list.items());
		// The total shown is the count of the shown page.
		assertEquals("0", total());
		TestApp.waitFor(() -> cloudVids("Live").isEmpty());

		// a favourite programme the cloud's list brings while the first tab shows is on the second
		app.collectedPrograms().addFavorProgram(TENNIS, "Tennis Open", "1002", "Jalrovio Sports", 0);
		assertEquals(1, ((GeneralListView) page(1).findViewById(R.id.glv_videos)).items());
	}

	@Test
	public void favouriteRecordedProgrammeFromTheGuideOnTheSecondTab() throws Exception {
		// Vod items carry their channel id and name alongside vid and name.
		cloudSet("Vod", item(TENNIS, "Tennis Open").put("channelId", "1002").put("channelName", "Jalrovio Sports"));
		start();
		TestApp.waitFor(() -> app.collectedPrograms().getFavorProgram(TENNIS) != null);
		View tennis = guide(1, "Tennis Open");
		assertEquals(View.VISIBLE, tennis.findViewById(R.id.iv_collect).getVisibility());

		tennis.performLongClick();
		assertEquals(View.GONE, tennis.findViewById(R.id.iv_collect).getVisibility());
		TestApp.waitFor(() -> cloudVids("Vod").isEmpty());
		tennis.performLongClick();
		assertEquals(View.VISIBLE, tennis.findViewById(R.id.iv_collect).getVisibility());
		TestApp.waitFor(() -> cloudVids("Vod").equals(Arrays.asList(TENNIS)));

		open(R.id.ctly_favorite);
		GeneralListView videos = page(1).findViewById(R.id.glv_videos);
		assertEquals(1, videos.items());
		assertEquals("1", total());
		assertEquals("Tennis Open", text(videos.getItemView(0), R.id.tv_title));
		played.clear();
		videos.getItemView(0).performClick();
		assertEquals(Arrays.asList("Tennis Open"), played);

		videos.getItemView(0).performLongClick(); // delete mode, this one selected
		TestApp.idle(0);
		videos.getItemView(0).findViewById(R.id.cb_checked).performClick(); // and its box unchecked: Delete leaves it
		ui.findViewById(R.id.btn_recored_del).performClick();
		TestApp.idle(0);
		assertEquals(1, videos.items());
	}

	@Test
	public void viewingHistoryRecordsPositionsListsPlaysAndDeletes() throws Exception {
		cloudSet("PlayRecord", record(FOOTBALL, "Football Highlights"));
		start();
		TestApp.waitFor(() -> app.viewingHistory().getViewingHistory(FOOTBALL) != null);

		// A click plays the programme. Each wait allows 20 s, since the first 30 s save needs that
		// much playing.
		guide(1, "Tennis Open").performClick();
		// saved once the player is ready, then as every 30 s of playing go by
		TestApp.until(() -> app.viewingHistory().getViewingHistory(TENNIS) != null, 20000);
		TestApp.until(() -> app.viewingHistory().getViewingHistory(TENNIS).getPosition() >= 30000, 20000);
		TestApp.waitFor(() -> cloudVids("PlayRecord").contains(TENNIS));

		open(R.id.ctly_his);
		GeneralListView list = ui.findViewById(R.id.glv_history);
		// Two items: Football from the cloud and Tennis just played.
		assertEquals(2, list.items());
		assertEquals("2", total());
		played.clear();
		item(list, "Football Highlights").performClick();
		assertEquals(Arrays.asList("Football Highlights"), played);

		item(list, "Tennis Open").performLongClick(); // delete mode, this one selected
		TestApp.idle(0);
		CheckBox box = item(list, "Tennis Open").findViewById(R.id.cb_checked);
		assertTrue(box.isChecked());
		box.performClick(); // unchecked: Delete leaves it
		ui.findViewById(R.id.btn_history_del).performClick();
		TestApp.idle(0);
		assertEquals(2, list.items());
		item(list, "Tennis Open").performLongClick();
		ui.findViewById(R.id.btn_history_del).performClick();
		TestApp.idle(0);
		assertEquals(1, list.items());
		assertEquals("Football Highlights", text(list.getItemView(0), R.id.tv_title));
		TestApp.waitFor(() -> cloudVids("PlayRecord").equals(Arrays.asList(FOOTBALL)));
	}

	@Test
	public void reservedFutureProgrammeIsListedAndRemindedAtItsStart() throws Exception {
		start();
		View marathon = guide(1, "Marathon");
		marathon.performLongClick();
		assertEquals(View.VISIBLE, marathon.findViewById(R.id.iv_schedule).getVisibility());

		open(R.id.ctly_favorite);
		TabLayout tabs = ui.findViewById(R.id.tbls_content);
		// Channels, videos and reserved, in that order.
		assertEquals(3, tabs.getTabCount());
		assertEquals(ui.getString(R.string.fragment_favorite_tab_title_reserved_text), tabs.getTabAt(2).getText().toString());
		GeneralListView reserved = page(2).findViewById(R.id.glv_reserveds);
		assertEquals(1, reserved.items());
		assertEquals("1", total());
		assertEquals("Marathon", text(reserved.getItemView(0), R.id.tv_title));

		View prompt = ui.findViewById(R.id.rpv_view);
		// Runs 11 s of the main looper. The scan runs, but the programme is still far off, so no
		// prompt.
		TestApp.idle(11000); // the reminders' scan: not yet
		assertEquals(View.GONE, prompt.getVisibility());
		// the server's clock (which only the licence server's answers set) comes to half a minute before its start
		ReservedProgram programme = app.collectedPrograms().getReservedProgram(0);
		// getProgramTime is in seconds and the server clock in ms, hence ×1000, minus 30000 for 30
		// s earlier.
		app.serverTime().reset(programme.getProgramTime() * 1000 - 30000);
		TestApp.until(() -> prompt.getVisibility() == View.VISIBLE, 20000);
		assertEquals("Jalrovio Sports", text(prompt, R.id.tv_channel));
		assertTrue(text(prompt, R.id.tv_program).endsWith(" Marathon"));
		assertTrue(programme.isNotified());
		played.clear();
		prompt.findViewById(R.id.btn_prompt_watch).performClick();
		assertEquals(Arrays.asList("1002"), played);

		// as the guide's long-press reserves: a programme of another channel at the same time
		app.collectedPrograms().addReservedProgram("Weather Watch", "1001", "Jalrovio News", programme.getProgramTime());
		assertEquals(2, app.collectedPrograms().getReservedProgramCount());
		// the next start of the app finds both, the reminded one as reminded
		CollectedProgramManager again = new CollectedProgramManager(
				RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, app.serverTime());
		again.start(TestApp.CID);
		assertEquals(2, again.getReservedProgramCount());
		assertTrue(again.getReservedProgram(1).isNotified());
		again.destroy();
	}

	@Test
	public void reservationOfARecordedProgrammeIsDeleted() throws Exception {
		start();
		guide(1, "Marathon").performLongClick();
		// as the guide's long-press reserves: a reservation stays once its programme is recorded
		for (String id : new String[] { TENNIS, FOOTBALL, BASEBALL }) {
			RecordedProgram p = app.liveManager().getChannel("1002").getProgram(id);
			app.collectedPrograms().addReservedProgram(p.getName(), p.getChannelId(), p.getChannelName(), p.getProgramTime());
		}

		open(R.id.ctly_favorite);
		GeneralListView reserved = page(2).findViewById(R.id.glv_reserveds);
		// Marathon plus the three recorded programmes. Item 0 shows the play icon.
		assertEquals(4, reserved.items());
		assertEquals(View.VISIBLE, reserved.getItemView(0).findViewById(R.id.iv_play_icon).getVisibility());
		reserved.getItemView(0).performLongClick(); // delete mode, this one selected
		TestApp.idle(0);
		// In delete mode a click adds an item to the selection.
		reserved.getItemView(1).performClick(); // and this one
		ui.findViewById(R.id.btn_reserved_del).performClick();
		TestApp.idle(0);
		assertEquals(2, reserved.items());
		assertEquals("2", total());
		// the next time only the one selected then goes: the items keep no check mark of the last time
		reserved.getItemView(1).performLongClick();
		TestApp.idle(0);
		ui.findViewById(R.id.btn_reserved_del).performClick();
		TestApp.idle(0);
		assertEquals(1, reserved.items());
		assertEquals("Tennis Open", text(reserved.getItemView(0), R.id.tv_title));
		// Deleting reservations leaves the activity running.
		assertFalse(ui.isFinishing());
	}

	@Test
	public void cloudListsReplaceTheLocalOnesAtStartAndChangesArePosted() throws Exception {
		// favourites an earlier session left on this device for the customer
		File local = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir,
				"collected/" + TestApp.CID + "_channels");
		local.getParentFile().mkdirs();
		// Written before start; the cloud's list then replaces it, so only Cinema One remains.
		Files.write(local.toPath(), "[{\"id\":\"1001\",\"name\":\"Jalrovio News\"}]".getBytes("UTF-8"));
		cloudSet("Live", item("2001", "Cinema One"));
		cloudSet("Vod", item(FOOTBALL, "Football Highlights").put("channelId", "1002").put("channelName", "Jalrovio Sports"));
		cloudSet("PlayRecord", record(TENNIS, "Tennis Open"));
		start();
		TestApp.waitFor(() -> app.collectedChannels().findFavorChannelById("2001") != null
				&& app.collectedPrograms().getFavorProgramCount() == 1 && app.viewingHistory().getViewingHistoryCount() == 1);
		assertEquals(1, app.collectedChannels().getFavorChannelsCount());

		open(R.id.ctly_favorite);
		GeneralListView list = page(0).findViewById(R.id.glv_channels);
		assertEquals(1, list.items());
		assertEquals("Cinema One", text(list.getItemView(0), R.id.tv_title));
		GeneralListView videos = page(1).findViewById(R.id.glv_videos);
		assertEquals("Football Highlights", text(videos.getItemView(0), R.id.tv_title));
		videos.getItemView(0).performLongClick();
		ui.findViewById(R.id.btn_recored_del).performClick();
		TestApp.idle(0);
		assertEquals(0, videos.items());
		TestApp.waitFor(() -> cloudVids("Vod").isEmpty());
		open(R.id.ctly_his);
		assertEquals("Tennis Open", text(((GeneralListView) ui.findViewById(R.id.glv_history)).getItemView(0), R.id.tv_title));
	}

	@Before
	public void startStandIns() {
		StandIns.start();
	}

	@After
	public void emptyCloud() throws Exception {
		// Emptied after each test so no test sees another's lists.
		for (String list : new String[] { "Live", "Vod", "PlayRecord" })
			cloudSet(list);
	}

	private void start() throws Exception {
		ui = TestApp.startLicensed().get();
		app = TestApp.appContext();
		player = ui.findViewById(R.id.player);
		channels = ui.findViewById(R.id.glv_channels);
		epgs = ui.findViewById(R.id.glv_epgs);
		// Listeners are added once all four channels are listed, so played holds only later plays.
		TestApp.waitFor(() -> channels.items() == 4);
		player.addPlayLiveListener(channel -> played.add(channel.getId()));
		player.addPlayRecordedProgramListener(programme -> played.add(programme.getName()));
	}

	/** Focuses a channel of the guide; its programme guide shows the programme of that title. */
	private View guide(int channel, String title) throws Exception {
		channels.getItemView(channel).requestFocus();
		// The guide loads asynchronously after focus, so up to 20 s is allowed.
		TestApp.until(() -> item(epgs, title) != null, 20000);
		return item(epgs, title);
	}

	private void open(int navItem) {
		assertTrue(ui.findViewById(navItem).performClick());
		TestApp.idle(0);
	}

	/** The Favourites screen's page (without the smooth scroll, which Robolectric does not draw). */
	private View page(int index) {
		((ViewPager) ui.findViewById(R.id.collect_pager)).setCurrentItem(index, false);
		TestApp.idle(0);
		return ui.findViewById(R.id.collect_pager);
	}

	private static View item(GeneralListView list, String title) {
		for (int i = 0; i < list.items(); i++) {
			View v = list.getItemView(i);
			// Rows without a bound tv_title, such as separators, are skipped.
			if (v != null && v.findViewById(R.id.tv_title) != null && title.equals(text(v, R.id.tv_title)))
				return v;
		}
		return null;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The shown screen's total. */
	private String total() {
		return ((TextView) ui.findViewById(R.id.tv_total)).getText().toString();
	}

	/** A recorded programme's id, as RecordedProgram takes it from its path: bytes 16-31 of the token, in hex. */
	private static String programmeId(String token) {
		// URL-safe Base64. Bytes 16 to 31 become 32 uppercase hex characters; a token shorter than
		// 32 bytes throws ArrayIndexOutOfBoundsException.
		byte[] bytes = Base64.getUrlDecoder().decode(token);
		StringBuilder id = new StringBuilder();
		for (int i = 16; i < 32; i++)
			id.append(String.format("%02X", bytes[i]));
		return id.toString();
	}

	private static JSONObject item(String vid, String name) throws Exception {
		return new JSONObject().put("vid", vid).put("name", name);
	}

	/** A play record of a programme of Jalrovio Sports, an hour ago, at its beginning. */
	private static JSONObject record(String vid, String name) throws Exception {
		return item(vid, name).put("channelId", "1002").put("channelName", "Jalrovio Sports").put("duration", 3600000)
				.put("pos", 0).put("no", -1).put("playAt", System.currentTimeMillis() / 1000 - 3600).put("ended", false);
	}

	/** Makes the cloud stand-in's list (Live, Vod or PlayRecord) for the test account hold these items only. */
	private static void cloudSet(String list, JSONObject... items) throws Exception {
		// First removes every vid now listed, then adds the given items. With no items, the list
		// is simply emptied.
		cloud("sync" + list, new JSONObject().put("removals", new JSONArray(cloudVids(list))));
		cloud("sync" + list, new JSONObject().put("updates", new JSONArray(Arrays.asList(items))));
	}

	private static List<String> cloudVids(String list) throws Exception {
		JSONObject answer = cloud("list" + list, null);
		// Vod answers under "records", the others under "data". The vids are sorted so comparisons
		// ignore order.
		JSONArray items = answer.getJSONArray(list.equals("Vod") ? "records" : "data");
		List<String> vids = new ArrayList<>();
		for (int i = 0; i < items.length(); i++)
			vids.add(items.getJSONObject(i).getString("vid"));
		Collections.sort(vids);
		return vids;
	}

	private static JSONObject cloud(String action, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(
				"http://127.0.0.1:18080/tvum?controller=tvum_favorite&action=" + action).openConnection();
		c.setRequestProperty("Authorization", "Bearer " + TestApp.account().cid_access_token);
		if (body != null) {
			c.setRequestProperty("Content-Type", "application/json");
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			JSONObject answer = new JSONObject(s.useDelimiter("\\A").next());
			// Any answer without code OK fails the test.
			assertEquals("OK", answer.getString("code"));
			return answer;
		}
	}
}
