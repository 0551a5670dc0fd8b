package b00li.tv;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import b00li.util.ResetableTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewingHistoryManagerTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void keepsHistoryNewestFirstAcrossARestart() {
		ResetableTime clock = new ResetableTime();
		clock.reset(1700000000000L);
		ViewingHistoryManager history = new ViewingHistoryManager(home.getRoot().getPath(), clock);
		history.start("A");
		history.addViewingHistory("P1", "Morning News", "1001", "Jalrovio News", 60000, 3600000, false, -1);
		clock.reset(1700000100000L);
		history.addViewingHistory("P2", "Tennis Open", "1002", "Jalrovio Sports", 3600000, 3600000, true, -1);
		clock.reset(1700000200000L);
		history.addViewingHistory("P1", "Morning News", "1001", "Jalrovio News", 120000, 3600000, false, -1);
		assertEquals(Arrays.asList("P1 Morning News 1001 120000/3600000 1700000200",
				"P2 Tennis Open 1002 3600000/3600000 ended 1700000100"), _list(history));
		history.destroy();

		ViewingHistoryManager again = new ViewingHistoryManager(home.getRoot().getPath(), clock);
		again.start("A");
		assertEquals(Arrays.asList("P1 Morning News 1001 120000/3600000 1700000200",
				"P2 Tennis Open 1002 3600000/3600000 ended 1700000100"), _list(again));
		assertEquals(3600000, again.getViewingHistory("P2").getPosition());
		again.start("B");
		assertEquals(0, again.getViewingHistoryCount());
	}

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
