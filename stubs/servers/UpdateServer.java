/*
 * Stands in for the app update server that b00li.update.Update asks at app_update_url
 * (http://127.0.0.1:18082/update?app=com.jalrovio&cid=...), offering the APK file and version it is given:
 *   GET /update                  {"verCode","versionName","hashCode" (MD5 of the file, lower-case hex),
 *                                 "installer" (the file's URL on this server),"fileSize","forceUpdate","whatsNew"}
 *   GET /installer/<file name>   the file; "Range: bytes=<n>-" gets 206 with Content-Range from byte n
 * Given no file, it offers no update: 404 for everything.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {
	private final File _apk;
	private final int _versionCode;
	private final String _versionName;
	private final String _whatsNew;
	private final boolean _forceUpdate;
	private String _md5;
	private HttpServer _server;

	/** apk: the installer to offer, or null for no update. */
	public UpdateServer(File apk, int versionCode, String versionName, String whatsNew, boolean forceUpdate)
			throws IOException {
		_apk = apk;
		_versionCode = versionCode;
		_versionName = versionName;
		_whatsNew = whatsNew;
		_forceUpdate = forceUpdate;
		if (apk != null) {
			try {
				StringBuilder sb = new StringBuilder();
				for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()))) {
					sb.append(String.format("%02x", b & 0xFF));
				}
				_md5 = sb.toString();
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
		}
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
		if (_apk == null) {
			Http.notFound(ex);
		} else if (path.equals("/update")) {
			JSONObject info = new JSONObject();
			try {
				info.put("verCode", _versionCode);
				info.put("versionName", _versionName);
				info.put("hashCode", _md5);
				info.put("installer", "http://127.0.0.1:" + _server.getAddress().getPort() + "/installer/"
						+ _apk.getName());
				info.put("fileSize", _apk.length());
				info.put("forceUpdate", _forceUpdate);
				info.put("whatsNew", _whatsNew);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			Http.json(ex, info);
		} else if (path.equals("/installer/" + _apk.getName())) {
			_sendFile(ex);
		} else {
			Http.notFound(ex);
		}
	}

	private void _sendFile(HttpExchange ex) throws IOException {
		long size = _apk.length();
		long from = 0;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			from = Long.parseLong(range.substring(6, range.length() - 1).trim());
			if (from >= size) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
				Http.send(ex, 416, null, new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
			status = 206;
		}
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(status, size - from == 0 ? -1 : size - from);
		try (RandomAccessFile in = new RandomAccessFile(_apk, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[8192];
			for (int n = in.read(buf); n != -1; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
		}
	}
}
