// Stands in for the native p2psclient engine (libp2psclient): its P2PSClient, one play session of P2PSService.
// For each file it fetches the stream descriptor URL it is given (the VMS ...json?type=live|vod URL) over plain
// HTTP on a worker thread: the file is ready once that answers 200 and in error if it fails; its duration is the
// descriptor's "duration" (seconds). It serves no media: port() names a free local port for the device's media
// player, and raw mode gets no frames. A seek moves where the served stream begins: stream time is that point plus
// the player's position. No time-shift.
package p2psengine;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.net.Uri;
import zensaren.FileTimeInfo;
import zensaren.P2PSClient;
import zensaren.P2PSManager;

@Implements(P2PSClient.class)
public class ShadowP2PSClient {
	static class PlayFile {
		final String url;
		final boolean live;
		/** 0 loading, 1 ready, -1 failed */
		volatile int state;
		volatile int duration;
		/** ms: stream time at which the player's stream begins (the last seek) */
		volatile int start;

		PlayFile(String url) {
			this.url = url;
			this.live = "live".equals(Uri.parse(url).getQueryParameter("type"));
		}
	}

	private final List<PlayFile> _files = new ArrayList<PlayFile>();
	private int _port;
	private boolean _paused;

	@Implementation
	protected boolean open(Object instance, P2PSManager mgr, String mode) {
		try {
			ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			_port = s.getLocalPort();
			s.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Implementation
	protected void close() {
		synchronized (this) {
			_files.clear();
		}
	}

	/** (descriptor URL, streamer, opts JSON, start, duration, insert position or -1, type) as P2PSService passes them. */
	@Implementation
	protected boolean addFile(String _url, String referer, String vsid, int format, int duration, int dataTimeOut, int dataRetry) {
		final PlayFile f = new PlayFile(_url);
		synchronized (this) {
			if (dataTimeOut == -1)
				_files.add(f);
			else if (dataTimeOut >= 0 && dataTimeOut <= _files.size())
				_files.add(dataTimeOut, f);
			else
				return false;
		}
		String ref = null;
		try {
			ref = new JSONObject(vsid).optString("referer", null);
		} catch (JSONException | NullPointerException e) {
			ref = null;
		}
		final String pageReferer = ref;
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchDescriptor(f, pageReferer);
			}
		}, "p2ps-descriptor").start();
		return true;
	}

	private static void fetchDescriptor(PlayFile f, String referer) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(f.url).openConnection();
			try {
				if (referer != null && !referer.equals(""))
					conn.setRequestProperty("Referer", referer);
				if (conn.getResponseCode() != 200) {
					f.state = -1;
					return;
				}
				String body = new String(ShadowP2PSManager.readAll(conn.getInputStream()), "UTF-8");
				try {
					f.duration = new JSONObject(body).optInt("duration", 0) * 1000;
				} catch (JSONException e) {
					f.duration = 0;
				}
				f.state = 1;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			f.state = -1;
		}
	}

	private synchronized PlayFile current() {
		return _files.isEmpty() ? null : _files.get(0);
	}

	@Implementation
	protected synchronized boolean removeFile(int index) {
		if (index < 0 || index >= _files.size())
			return false;
		_files.remove(index);
		return true;
	}

	@Implementation
	protected synchronized void clear() {
		_files.clear();
	}

	@Implementation
	protected synchronized int fileCount() {
		return _files.size();
	}

	@Implementation
	protected synchronized boolean fileReady(int index) {
		return index >= 0 && index < _files.size() && _files.get(index).state == 1;
	}

	@Implementation
	protected boolean ready() {
		PlayFile f = current();
		return f != null && f.state == 1;
	}

	@Implementation
	protected boolean error() {
		PlayFile f = current();
		return f != null && f.state == -1;
	}

	@Implementation
	protected boolean isLive() {
		PlayFile f = current();
		return f != null && f.live;
	}

	/** ms */
	@Implementation
	protected int duration() {
		PlayFile f = current();
		return f == null ? 0 : f.duration;
	}

	@Implementation
	protected String getStatus() {
		PlayFile f = current();
		if (f == null)
			return "no file";
		String s = f.state == 1 ? "ready" : (f.state == -1 ? "failed" : "loading");
		return s + (_paused ? ", paused: " : ": ") + f.url;
	}

	@Implementation
	protected int port() {
		return _port;
	}

	@Implementation
	protected void play() {
		_paused = false;
	}

	@Implementation
	protected void pause() {
		_paused = true;
	}

	@Implementation
	protected boolean seek(int time) {
		PlayFile f = current();
		if (f != null)
			f.start = time;
		return true;
	}

	@Implementation
	protected boolean seekToKeyFrame(int time) {
		return seek(time);
	}

	@Implementation
	protected boolean seekByTimeCode(double timeCode, boolean playHead, boolean other, boolean pauseStart) {
		return false;
	}

	@Implementation
	protected boolean stopped() {
		return false;
	}

	@Implementation
	protected boolean bufferring() {
		return false;
	}

	@Implementation
	protected boolean noSignal() {
		return false;
	}

	@Implementation
	protected int inTimeShiftMode() {
		return 0;
	}

	@Implementation
	protected boolean getFileTimeInfo(int fileIndex, FileTimeInfo info) {
		return false;
	}

	@Implementation
	protected String getCurrentPlayVsid() {
		return null;
	}

	/** Receives the player position in ms. */
	@Implementation
	protected int getOutSidePlayerStreamTime(int fileIndex) {
		PlayFile f = current();
		return (f == null ? 0 : f.start) + fileIndex;
	}

	/** Receives the player position in ms; 0: time code unknown. */
	@Implementation
	protected double getOutSidePlayerTimeCode(int fileIndex) {
		return 0;
	}

	/** No demuxer here: no frames; 1 = still waiting. */
	@Implementation
	protected int getRaw(List<P2PSClient.DataItem> items, int duration) {
		return 1;
	}
}
