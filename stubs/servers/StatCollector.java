/*
 * Stands in for the statistics collector at stat_url (http://127.0.0.1:18083/stat) that b00li.analytics.Grab posts
 * to (GrabHttp.httpPOST, form fields appId, time0, time, sessionId, type, stat, sig).
 * It checks sig = upper-case hex MD5(appId + time0 + time + sessionId + type + key + stat) with the key it is given
 * (stat_key), as GrabSend.makeSubmitParams signs; a good post gets 200 "OK" (GrabSendQueue counts any 1xx-3xx as
 * sent), a bad one 403 and is dropped. Each "stat" is a delta of its session, so the posts are merged by sessionId:
 * members are merged, "events" appended, "useTimeDelta" summed (the session's total). Each session is kept as
 * <dir>/<sessionId>.json, {"sessionId","appId","type","posts","stat"}, for a person to read, and sessions() gives
 * them to a test.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatCollector {
	private final String _key;
	private final File _dir;
	private final Map<String, JSONObject> _sessions = new LinkedHashMap<>();
	private HttpServer _server;

	/** key: the signing key (stat_key); dir: where each session's file is written. */
	public StatCollector(String key, File dir) {
		_key = key;
		_dir = dir;
	}

	public void start(int port) throws IOException {
		_server = Http.listen(port, this::_handle);
	}

	public void stop() {
		Http.stop(_server);
	}

	/** The sessions received so far, by sessionId (copies). */
	public synchronized Map<String, JSONObject> sessions() {
		Map<String, JSONObject> copy = new LinkedHashMap<>();
		try {
			for (Map.Entry<String, JSONObject> e : _sessions.entrySet()) {
				copy.put(e.getKey(), new JSONObject(e.getValue().toString()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return copy;
	}

	private void _handle(HttpExchange ex) throws IOException {
		Map<String, String> form = Http.params(new String(Http.body(ex), "UTF-8"));
		if (!ex.getRequestURI().getPath().equals("/stat") || !ex.getRequestMethod().equals("POST")) {
			Http.notFound(ex);
			return;
		}
		String appId = form.get("appId");
		String sessionId = form.get("sessionId");
		String type = form.get("type");
		String stat = form.get("stat");
		if (appId == null || sessionId == null || type == null || stat == null
				|| !sessionId.matches("[0-9A-Za-z]+")
				|| !_sig(appId + form.get("time0") + form.get("time") + sessionId.toUpperCase() + type + _key
						+ stat).equals(form.get("sig"))) {
			Http.send(ex, 403, "text/plain", "BAD SIG".getBytes("UTF-8"));
			return;
		}
		try {
			_merge(appId, sessionId, type, new JSONObject(stat));
		} catch (JSONException e) {
			Http.send(ex, 400, "text/plain", "BAD STAT".getBytes("UTF-8"));
			return;
		}
		Http.send(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
	}

	private static String _sig(String text) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02X", b & 0xFF));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private synchronized void _merge(String appId, String sessionId, String type, JSONObject delta)
			throws JSONException, IOException {
		JSONObject session = _sessions.get(sessionId);
		if (session == null) {
			session = new JSONObject();
			session.put("sessionId", sessionId);
			session.put("appId", appId);
			session.put("type", type);
			session.put("posts", 0);
			session.put("stat", new JSONObject());
			_sessions.put(sessionId, session);
		}
		session.put("posts", session.getInt("posts") + 1);
		JSONObject stat = session.getJSONObject("stat");
		for (Iterator<String> it = delta.keys(); it.hasNext();) {
			String key = it.next();
			if (key.equals("events")) {
				JSONArray events = stat.optJSONArray("events");
				if (events == null) {
					events = new JSONArray();
					stat.put("events", events);
				}
				JSONArray added = delta.getJSONArray("events");
				for (int i = 0; i < added.length(); i++) {
					events.put(added.get(i));
				}
			} else if (key.equals("useTimeDelta")) {
				stat.put(key, stat.optLong(key) + delta.optLong(key));
			} else {
				_mergeValue(stat, key, delta.get(key));
			}
		}
		_dir.mkdirs();
		Files.write(new File(_dir, sessionId + ".json").toPath(), session.toString(2).getBytes("UTF-8"));
	}

	private static void _mergeValue(JSONObject into, String key, Object value) throws JSONException {
		Object old = into.opt(key);
		if (old instanceof JSONObject && value instanceof JSONObject) {
			JSONObject from = (JSONObject) value;
			for (Iterator<String> it = from.keys(); it.hasNext();) {
				String k = it.next();
				_mergeValue((JSONObject) old, k, from.get(k));
			}
		} else {
			into.put(key, value);
		}
	}
}
