package b00li.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import b00li.util.BackgroundTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import device.AndroidHttp;
import servers.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GrabTest {
	@After
	public void stopServers() {
		StandIns.stop();
	}

	@Test
	public void appSessionReachesTheCollectorSigned() throws Exception {
		AndroidHttp.install();
		StandIns.start();
		BackgroundTask.setup(100);
		Application app = RuntimeEnvironment.getApplication();
		ProxySelector jvmProxies = ProxySelector.getDefault();
		Thread.UncaughtExceptionHandler jvmCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
		ProxySelector.setDefault(new LocalOnly()); // the session's geo lookup (http://ip-api.com/json/) stays here
		Grab grab = Grab.initialize(app, "http://127.0.0.1:18083/stat", "jalrovio", "jalrovio-stat-key", "jalrovio",
				21600);
		try {
			grab.beginAppSession();
			String sessionId = grab.getAppSession().sessionId;
			long deadline = System.currentTimeMillis() + 25000; // the send queue looks every 10 s
			while (!StandIns.stat().sessions().containsKey(sessionId) && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			JSONObject session = StandIns.stat().sessions().get(sessionId); // the collector took its sig
			assertEquals("JALROVIO", session.getString("appId"));
			assertEquals("app", session.getString("type"));
			JSONObject stat = session.getJSONObject("stat");
			assertEquals(app.getSharedPreferences("grab_send_queue", Context.MODE_PRIVATE).getString("deviceId", ""),
					stat.getString("deviceId"));
			assertEquals(32, stat.getString("deviceId").length());
			assertEquals("jalrovio", stat.getJSONObject("app").getString("id"));
			assertEquals("jalrovio", stat.getJSONObject("app").getString("from"));
			assertEquals("android", stat.getJSONObject("device").getString("os"));
			assertEquals("appStart", stat.getJSONArray("events").getJSONObject(0).getString("type"));
			assertTrue(stat.getJSONArray("events").getJSONObject(0).getLong("time") > 0);
		} finally {
			grab.shutdown();
			Grab._singleInstance = null; // a later test's Grab.initialize gets a live one
			ProxySelector.setDefault(jvmProxies);
			Thread.setDefaultUncaughtExceptionHandler(jvmCrashHandler);
		}
	}

	// Sends every request for a host other than this machine to a closed local port.
	static class LocalOnly extends ProxySelector {
		final Proxy _closed;

		LocalOnly() throws IOException {
			ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
			_closed = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", socket.getLocalPort()));
			socket.close();
		}

		@Override
		public List<Proxy> select(URI uri) {
			boolean local = "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost());
			return Collections.singletonList(local ? Proxy.NO_PROXY : _closed);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		}
	}
}
