/*
 * Stands in for the content (VMS) server that product_config's vms_host / vms_channel_list_host /
 * vms_live_host / vms_record_host name (http://127.0.0.1:18081), serving a channels data file:
 *   GET /api?action=listLives&...&no_epg=1   the channel list: {"code":"OK","msg":"","result":[channel...]}
 *   GET /api?action=listLives&...&vid=<id>   that one channel with its programme guide, "record_epg": a STRING
 *                                            holding a JSON array of {"time" (epoch s),"title","path"}, as
 *                                            LiveManager/Channel read it
 *   GET <playpath>.json?type=live            the player's stream descriptor of a channel the file holds
 *   GET <path>.json?type=vod                 the same for a recorded programme (path "/query/<token>", or
 *                                            "/query/<programme id>"); 404 for any stream the file does not hold
 *   GET /stone                               200 with 1 MiB, for the settings' diagnosis and speed test
 *   GET /prices.json                         the price list file (product_config's priceLink), as it is
 * The cid, uid, referer and epg_days parameters are not used.
 *
 * Channels data file: {"channels":[{"id","name","no","tags" ("$LIVE_CAT_<category>" and "$FREE", comma
 * separated),"playpath","timeshift","movie_level" (bit 0x80: restricted),"programmes":[{"offset" (minutes from the
 * moment this stand-in starts),"title","path" (recorded ones only)}]}]}. The channel's members other than
 * "programmes" are served as they are.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServer {
	static final int STONE_SIZE = 1024 * 1024;

	static class Programme {
		String id;
		String title;
		String path;
		long time;
		long duration;
	}

	private final List<JSONObject> _channels = new ArrayList<>();
	private final Map<String, String> _epgs = new HashMap<>(); // channel id -> record_epg
	private final Map<String, Programme> _recorded = new HashMap<>(); // path and "/query/<id>" -> programme
	private final byte[] _prices;
	private HttpServer _server;

	/** channels: the channels data file; prices: the price list file, or null. */
	public ContentServer(File channels, File prices) throws IOException, JSONException {
		long base = System.currentTimeMillis() / 60000L * 60L;
		JSONArray list = new JSONObject(new String(Files.readAllBytes(channels.toPath()), "UTF-8"))
				.getJSONArray("channels");
		for (int i = 0; i < list.length(); i++) {
			JSONObject in = list.getJSONObject(i);
			JSONObject channel = new JSONObject();
			for (Iterator<String> it = in.keys(); it.hasNext();) {
				String key = it.next();
				if (!key.equals("programmes")) {
					channel.put(key, in.get(key));
				}
			}
			_channels.add(channel);
			_epgs.put(channel.getString("id"), _epg(base, in.optJSONArray("programmes")));
		}
		_prices = prices == null ? null : Files.readAllBytes(prices.toPath());
	}

	private String _epg(long base, JSONArray programmes) throws JSONException {
		List<Programme> list = new ArrayList<>();
		for (int i = 0; programmes != null && i < programmes.length(); i++) {
			JSONObject in = programmes.getJSONObject(i);
			Programme p = new Programme();
			p.time = base + in.getLong("offset") * 60L;
			p.title = in.optString("title");
			p.path = in.optString("path");
			list.add(p);
		}
		Collections.sort(list, (a, b) -> Long.compare(a.time, b.time));
		JSONArray epg = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			Programme p = list.get(i);
			p.duration = i + 1 < list.size() ? list.get(i + 1).time - p.time : 0;
			JSONObject item = new JSONObject();
			item.put("time", p.time);
			item.put("title", p.title);
			item.put("path", p.path);
			epg.put(item);
			if (!p.path.isEmpty()) {
				int q = p.path.indexOf("/query/");
				p.id = q == -1 ? "" : _programmeId(p.path.substring(q + 7));
				_recorded.put(p.path, p);
				if (!p.id.isEmpty()) {
					_recorded.put("/query/" + p.id, p);
				}
			}
		}
		return epg.toString();
	}

	// as RecordedProgram.decodeVideoId: upper-case hex of bytes 16..31 of the URL-safe base64 token
	private static String _programmeId(String token) {
		int slash = token.indexOf('/');
		byte[] bytes = Base64.getUrlDecoder().decode((slash == -1 ? token : token.substring(0, slash)).replace("=", ""));
		if (bytes.length != 32) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 16; i < bytes.length; i++) {
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}

	/** The start time (epoch s) of the recorded programme with this id, 0 if the file has none. */
	long programTime(String id) {
		Programme p = _recorded.get("/query/" + id);
		return p == null ? 0 : p.time;
	}

	public void start(int port) throws IOException {
		_server = Http.listen(port, this::_handle);
	}

	public void stop() {
		Http.stop(_server);
	}

	private void _handle(HttpExchange ex) throws IOException {
		Http.body(ex);
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = Http.query(ex);
		try {
			if (path.equals("/api") && "listLives".equals(query.get("action"))) {
				Http.json(ex, _listLives(query.get("vid")));
			} else if (path.equals("/stone")) {
				Http.send(ex, 200, "application/octet-stream", new byte[STONE_SIZE]);
			} else if (path.equals("/prices.json") && _prices != null) {
				Http.send(ex, 200, "application/json; charset=utf-8", _prices);
			} else if (path.endsWith(".json")) {
				JSONObject descriptor = _descriptor(path.substring(0, path.length() - 5), query.get("type"));
				if (descriptor == null) {
					Http.notFound(ex);
				} else {
					Http.json(ex, descriptor);
				}
			} else {
				Http.notFound(ex);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private JSONObject _listLives(String vid) throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONObject channel : _channels) {
			if (vid == null) {
				result.put(channel);
			} else if (vid.equals(channel.getString("id"))) {
				JSONObject withEpg = new JSONObject(channel.toString());
				withEpg.put("record_epg", _epgs.get(vid));
				result.put(withEpg);
			}
		}
		JSONObject answer = new JSONObject();
		answer.put("code", "OK");
		answer.put("msg", "");
		answer.put("result", result);
		return answer;
	}

	private JSONObject _descriptor(String playPath, String type) throws JSONException {
		JSONObject d = new JSONObject();
		if ("live".equals(type)) {
			for (JSONObject channel : _channels) {
				if (playPath.equals(channel.optString("playpath"))) {
					d.put("code", "OK");
					d.put("vid", channel.getString("id"));
					d.put("name", channel.optString("name"));
					d.put("live", true);
					d.put("timeshift", channel.optBoolean("timeshift"));
					return d;
				}
			}
		} else if ("vod".equals(type)) {
			Programme p = _recorded.get(playPath);
			if (p != null) {
				d.put("code", "OK");
				d.put("vid", p.id);
				d.put("name", p.title);
				d.put("live", false);
				d.put("duration", p.duration);
				return d;
			}
		}
		return null;
	}
}
