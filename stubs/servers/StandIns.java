/*
 * Starts the stand-ins of this package for the servers the app talks to, on this machine at the addresses
 * src/main/res/values/config.xml and the tests' product_config name:
 *   127.0.0.1:18080  LicenceServer (refuses everything) + CloudSync (/tvum)
 *   127.0.0.1:18081  ContentServer (channel list, programme guides, stream descriptors, /stone, /prices.json)
 *   127.0.0.1:18082  UpdateServer (offers the APK given, if any)
 *   127.0.0.1:18083  StatCollector (/stat, key stat_key of config.xml, sessions under target/stat-collector/)
 * start() uses the example data stubs/servers/channels.json and prices.json and offers no update; paths are
 * relative to the working directory (the project's). start(...) is a no-op when already started with the same
 * arguments in this class loader, else it restarts them with the new ones.
 * By hand: java -cp <test classpath> servers.StandIns [channels.json [prices.json [apk versionCode versionName]]]
 */
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StandIns {
	public static final int LICENCE_PORT = 18080;
	public static final int CONTENT_PORT = 18081;
	public static final int UPDATE_PORT = 18082;
	public static final int STAT_PORT = 18083;
	public static final File CHANNELS = new File("stubs/servers/channels.json");
	public static final File PRICES = new File("stubs/servers/prices.json");

	private static List<Object> _started;
	private static HttpServer _licence;
	private static ContentServer _content;
	private static UpdateServer _update;
	private static StatCollector _stat;

	private StandIns() {
	}

	/** All stand-ins with the example data, no update offered. */
	public static void start() {
		start(CHANNELS, PRICES, null, 0, null, null, false);
	}

	/**
	 * All stand-ins with these data files; apk (may be null: no update) is offered as versionCode/versionName
	 * with whatsNew and forceUpdate.
	 */
	public static synchronized void start(File channels, File prices, File apk, int versionCode, String versionName,
			String whatsNew, boolean forceUpdate) {
		List<Object> args = Arrays.asList(channels, prices, apk, versionCode, versionName, whatsNew, forceUpdate);
		if (args.equals(_started)) {
			return;
		}
		stop();
		try {
			_content = new ContentServer(channels, prices);
			_content.start(CONTENT_PORT);
			_licence = Http.listen(LICENCE_PORT, new LicenceServer());
			_licence.createContext("/tvum", new CloudSync(_content));
			_update = new UpdateServer(apk, versionCode, versionName, whatsNew, forceUpdate);
			_update.start(UPDATE_PORT);
			_stat = new StatCollector(_configString("stat_key"), new File("target/stat-collector"));
			_stat.start(STAT_PORT);
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("Cannot start the stand-ins", e);
		}
		_started = args;
	}

	public static synchronized void stop() {
		if (_content != null) {
			_content.stop();
		}
		if (_licence != null) {
			Http.stop(_licence);
		}
		if (_update != null) {
			_update.stop();
		}
		if (_stat != null) {
			_stat.stop();
		}
		_content = null;
		_licence = null;
		_update = null;
		_stat = null;
		_started = null;
	}

	/** The statistics collector, to read what it received. */
	public static synchronized StatCollector stat() {
		return _stat;
	}

	private static String _configString(String name) throws Exception {
		NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/res/values/config.xml")).getElementsByTagName("string");
		for (int i = 0; i < strings.getLength(); i++) {
			Element e = (Element) strings.item(i);
			if (name.equals(e.getAttribute("name"))) {
				return e.getTextContent();
			}
		}
		throw new IllegalStateException("No string " + name + " in config.xml");
	}

	public static void main(String[] args) throws InterruptedException {
		start(args.length > 0 ? new File(args[0]) : CHANNELS, args.length > 1 ? new File(args[1]) : PRICES,
				args.length > 2 ? new File(args[2]) : null, args.length > 3 ? Integer.parseInt(args[3]) : 0,
				args.length > 4 ? args[4] : null, null, false);
		System.out.println("Stand-ins on 127.0.0.1:" + LICENCE_PORT + "-" + STAT_PORT + "; Ctrl-C ends them");
		Thread.currentThread().join();
	}
}
