package com.prilelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import b00li.analytics.Grab;
import b00li.analytics.GrabSession;
import b00li.widget.GeneralListView;

import com.jalrovio.R;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servers.StandIns;

// Job 24: the app's session (with its customer) and the video session of a channel played reach the
// statistics collector, which takes only posts signed with stat_key.
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	@Test
	public void appAndVideoSessionsArePostedSigned() throws Exception {
		final long start = System.currentTimeMillis();
		UpdateTest.newProcess();
		MainUI ui = TestApp.startLicensed().get();
		// play the first channel of the list (on this device's mobile network the app starts none itself)
		final GeneralListView categories = ui.findViewById(R.id.nvb_nav).findViewById(R.id.glv_navs);
		TestApp.until(() -> categories.items() > 0, 20000);
		SettingsTest.click(categories.getItemView(0));
		final GeneralListView channels = ui.findViewById(R.id.glv_channels);
		TestApp.until(() -> channels.getItemView(0) != null, 20000);
		SettingsTest.click(channels.getItemView(0));
		// One-element arrays, since a lambda may capture only effectively final locals; the
		// condition stores each found session in them.
		final JSONObject[] app = new JSONObject[1];
		final JSONObject[] video = new JSONObject[1];
		// The && short-circuits, so the video session is searched for only once an app session is
		// found; both searches repeat on each step.
		TestApp.until(() -> (app[0] = session("app", "appStart", "accountId", start)) != null
				&& (video[0] = session("video", "load", "meta", start)) != null, 60000);

		assertEquals("JALROVIO", app[0].getString("appId"));
		assertEquals(TestApp.CID, app[0].getJSONObject("stat").getString("accountId"));
		assertEquals("jalrovio", app[0].getJSONObject("stat").getJSONObject("app").getString("id"));
		assertFalse(app[0].getJSONObject("stat").getJSONObject("wifi").getBoolean("connected")); // Wi-Fi on, no network
		JSONObject stat = video[0].getJSONObject("stat");
		assertEquals("JALROVIO", video[0].getString("appId"));
		assertEquals("Jalrovio News", stat.getJSONObject("meta").getString("name"));
		assertTrue(stat.getJSONObject("meta").getString("url").startsWith("http://127.0.0.1:18081/live/news.json"));
		assertEquals("jalrovio", stat.getJSONObject("app").getString("id"));
	}

	@Test
	public void theAppSessionsEndQueuedAtQuitIsSentAtTheNextStart() throws Exception {
		UpdateTest.newProcess();
		ActivityController<?> controller = TestApp.startLicensed();
		final String id = (String) field(GrabSession.class, Grab.getInstance().getAppSession(), "sessionId");
		TestApp.until(() -> StandIns.stat().sessions().containsKey(id), 20000);
		Object queue = field(Grab.class, Grab.getInstance(), "_queue");
		final Thread worker = (Thread) field(queue.getClass(), queue, "_workerThread");
		TestApp.waitFor(() -> worker.getState() == Thread.State.TIMED_WAITING); // what it had to send, sent

		// the person quits: the screen closes, the app terminates; later the app starts again, a new process
		controller.pause().stop().destroy();
		// Grab is shut down on termination, so the quit's session end goes into the send queue
		// before the worker stops.
		RuntimeEnvironment.getApplication().onTerminate();
		worker.join(10000);
		UpdateTest.newProcess();
		// Clears the application's cached app context so the next start builds a new one, as a
		// fresh process would.
		Field appCtx = PrileLixApplication.class.getDeclaredField("_appCtx");
		appCtx.setAccessible(true);
		appCtx.set(RuntimeEnvironment.getApplication(), null);
		TestApp.startLicensed();
		// optBoolean is false until the resent session carries sessionEnd, so the loop steps until
		// it does; get(id) is not null, since the id was already seen above.
		TestApp.until(() -> StandIns.stat().sessions().get(id).getJSONObject("stat").optBoolean("sessionEnd"), 20000);
		JSONArray events = StandIns.stat().sessions().get(id).getJSONObject("stat").getJSONArray("events");
		assertEquals("appQuit", events.getJSONObject(events.length() - 1).getString("type"));
	}

	@Test
	public void aCrashReportQueuedByTheLastRunIsSentAtTheStart() throws Exception {
		// the last run crashed in a recursion without end; its report, the trace over 64 KB, waits in the queue
		StringWriter trace = new StringWriter();
		try {
			// With no base case the error is certain, and the printed trace repeats the same frame
			// many times.
			recurseWithoutEnd(0);
		} catch (StackOverflowError e) {
			e.printStackTrace(new PrintWriter(trace));
		}
		JSONObject crash = new JSONObject().put("type", "appCrash").put("time", System.currentTimeMillis())
				.put("extra", new JSONObject().put("code", "EXCEPTION").put("callstack", trace.toString()));
		JSONObject stat = new JSONObject().put("deviceId", UUID.randomUUID().toString().replace("-", "").toUpperCase())
				.put("useTimeDelta", 0).put("sessionEnd", true).put("events", new JSONArray().put(crash))
				.put("app", new JSONObject().put("id", "jalrovio").put("ver", "1.0"));
		final String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		File queue = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "grab_send_queue");
		queue.mkdirs();
		// index.stat with start 0 and end 1 sits beside the one entry 0.stat; that entry's stat is
		// the session JSON as a string, not as an object.
		Files.write(new File(queue, "index.stat").toPath(), "{\"start\":0,\"end\":1}".getBytes("UTF-8"));
		Files.write(new File(queue, "0.stat").toPath(), new JSONObject().put("time0", 0).put("sessionId", id)
				.put("type", "app").put("stat", stat.toString()).put("index", 0).toString().getBytes("UTF-8"));

		// The queue is on disk before the new Grab is made, so this start finds it.
		UpdateTest.newProcess();
		TestApp.startLicensed();
		TestApp.until(() -> StandIns.stat().sessions().containsKey(id), 20000);
		JSONObject sent = StandIns.stat().sessions().get(id).getJSONObject("stat").getJSONArray("events").getJSONObject(0);
		// The whole trace is compared, so any cut or change of the long callstack fails here.
		assertEquals(trace.toString(), sent.getJSONObject("extra").getString("callstack"));
	}

	private static int recurseWithoutEnd(int depth) {
		return recurseWithoutEnd(depth + 1) + 1;
	}

	private static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The session of this type, with this member, whose first event (firstEvent) came after start, or null. */
	private static JSONObject session(String type, String firstEvent, String member, long start) throws Exception {
		// Returns the first match in the map's iteration order; a session without events gets null
		// from optJSONArray and is skipped.
		for (JSONObject session : StandIns.stat().sessions().values()) {
			JSONArray events = session.getJSONObject("stat").optJSONArray("events");
			if (session.getString("type").equals(type) && session.getJSONObject("stat").has(member)
					&& events != null && events.length() > 0
					&& events.getJSONObject(0).getString("type").equals(firstEvent)
					&& events.getJSONObject(0).getLong("time") >= start)
				return session;
		}
		return null;
	}
}
