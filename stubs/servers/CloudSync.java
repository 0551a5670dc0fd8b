/*
 * Stands in for the cloud sync service at user_license_servers[0] + "/tvum" (http://127.0.0.1:18080/tvum) that
 * CloudChannelManager, CloudHistoryManager and CloudVodManager talk to through NHttpAPI:
 *   GET  /tvum?controller=tvum_favorite&action=listLive | listPlayRecord | listVod
 *   POST /tvum?controller=tvum_favorite&action=syncLive | syncPlayRecord | syncVod
 *        body {"updates":[{"vid":..., ...}], "removals":["<vid>", ...]}
 * with "Authorization: Bearer <access token>". It keeps, for each token, the three lists (favourite channels,
 * play records, collected programmes) keyed by vid, applies the updates and removals it is sent, and lists them
 * back: {"code":"OK","max":..,"data":[...]} (listVod under "records", each with the programme's start "liveTime",
 * taken from the content stand-in when given, and "dupVid"). A bare GET /tvum (the settings' diagnosis) answers 200.
 * A missing token is refused with {"code":"AUTH"}.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CloudSync implements HttpHandler {
	static final int MAX = 100;

	private final ContentServer _content;
	// token -> list name ("Live", "PlayRecord", "Vod") -> vid -> item
	private final Map<String, Map<String, Map<String, JSONObject>>> _lists = new HashMap<>();

	/** content: where listVod finds a programme's start time (liveTime); null gives 0. */
	CloudSync(ContentServer content) {
		_content = content;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] body = Http.body(ex);
		if (!ex.getRequestURI().getPath().equals("/tvum")) {
			Http.notFound(ex);
			return;
		}
		Map<String, String> query = Http.query(ex);
		try {
			JSONObject answer = new JSONObject();
			if (query.isEmpty()) {
				answer.put("code", "OK");
				answer.put("msg", "tvum");
				Http.json(ex, answer);
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
			String action = query.get("action");
			String list = action == null || action.length() < 4 ? "" : action.substring(4);
			if (token.isEmpty()) {
				answer.put("code", "AUTH");
				answer.put("msg", "No access token");
			} else if (!"tvum_favorite".equals(query.get("controller"))
					|| !(list.equals("Live") || list.equals("PlayRecord") || list.equals("Vod"))) {
				answer.put("code", "NOTFOUND");
				answer.put("msg", "Unknown request " + action);
			} else if (action.startsWith("list")) {
				answer.put("code", "OK");
				answer.put("max", MAX);
				answer.put(list.equals("Vod") ? "records" : "data", _toArray(_list(token, list)));
			} else if (action.startsWith("sync")) {
				_apply(token, list, new JSONObject(new String(body, "UTF-8")));
				answer.put("code", "OK");
				answer.put("msg", "");
			} else {
				answer.put("code", "NOTFOUND");
				answer.put("msg", "Unknown request " + action);
			}
			Http.json(ex, answer);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private synchronized Map<String, JSONObject> _list(String token, String name) {
		Map<String, Map<String, JSONObject>> lists = _lists.get(token);
		if (lists == null) {
			lists = new HashMap<>();
			_lists.put(token, lists);
		}
		Map<String, JSONObject> list = lists.get(name);
		if (list == null) {
			list = new LinkedHashMap<>();
			lists.put(name, list);
		}
		return list;
	}

	private synchronized JSONArray _toArray(Map<String, JSONObject> list) {
		JSONArray array = new JSONArray();
		for (JSONObject item : list.values()) {
			array.put(item);
		}
		return array;
	}

	private synchronized void _apply(String token, String name, JSONObject request) throws JSONException {
		Map<String, JSONObject> list = _list(token, name);
		JSONArray updates = request.optJSONArray("updates");
		for (int i = 0; updates != null && i < updates.length(); i++) {
			JSONObject item = updates.getJSONObject(i);
			if (name.equals("Vod")) {
				String vid = item.optString("vid");
				item.put("liveTime", _content == null ? 0 : _content.programTime(vid));
				item.put("dupVid", "");
			}
			list.put(item.optString("vid"), item);
		}
		JSONArray removals = request.optJSONArray("removals");
		for (int i = 0; removals != null && i < removals.length(); i++) {
			list.remove(removals.getString(i));
		}
	}
}
