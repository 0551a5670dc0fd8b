/*
 * Tests ViewingHistoryManager with a ResetableTime clock that each step sets, so watch times are
 * exact. Adding an id again replaces its entry and moves it to the front, entries persist per
 * customer across a new manager, and removing the newest entry shifts every index down by one. The
 * last test pairs it with CloudHistoryManager while the servers are down, then starts them, pushes
 * a record through the HTTP API and expects the record to arrive after the retry.
 */
package b00li.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import b00li.util.BackgroundTask;
import b00li.util.ResetableTime;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import servers.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewingHistoryManagerTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void keepsHistoryNewestFirstAcrossARestart() {
		ResetableTime clock = new ResetableTime();
		// The clock is in milliseconds, while watch time is listed in seconds: 1700000200000 ms
		// shows as 1700000200.
		clock.reset(1700000000000L);
		ViewingHistoryManager history = new ViewingHistoryManager(home.getRoot().getPath(), clock);
		history.start("A");
		history.addViewingHistory("P1", "Morning News", "1001", "Jalrovio News", 60000, 3600000, false, -1);
		clock.reset(1700000100000L);
		history.addViewingHistory("P2", "Tennis Open", "1002", "Jalrovio Sports", 3600000, 3600000, true, -1);
		clock.reset(1700000200000L);
		// Adding P1 again replaces its position with 120000 and moves it ahead of P2.
		history.addViewingHistory("P1", "Morning News", "1001", "Jalrovio News", 120000, 3600000, false, -1);
		assertEquals(Arrays.asList("P1 Morning News 1001 120000/3600000 1700000200",
				"P2 Tennis Open 1002 3600000/3600000 ended 1700000100"), _list(history));
		history.destroy();

		ViewingHistoryManager again = new ViewingHistoryManager(home.getRoot().getPath(), clock);
		again.start("A");
		assertEquals(Arrays.asList("P1 Morning News 1001 120000/3600000 1700000200",
				"P2 Tennis Open 1002 3600000/3600000 ended 1700000100"), _list(again));
		// The reloaded manager also finds the entry by id, with its position equal to the full
		// duration.
		assertEquals(3600000, again.getViewingHistory("P2").getPosition());
		again.start("B");
		// Customer B has no saved history, so switching to B leaves the list empty.
		assertEquals(0, again.getViewingHistoryCount());
	}

	@Test
	public void removingARecordBeforeTheCachedOnesKeepsThePositions() {
		ResetableTime clock = new ResetableTime();
		ViewingHistoryManager history = new ViewingHistoryManager(home.getRoot().getPath(), clock);
		history.start("A");
		for (int i = 0; i < 200; i++) {
			// Each entry is one second later than the one before, so newest first means P199 down
			// to P0.
			clock.reset(1700000000000L + i * 1000L);
			history.addViewingHistory("P" + i, "Programme " + i, "1001", "Jalrovio News", 0, 3600000, false, -1);
		}
		assertEquals("P19", history.getViewingHistory(180).getId()); // newest first, read from position 20 on
		history.removeViewingHistory("P199"); // the newest, before those read
		// With P199 gone, index 180 holds 198 - 180 = P18, so the manager's read position moved
		// along with the removal.
		assertEquals("P18", history.getViewingHistory(180).getId());
	}

	@Test
	public void cloudHistoryComesWhenTheCloudAnswersThoughAVideoWasReportedTwice() throws Exception {
		// With the servers down, the first cloud request fails and has to be retried.
		StandIns.stop(); // the cloud does not answer yet
		BackgroundTask.setup(100);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		ViewingHistoryManager history = new ViewingHistoryManager(home.getRoot().getPath(), new ResetableTime());
		CloudHistoryManager cloud = new CloudHistoryManager("http://127.0.0.1:" + StandIns.LICENCE_PORT, history);
		cloud.start("A", "access-A");
		// its list is asked for again 5 s later
		LiveManagerTest._idleUntil(() -> main.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 1000);
		// The second add of P1, with the same video, sets off the delayed report that the next
		// wait looks for.
		history.addViewingHistory("P1", "Morning News", "1001", "Jalrovio News", 60000, 3600000, false, -1);
		history.addViewingHistory("P1", "Morning News", "1001", "Jalrovio News", 90000, 3600000, false, -1);
		// the same video within a minute: its report waits half a minute
		LiveManagerTest._idleUntil(() -> main.getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 5000);

		// Restarting the servers lets the retry succeed.
		StandIns.start();
		// The record is posted with access-A's token, so it lands in the list the manager fetched
		// for customer A.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIns.LICENCE_PORT
				+ "/tvum?controller=tvum_favorite&action=syncPlayRecord").openConnection();
		c.setRequestProperty("Authorization", "Bearer access-A");
		c.setDoOutput(true);
		c.getOutputStream().write("{\"updates\":[{\"vid\":\"P2\",\"name\":\"Tennis Open\",\"no\":3}]}".getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
		// Advancing the main looper 6 s passes the 5 s retry delay, so the list is fetched again.
		main.idleFor(6, TimeUnit.SECONDS);
		LiveManagerTest._idleUntil(() -> history.getViewingHistory("P2") != null);
		assertEquals(3, history.getViewingHistory("P2").getNo()); // the episode number synced
		cloud.destroy();
		history.destroy();
	}

	@After
	public void stopServers() {
		StandIns.stop();
	}

	/**
	 * Renders each entry as "id name channel position/duration [ended] watchTime", newest first.
	 */
	static List<String> _list(ViewingHistoryManager history) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < history.getViewingHistoryCount(); i++) {
			ViewingHistory h = history.getViewingHistory(i);
			list.add(h.getId() + " " + h.getName() + " " + h.getChannelId() + " " + h.getPosition() + "/"
					+ h.getDuration() + (h.getEnded() ? " ended " : " ") + h.getWatchTime());
		}
		return list;
	}
}
