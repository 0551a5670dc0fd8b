package b00li.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import b00li.util.BackgroundTask;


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
		Thread.UncaughtExceptionHandler jvmCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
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
			Thread.setDefaultUncaughtExceptionHandler(jvmCrashHandler);
		}
	}
}
