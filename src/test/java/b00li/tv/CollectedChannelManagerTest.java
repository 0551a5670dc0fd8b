/*
 * Checks that CollectedChannelManager keeps a separate favourite-channel list for each customer id
 * passed to start. Switching to another customer and back restores the earlier list, and a new
 * manager on the same folder reads the lists back. A customer whose file holds unparsable JSON
 * gets an empty list instead of an exception.
 */
package b00li.tv;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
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
public class CollectedChannelManagerTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void keepsFavouritesPerCustomer() throws Exception {
		CollectedChannelManager favourites = new CollectedChannelManager(home.getRoot().getPath());
		favourites.start("A");
		favourites.addFavorChannel("1001", "Jalrovio News");
		favourites.addFavorChannel("2002", "Late Cinema");
		favourites.addFavorChannel("1002", "Jalrovio Sports");
		// Removing 1002 leaves customer A with two entries, kept in the order they were added.
		favourites.removeFavorChannel("1002");
		favourites.start("B");
		assertEquals(Arrays.asList(), _list(favourites));
		favourites.addFavorChannel("2001", "Cinema One");
		favourites.start("A");
		assertEquals(Arrays.asList("1001 Jalrovio News", "2002 Late Cinema"), _list(favourites));

		CollectedChannelManager again = new CollectedChannelManager(home.getRoot().getPath());
		again.start("B");
		assertEquals(Arrays.asList("2001 Cinema One"), _list(again));
		// Truncated JSON is written where customer C's list is read from, so start("C") must fall
		// back to an empty list.
		Files.write(new File(home.getRoot(), "collected/C_channels").toPath(), "[{\"id\":".getBytes("UTF-8")); // damaged
		again.start("C");
		assertEquals(Arrays.asList(), _list(again));
	}

	/**
	 * Renders each favourite as "id name" in index order, so whole lists can be compared with
	 * assertEquals.
	 */
	static List<String> _list(CollectedChannelManager favourites) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < favourites.getFavorChannelsCount(); i++) {
			list.add(favourites.getFavorChannel(i).getId() + " " + favourites.getFavorChannel(i).getName());
		}
		return list;
	}
}
