// Stands in for the native p2psclient engine (libp2psclient): its P2PSBalancer. It measures nothing:
// the best URL is the first one it was given.
package p2psengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import zensaren.P2PSBalancer;

@Implements(P2PSBalancer.class)
public class ShadowP2PSBalancer {
	private final List<String> _urls = new ArrayList<String>();

	@Implementation
	protected synchronized void open(String[] urls) {
		_urls.clear();
		_urls.addAll(Arrays.asList(urls));
	}

	@Implementation
	protected synchronized void addUrls(String[] urls, boolean append) {
		if (!append)
			_urls.clear();
		_urls.addAll(Arrays.asList(urls));
	}

	@Implementation
	protected synchronized void close() {
		_urls.clear();
	}

	@Implementation
	protected synchronized String getBestUrl(boolean force) {
		return _urls.isEmpty() ? "" : _urls.get(0);
	}
}
