/*
 * Runs LiveManager against local HTTP servers started by StandIns. The first test loads the
 * channel list and one channel's guide over the network and checks the listener event order, the
 * channel and category layout, and the programme order and durations. It then stops the servers
 * and expects a new manager on the same folder to rebuild the same data from its cache. A manager
 * built with false as its last argument yields no separator entries. The second test points the
 * manager at a socket that never replies and expects loading to end with a NETWORK error.
 */
package b00li.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import b00li.util.BackgroundTask;
import b00li.util.ResetableTime;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servers.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveManagerTest {
	/**
	 * vms_host names port 18081, where StandIns serves; the second test swaps in another port.
	 */
	static final String CONFIG = "{\"vms_host\":\"http://127.0.0.1:18081\",\"vms_live_cid\":\"live\",\"vms_uid\":\"owner\"}";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@After
	public void stopServers() {
		StandIns.stop();
	}

	@Test
	public void loadsChannelsAndGuideAndKeepsThemInItsCache() throws Exception {
		StandIns.start();
		BackgroundTask.setup(100);
		ProductConfig config = new ProductConfig(CONFIG);
		// 32400 s is a +9 h offset, which decides where each guide day starts.
		LiveManager live = new LiveManager(home.getRoot().getPath(), 32400, new ResetableTime(), true);
		List<String> lists = _listenChannels(live);
		final List<String> guides = new ArrayList<>();
		live.addEPGUpdatedListener((err, downloading, channelId, updated) ->
				guides.add(channelId + " " + err.getCode() + " " + downloading + " " + updated));
		live.start(config);
		_idleUntil(() -> lists.size() == 2);
		// Each event reads "code downloading fromCache changed": first the download starts, then
		// it ends with the list changed.
		assertEquals(Arrays.asList("OK true false false", "OK false false true"), lists);
		_assertChannels(live);

		live.loadChannelEPG(0);
		_idleUntil(() -> guides.size() == 2);
		assertEquals(Arrays.asList("1001 OK true false", "1001 OK false true"), guides);
		Channel news = live.getChannel(0);
		assertTrue(news.getProgram(0).seperator());
		// (86400 - 32400) % 86400 = 54000, so the guide day begins 54000 s past UTC midnight,
		// which is midnight at +9 h.
		assertEquals((86400 - 32400) % 86400, news.getEPGDate(0).getStartTime() % 86400); // midnight at +9 h
		_assertGuide(news);
		assertEquals("News at Noon", news.currentProgram().getName());
		List<Long> minutes = new ArrayList<>(); // each programme lasts until the next
		for (int i = 0; i < news.getProgramCount(); i++) {
			if (!news.getProgram(i).seperator()) {
				minutes.add(news.getProgram(i).getDuration() / 60);
			}
		}
		// The last programme has no next one, so its duration comes out as 0.
		assertEquals(Arrays.asList(60L, 60L, 30L, 60L, 60L, 60L, 0L), minutes);
		live.destroy();

		// With the servers stopped, only the cache written by the first manager can supply data.
		StandIns.stop();
		LiveManager cached = new LiveManager(home.getRoot().getPath(), 32400, new ResetableTime(), true);
		List<String> cachedLists = _listenChannels(cached);
		cached.start(config);
		_idleUntil(() -> cachedLists.size() == 4);
		// The cached list is reported twice with fromCache true and changed only on the second
		// event. A download then starts and fails with NETWORK without changing anything.
		assertEquals(Arrays.asList("OK true true false", "OK false true true", "OK true false false",
				"NETWORK false false false"), cachedLists);
		_assertChannels(cached);
		_assertGuide(cached.getChannel("1001"));
		cached.destroy();

		LiveManager plain = new LiveManager(home.getRoot().getPath(), 32400, new ResetableTime(), false); // no date separators
		List<String> plainLists = _listenChannels(plain);
		plain.start(config);
		_idleUntil(() -> plainLists.size() == 4);
		// With no separator first, index 0 is the first programme, so its next one is the second
		// programme.
		assertEquals("World Report", plain.getChannel("1001").getProgram(0).getNext().getName());
		plain.destroy();
	}

	@Test
	public void aServerThatNeverAnswersIsGivenUp() throws Exception {
		BackgroundTask.setup(100);
		// Port 0 takes any free port, and backlog 1 lets the connection be accepted though nothing
		// ever answers, so only a time limit can end the request.
		try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { // connects, never answers
			LiveManager live = new LiveManager(home.getRoot().getPath(), 32400, new ResetableTime(), true);
			List<String> lists = _listenChannels(live);
			live.start(new ProductConfig(CONFIG.replace("18081", String.valueOf(stalled.getLocalPort()))));
			// The wait is raised to 60 s so the manager's own time limit can run out first.
			_idleUntil(() -> lists.size() == 2, 60000);
			assertEquals("NETWORK false false false", lists.get(1));
			// Once the manager gives up, it must no longer report loading.
			assertFalse(live.isLoadingChannels());
			live.destroy();
		}
	}

	/**
	 * Records each channels-updated callback as one string, in the order the callbacks arrive.
	 */
	static List<String> _listenChannels(LiveManager live) {
		final List<String> events = new ArrayList<>();
		live.addChannelsUpdatedListener((err, downloading, fromCache, changed) ->
				events.add(err.getCode() + " " + downloading + " " + fromCache + " " + changed));
		return events;
	}

	static void _assertChannels(LiveManager live) {
		List<String> channels = new ArrayList<>();
		for (int i = 0; i < live.getChannelCount(); i++) {
			Channel ch = live.getChannel(i);
			// Free and restricted flags are appended only when set, so their absence is checked
			// too.
			channels.add(ch.getId() + " " + ch.getName() + " " + ch.getNo() + " cat" + ch.getChannelCategoryIndex()
					+ (ch.isFree() ? " free" : "") + (ch.isRestrict() ? " restricted" : ""));
		}
		assertEquals(Arrays.asList("1001 Jalrovio News 1 cat0 free", "1002 Jalrovio Sports 2 cat0",
				"2001 Cinema One 3 cat1", "2002 Late Cinema 4 cat1 restricted"), channels);
		List<String> cats = new ArrayList<>();
		for (int i = 0; i < live.getChannelCategoryCount(); i++) {
			ChannelCategory cat = live.getChannelCategory(i);
			cats.add(cat.getName() + " " + cat.getChannelStartIndex() + "+" + cat.getCount());
		}
		// "start+count": General holds channels 0 and 1, Movies holds channels 2 and 3.
		assertEquals(Arrays.asList("General 0+2", "Movies 2+2"), cats);
	}

	static void _assertGuide(Channel ch) {
		List<String> programmes = new ArrayList<>();
		for (int i = 0; i < ch.getProgramCount(); i++) {
			RecordedProgram p = ch.getProgram(i);
			if (p.seperator()) {
				continue;
			}
			programmes.add(p.getName() + (p.recorded() ? " rec" : ""));
			// Recorded programmes, and only those, carry 32-character uppercase hex ids.
			assertEquals(p.recorded(), p.getId().matches("[0-9A-F]{32}"));
		}
		assertEquals(Arrays.asList("Morning News rec", "World Report rec", "Business Today rec", "News at Noon",
				"Weather Watch", "Evening News", "Night Report"), programmes);
	}

	interface Condition {
		boolean met();
	}

	/**
	 * The default limit is 10 s.
	 */
	static void _idleUntil(Condition c) throws InterruptedException {
		_idleUntil(c, 10000);
	}

	static void _idleUntil(Condition c, long maxMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + maxMs;
		// Each pass sleeps 10 ms so background threads can run, then runs the main looper's
		// pending tasks so callbacks posted there fire.
		while (!c.met() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more after the loop, and the test fails with "timed out"
		// if it still does not hold at the deadline.
		assertTrue("timed out", c.met());
	}
}
