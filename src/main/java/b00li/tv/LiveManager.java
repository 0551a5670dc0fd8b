/*
 * Keeps a live-TV channel list and per-channel program guides, cached as files under the live root
 * and refreshed over HTTP. start() fills the list from the cached index and then from the server.
 * A timer drives _scanAndUpdate, which re-requests the list on a back-off schedule and fetches
 * guides for channels that need them, at most two at a time. Each fetch builds a URL, runs httpGET
 * and then parsing in background tasks, and hands the result to a callback that either swaps in a
 * whole new list or replaces one channel in place. Loading flags, the set of channel ids being
 * fetched and three listener groups report progress to callers.
 */
package b00li.tv;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import b00li.listener.IListener1;
import b00li.listener.IListener4;
import b00li.listener.ListenerHelper1;
import b00li.listener.ListenerHelper4;
import b00li.util.BackgroundTask;
import b00li.util.FS;
import b00li.util.JsonReaderUtil;
import b00li.util.ResetableTime;
import b00li.util.Timer;

import com.google.common.collect.TreeMultimap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;

/**
 * The list, id map, name map and categories are replaced together by _swapResult or patched one
 * channel at a time by _updateChannel.
 */
public class LiveManager {
	/**
	 * Limits the guide fetches that _scanAndUpdate keeps in flight; loadChannelEPG does not check
	 * it.
	 */
	static final int MAX_LOADING_EPGS = 2;
	
	ProductConfig _config = new ProductConfig();
	
	/**
	 * True until the first start(); only that call reads the cached index file.
	 */
	boolean _firstStart = true;
	
	/**
	 * Sorted by category, then by number; each channel's _index is its position here, which
	 * _updateChannel relies on.
	 */
	List<Channel> _channels = new ArrayList<>();
	
	TreeMultimap<String, Channel> _channelNameMap = TreeMultimap.create();
	
	Map<String, Channel> _channelIdMap = new HashMap<>();
	
	List<ChannelCategory> _channelCats = new ArrayList<>();
	
	TreeMultimap<String, ChannelCategory> _channelCatNameMap = TreeMultimap.create();
	
	/**
	 * As the calls show, the arguments are: the error, whether a load is starting, whether the
	 * source is the cached index, and whether the list was replaced.
	 */
	ListenerHelper4<Error, Boolean, Boolean, Boolean> _channelListeners = new ListenerHelper4<>();
	
	/**
	 * Arguments are the error, whether a load is starting, the channel id, and whether that
	 * channel was replaced.
	 */
	ListenerHelper4<Error, Boolean, String, Boolean> _epgListeners = new ListenerHelper4<>();
	
	/**
	 * Called with a channel id when that channel's current program moves during a scan.
	 */
	ListenerHelper1<String> _epgCurrentChangedListeners = new ListenerHelper1<>();
	
	/**
	 * Set while a list load from cache or server is in flight; _channelNeedLoad asks for one more
	 * server load after it ends and is cleared whenever a list request is sent.
	 */
	boolean _channelLoading;
	boolean _channelNeedLoad;
	
	/**
	 * Ids whose guide request is in flight; added when the request is built and removed on every
	 * outcome, which keeps duplicate fetches out.
	 */
	Set<String> _loadingEPGChannels = new HashSet<>();
	
	/**
	 * Wall-clock milliseconds of the last list request and of the last successful one, read by the
	 * back-off in _scanAndUpdate.
	 */
	long _lastTimeLoadChannel;
	long _lastTimeLoadChannelOK;
	
	/**
	 * _cacheOK means the index file parsed, and _everOK means a server list response parsed;
	 * together they pick the retry interval.
	 */
	boolean _cacheOK;
	boolean _everOK;
	
	/**
	 * When non-zero, every request is routed through a local proxy on this port.
	 */
	int _proxyPort;
	
	int _tzOffset;
	
	ResetableTime _rt;
	boolean _includingDateSeperator;
	
	/**
	 * Requests go out only while this timer is active, so stop() pauses all loading.
	 */
	Timer _timerLoad;
	
	String _liveRoot;
	
	public LiveManager(String root, int tzOffset, ResetableTime rt, boolean includingSeperator) {
		_tzOffset = tzOffset;
		_rt = rt;
		_includingDateSeperator = includingSeperator;
		
		// The live root holds "index" for the list and one file per channel id for guides;
		// construction fails if it can't be created.
		_liveRoot = root + "/live"; 
		if (!FS.mkdirs(_liveRoot)) {
			throw new RuntimeException("Can't create live root");
		}
		
		// Each timeout runs a scan; start() and resume() start the timer.
		_timerLoad = new Timer(10000) {

			@Override
			protected void onTimeout() {
				_scanAndUpdate();	
			}
			
		};
	}
	
	// an empty channelId loads the channel list, otherwise the EPG of that channel
	void _loadChannelsFromServer(final String channelId, final int tryCount) {
		// Returning here leaves _channelNeedLoad untouched, so a pending list load is still run by
		// a later start().
		if (!_timerLoad.isActive()) {
			return;
		}
		
		if (channelId.isEmpty()) {
			// Cleared before sending, so a start() made while this request runs sets it again and
			// one more load follows.
			_channelNeedLoad = false;
		} else {
			_loadingEPGChannels.add(channelId);
			Channel ch = _channelIdMap.get(channelId);
			if (ch != null) {
				ch.updateTryServerTime();
			}
		}
		// List requests add no_epg=1; guide requests use the same endpoint with vid set to the
		// channel id.
		String url = _config.getChannelListHost(true) + "/api?action=listLives&cid=";
		url += _config.getLiveCid();
		url += "&details=0&page_size=200&sort=no%20asc&sort=created_time%20desc&type=video";
		if (channelId.isEmpty()) {
			url += "&no_epg=1";
		} else {
			url += "&vid="+channelId;
		}
		url += "&uid=" + _config.getLiveOwnerId();		
		url += "&referer=" + URLEncoder.encode(_config.getReferer());
		if (!_config.getEPGDays().isEmpty()) {
			url += "&epg_days=" + URLEncoder.encode(_config.getEPGDays());
		}
		// With a proxy, the whole server URL is encoded into the proxy's url parameter and the
		// streamer host is passed alongside it.
		if (_proxyPort != 0) {
			url = "http://127.0.0.1:" + _proxyPort + "/zensaren?url=" + URLEncoder.encode(url);
			
			url += "&streamer=" + URLEncoder.encode(_config.getChannelListHost(false));
		}
		// Listeners hear of the start only after the flags are set, so isLoadingChannels and
		// isLoadingEPG already return true inside their callbacks.
		if (channelId.isEmpty()) {
			_channelLoading = true;
			_lastTimeLoadChannel = System.currentTimeMillis();
			_channelListeners.call(new Error(), true, false, false);
		} else {
			_epgListeners.call(new Error(), true, channelId, false);
		}
		
		final String reqUrl = url;
		BackgroundTask.execute(new BackgroundTask.RunnableWithResult<HttpResult>() {

			@Override
			public HttpResult run() {
				return httpGET(reqUrl);
			}

		}, new IListener1<HttpResult>() {

			@Override
			public void onListen(HttpResult res) {
				// A non-200 status or a missing body (exception or size cap) ends the attempt with
				// a NETWORK error; statusCode is -1 when no status could be read.
				if (res.statusCode != 200 || res.result == null) {
					if (channelId.isEmpty()) {
						_channelLoading = false;
						_channelListeners.call(new Error("NETWORK", "Server response: "+res.statusCode), false, false, false);
						// A listener, or a start() during the load, may have requested another
						// load; this runs it unless a listener already started one.
						if (!_channelLoading && _channelNeedLoad) {
							_loadChannelsFromServer("");
						}
					} else {
						_loadingEPGChannels.remove(channelId);
						_epgListeners.call(new Error("NETWORK", "Server response: "+res.statusCode), false, channelId, false);
					}
					
					return;
				}
				
				_parseServerResponse(channelId, tryCount, res);
				
			}
			
		});
	}
	
	/**
	 * Parses and applies a server response; each outcome clears the matching loading state before
	 * listeners run.
	 */
	void _parseServerResponse(final String channelId, int tryCount, final HttpResult res) {
		List<String> cacheControlValues = res.headers.get("Cache-Control");
		String cacheControl = "";
		if (cacheControlValues != null && cacheControlValues.size() > 0) {
			cacheControl = cacheControlValues.get(0);
		}
		
		// an uncached EPG response is fetched once more
		boolean refetch = false;
		// Example: a first guide fetch with Cache-Control max-age=0 has tryCount 0, so it becomes
		// 1 and one refetch is queued; that refetch carries 1 and never queues another.
		if (!channelId.isEmpty()) {
			if (cacheControl.startsWith("max-age=0") && tryCount == 0) {
				tryCount ++;
				refetch = true;
			}
		}
		
		final boolean needRetry = refetch;
		final int tryCount2 = tryCount;
		
		// The parse fills a fresh LoadChannelResult, so the manager's lists are untouched until
		// the callback.
		BackgroundTask.execute(new BackgroundTask.RunnableWithResult<LoadChannelResult>() {

			@Override
			public LoadChannelResult run() {
				LoadChannelResult r = new LoadChannelResult();
				r.err = _parseChannels(res.result, false, channelId, r);
				r.updateCurrentProgram(getCurrentTime());
				return r;
			}
			
		}, new IListener1<LoadChannelResult>() {

			@Override
			public void onListen(LoadChannelResult r) {
				if (r.err.has()) {
					if (channelId.isEmpty()) {
						_channelLoading = false;
						_channelListeners.call(r.err, false, false, false);
						if (!_channelLoading && _channelNeedLoad) {
							_loadChannelsFromServer("");
						}
					} else {
						_loadingEPGChannels.remove(channelId);
						_epgListeners.call(r.err, false, channelId, false);
					}
					return;
				}
				
				// An identical body still counts as a success, so the one-hour refresh clock
				// restarts.
				if (channelId.isEmpty()) {
					_lastTimeLoadChannelOK = System.currentTimeMillis();
					_everOK = true;
				}
				
				// changed is false when the body matched the saved file byte for byte; nothing is
				// swapped, but listeners still hear the load end.
				if (!r.changed) {
					if (channelId.isEmpty()) {
						_channelLoading = false;
						_channelListeners.call(r.err, false, false, false);
						if (!_channelLoading && _channelNeedLoad) {
							_loadChannelsFromServer("");
						}
					} else {
						_loadingEPGChannels.remove(channelId);
						_epgListeners.call(r.err, false, channelId, false);
						if (needRetry) {
							_loadChannelsFromServer(channelId, tryCount2);
						}
					}
					return;
				}
				
				if (channelId.isEmpty()) {
					_channelLoading = false;
					_swapResult(r);
					_channelListeners.call(r.err, false, false, true);
					if (!_channelLoading && _channelNeedLoad) {
						_loadChannelsFromServer("");
					}
				} else {
					// A guide response replaces only one channel; if that channel left the list or
					// is missing from the response, the outcome becomes NOTFOUND and no refetch
					// happens.
					boolean updated = _updateChannel(channelId, r);
					_loadingEPGChannels.remove(channelId);
					boolean retry = needRetry;
					if (!updated) {
						r.err = new Error("NOTFOUND", "Channel is gone");
						retry = false;
					}
					_epgListeners.call(r.err, false, channelId, updated);
					if (retry) {
						_loadChannelsFromServer(channelId, tryCount2);
					}
				}				
			}
			
		});
	}
	
	/**
	 * Filled in a background task and only read afterwards; _parseChannels sets err and changed.
	 */
	static class LoadChannelResult {
		Error err = new Error();
		
		boolean changed = false;
		
		List<Channel> channels = new ArrayList<>();
		TreeMultimap<String, Channel> channelNameMap = TreeMultimap.create();
		Map<String, Channel> channelIdMap = new HashMap<>();
		
		TreeMultimap<String, ChannelCategory> channelCatNameMap = TreeMultimap.create();
		List<ChannelCategory> channelCats = new ArrayList<>();
		
		/**
		 * Lets each parsed channel compute its current program before it becomes visible.
		 */
		void updateCurrentProgram(long now) {
			
			for (int i=0; i<channels.size(); i++) {
				Channel ch = channels.get(i);
				ch._updateCurrentProgram(now);
			}
		}
	}
	
	void _loadChannelsFromServer(String channelId) {
		_loadChannelsFromServer(channelId, 0);
	}

	/**
	 * The indices in r already refer to r's own lists, so all five views must be swapped together.
	 */
	void _swapResult(LoadChannelResult r) {
		_channels = r.channels;
		_channelIdMap = r.channelIdMap;
		_channelNameMap = r.channelNameMap;
		_channelCats = r.channelCats;
		_channelCatNameMap = r.channelCatNameMap;
	}
	
	/**
	 * Keeps the old channel's position, category index and last try time, because r's indices
	 * refer to r's own one-channel lists, not to the live list.
	 */
	boolean _updateChannel(String channelId, LoadChannelResult r) {
		Channel oldChannel = _channelIdMap.get(channelId);
		if (oldChannel == null) {
			return false;
		}
		Channel newChannel = r.channelIdMap.get(channelId);
		if (newChannel == null) {
			return false;
		}
		
		newChannel._index = oldChannel._index;
		newChannel._channelCatIdx = oldChannel._channelCatIdx;		
		newChannel._lastTryServerTime = oldChannel._lastTryServerTime;
		
		_channelIdMap.remove(channelId);
		// The old entry is removed under its old name in case the new channel's name differs.
		_channelNameMap.remove(oldChannel.getName(), oldChannel);
		
		_channels.set(newChannel._index, newChannel);
		_channelIdMap.put(newChannel.getId(), newChannel);
		_channelNameMap.put(newChannel.getName(), newChannel);

		return true;
	}
	
	/**
	 * Orders by time since the last try, longest first. Example: now 100000, l tried at 90000
	 * (10000 ago), r at 40000 (60000 ago); Long.compare(60000, 10000) > 0, so r comes first.
	 */
	static class NeedLoadChannelSorter implements Comparator<Channel> {
		
		private long _currentTime;
		
		public NeedLoadChannelSorter() {
			_currentTime = System.currentTimeMillis();
		}

		@Override
		public int compare(Channel l, Channel r) {
			long li = _currentTime - l._lastTryServerTime;
			long ri = _currentTime - r._lastTryServerTime;
			return Long.compare(ri, li);
		}
		
	}
	
	/**
	 * result stays null on any failure; statusCode stays -1 when no HTTP status was read.
	 */
	static class HttpResult {
		public byte[] result = null;
		public Map<String, List<String>> headers;
		public int statusCode = -1;
	}
	
	/**
	 * Reads the whole body into memory with 20-second connect and read timeouts; exceptions are
	 * printed and swallowed, so callers must check result and statusCode.
	 */
	static HttpResult httpGET(String u) {
		HttpResult res = new HttpResult();
		InputStream is = null;
		URLConnection conn = null;
		try {
			URL url = new URL(u);
			conn = url.openConnection();
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection httpc = (HttpURLConnection)conn;
				httpc.setRequestMethod("GET");
				httpc.setConnectTimeout(20000);
				httpc.setReadTimeout(20000);
				httpc.connect();
				is = httpc.getInputStream();
				// Starts at 64 KiB (1<<16) and grows; a body over 16<<20 = 16,777,216 bytes aborts
				// with an IOException and leaves result null.
				ByteArrayOutputStream os = new ByteArrayOutputStream(1<<16);
				byte[] buf = new byte[4096];
				for (;;) {
					int ret = is.read(buf);
					if (ret <= 0) {
						break;
					}
					
					os.write(buf, 0, ret);
					if (os.size() > (16<<20)) {
						throw new IOException("Data too long");
					}
				}
				
				res.result = os.toByteArray();
				res.headers = conn.getHeaderFields();
				os.close();
			} else {
				throw new IOException("Not supported connection type");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Read in finally so the status is set even when the body failed, for example a 404
			// whose getInputStream throws.
			try {
				if (conn != null && conn instanceof HttpURLConnection) {
					res.statusCode = ((HttpURLConnection)conn).getResponseCode();
				}
			} catch (Exception e) {
				
			}
			
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return res;
	}
	
	public int getTZOffset() {
		return _tzOffset;
	}
	
	/**
	 * This value is the "now" passed to every _updateCurrentProgram call.
	 */
	public long getCurrentTime() {
		return _rt.getTime() / 1000;
	}
	
	public boolean includingSeperator() {
		return _includingDateSeperator;
	}
	
	public ProductConfig getProductConfig() {
		return _config;
	}
	
	public void setProxyPort(int port) {
		_proxyPort = port;
	}
	
	/**
	 * A repeated start with an equal config only runs a pending load. A new config is stored, and
	 * if a list load is running, the next load is queued through _channelNeedLoad so it uses the
	 * new config.
	 */
	public void start(final ProductConfig config) {
		_timerLoad.start();
		
		if (!_firstStart) {
			if (config.equals(_config)) {
				if (_channelNeedLoad) {
					if (!_channelLoading) {
						_loadChannelsFromServer("");
					}
				}
				return;
			}
		}
		
		_config = config;
		if (_firstStart) {
			_firstStart = false;
			_channelNeedLoad = true;
			
			// load the cached channel list first, then refresh from the server
			byte[] bs = FS.getFileBytes(new File(_liveRoot+"/index").getPath());
			if (bs != null) {
				final byte[] bs2 = bs;
				_channelLoading = true;
				final LoadChannelResult r = new LoadChannelResult();
				// (err, true, true, false) tells listeners that a load from the cached index is
				// starting.
				_channelListeners.call(r.err, true, true, false);
				getTZOffset();
				BackgroundTask.run(new Runnable() {

					@Override
					public void run() {
						r.err = _parseChannels(bs2, true, "", r);
						r.updateCurrentProgram(getCurrentTime());
					}
					
				}, new Runnable() {

					@Override
					public void run() {
						// A bad cache keeps the empty lists and leaves _cacheOK false, so until a
						// server success _scanAndUpdate retries every 10 seconds.
						if (r.err.ok()) {
							_cacheOK = true;
							_swapResult(r);
						}
						
						_channelLoading = false;
						_channelListeners.call(r.err, false, true, r.changed);
						// A listener may already have started a load; otherwise the server refresh
						// follows the cache.
						if (_channelLoading) {
							return;
						}
						
						_loadChannelsFromServer("");
					}
					
				});
			} else {
				_loadChannelsFromServer("");
			}
		} else {
			if (_channelLoading) {
				_channelNeedLoad = true;
			} else {
				_loadChannelsFromServer("");
			}
		}
	}
	
	public int getChannelCount() {
		return _channels.size();
	}
	
	public Channel getChannel(int i) {
		if (i < 0 || i >= _channels.size()) {
			return null;
		}
		return _channels.get(i);
	}
	
	public Channel getChannel(String channelId) {
		return _channelIdMap.get(channelId);
	}
	
	/**
	 * TreeMultimap returns an empty set, not null, for unknown names; with duplicate names the
	 * smallest channel in Channel's ordering wins.
	 */
	public Channel findChannel(String channelName) {
		NavigableSet<Channel> set = _channelNameMap.get(channelName);
		if (set.isEmpty()) {
			return null;
		}
		return set.first();
	}
	
	/**
	 * Falls back to the name only when no channel has that id.
	 */
	public Channel findChannel(String channelId, String channelName) {
		Channel ch;
		ch = getChannel(channelId);
		if (ch != null) {
			return ch;
		}
		
		ch = findChannel(channelName);
		return ch;
	}	
	
	public boolean isLoadingChannels() {
		return _channelLoading;
	}
	
	public int addChannelsUpdatedListener(IListener4<Error, Boolean, Boolean, Boolean> l) {
		return _channelListeners.addHandler(l);
	}
	
	public void removeChannelsUpdatedListener(int handlerId) {
		_channelListeners.removeHandler(handlerId);
	}
	
	/**
	 * Skips bad indices and channels already being fetched; unlike the scan, it checks neither
	 * MAX_LOADING_EPGS nor the 60-second gate.
	 */
	public void loadChannelEPG(int channelIndex) {
		Channel ch = getChannel(channelIndex);
		if (ch == null) {
			return;
		}
		if (isLoadingEPG(ch.getId())) {
			return;
		}
		
		_loadChannelsFromServer(ch.getId());
	}
	
	public boolean isLoadingEPG(String channelId) {
		return _loadingEPGChannels.contains(channelId);
	}
	
	public int addEPGUpdatedListener(IListener4<Error, Boolean, String, Boolean> l) {
		return _epgListeners.addHandler(l);
	}
	
	public void removeEPGUpdateListener(int handlerId) {
		_epgListeners.removeHandler(handlerId);
	}
	
	public int addEPGCurrentProgramChangedListener(IListener1<String> l) {
		return _epgCurrentChangedListeners.addHandler(l);
	}
	
	public void removeEPGCurrentProgramChangedListener(int handlerId) {
		_epgCurrentChangedListeners.removeHandler(handlerId);
	}
	
	public int getChannelCategoryCount() {
		return _channelCats.size();
	}
	
	public ChannelCategory getChannelCategory(int i) {
		if (i < 0 || i >= _channelCats.size()) {
			return null;
		}
		return _channelCats.get(i);
	}
	
	public ChannelCategory findChannelCategory(String catName) {
		NavigableSet<ChannelCategory> set = _channelCatNameMap.get(catName);
		if (set.isEmpty()) {
			return null;
		}

		return set.first();
	}
	
	public void stop() {
		_timerLoad.stop();
	}
	
	public void resume() {
		_timerLoad.start();
	}
	
	public void destroy() {
		_timerLoad.stop();
		
		_channelListeners.removeHandler(-1);
		_epgCurrentChangedListeners.removeHandler(-1);
		_epgListeners.removeHandler(-1);
	}
	
	// orders channels by category (uncategorized last), then by number
	private static class ChannelSorter implements Comparator<Channel> {

		@Override
		public int compare(Channel l, Channel r) {
			// Example: category indices 0 and -1 map to 0 and Integer.MAX_VALUE, so uncategorized
			// channels sort last; in one category, numbers 5 and 12 give 5-12 = -7, so 5 comes
			// first.
			int li = l._channelCatIdx==-1?Integer.MAX_VALUE:l._channelCatIdx;
			int ri = r._channelCatIdx==-1?Integer.MAX_VALUE:r._channelCatIdx;
			if (li < ri) {
				return -1;
			}
			if (li > ri) {
				return 1;
			}
			
			return l._no - r._no;
		}
		
	}
	
	/**
	 * Runs on each timer tick: schedules a list reload by back-off, then guide fetches, and moves
	 * current programs forward.
	 */
	private void _scanAndUpdate() {
		long ts = System.currentTimeMillis();
		Log.i("LiveManager", "start");
		
		if (!_channelLoading) {
			// After any server success, reload once the last success is over an hour old and the
			// last try over a minute old; with no success and no cache, every 10 seconds; with
			// only the cache, every minute.
			long loadChannelTryTimeAgo = System.currentTimeMillis() - _lastTimeLoadChannel;
			if (_everOK) {
				if ((System.currentTimeMillis() - _lastTimeLoadChannelOK) > (3600*1000) && loadChannelTryTimeAgo > (1000*60)) {
					_loadChannelsFromServer("");
				}
			} else if (!_cacheOK) {
				if (System.currentTimeMillis() - _lastTimeLoadChannel > (1000*10)) {
					_loadChannelsFromServer("");
				}
			} else {
				if (System.currentTimeMillis() - _lastTimeLoadChannel > (1000*60)) {
					_loadChannelsFromServer("");
				}
			}
		}
		
		List<Channel> needLoads = new ArrayList<>();
	
		long now = getCurrentTime();
		
		for (int i=0; i<_channels.size(); i++) {
			
			Channel ch = _channels.get(i);
			// A channel is picked only when it needs a guide, was not tried within the last 60
			// seconds (or never), and is not being fetched.
			if (ch.requireUpdateEPG()) {
				if (ch.getTryServerTime() == 0 || 
						System.currentTimeMillis() - ch.getTryServerTime() > 60 * 1000) {
					if (!_loadingEPGChannels.contains(ch.getId())) {
						needLoads.add(ch);
					}
				}
			}
			
			// Done for every channel on every tick, apart from the fetch decision.
			if (ch._updateCurrentProgram(now)) {
				_epgCurrentChangedListeners.call(ch.getId());
			}
			
		}
		
		// Example: one fetch running, three candidates; the longest-untried starts, the set
		// reaches 2 and the loop stops. Each started fetch adds its id before returning, which is
		// what ends the loop.
		if (_loadingEPGChannels.size() < MAX_LOADING_EPGS && !needLoads.isEmpty()) {
			Collections.sort(needLoads, new NeedLoadChannelSorter());
			
			for (int i=0; _loadingEPGChannels.size()<MAX_LOADING_EPGS && i<needLoads.size(); i++) {
				Channel ch = needLoads.get(i);
				_loadChannelsFromServer(ch.getId());
			}
		}
		
		Log.i("LiveManager", "end:"+(System.currentTimeMillis() - ts));
	}

	//如果 fromIndex 为真，则 channelId统一没有
	private Error _parseChannels(byte[] bs, boolean fromIndex, String channelId, LoadChannelResult r) {
		// r.changed ends true only when the body was parsed, reported OK and indexed.
		r.changed = false;

		String savePath;
		long lastModifiedTS = 0;
		// Only the cached index passes its file time, divided by 1000, on to the channels.
		if (channelId.isEmpty()) {
			savePath = _liveRoot + "/index";
			if (fromIndex) {
				lastModifiedTS = FS.getFileModifiedTime(savePath) / 1000;
			}
		} else {
			savePath = _liveRoot + "/" + channelId;
		}
		
		// A server body identical to the saved file returns success with changed false and skips
		// the parse.
		if (!fromIndex) {
			byte[] savedBytes = FS.getFileBytes(savePath);
			if (savedBytes != null && Arrays.equals(savedBytes, bs)) {
				return new Error();
			}
		}
		
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bs)));
		String code = "";
		String msg = "";
		boolean hasNullChannelCat = false;

		try {
			if (reader.peek() != JsonToken.BEGIN_OBJECT) {
				return new Error("BAD_FORMAT", "Invalid json channel list format");
			}
			reader.beginObject();
			while (reader.hasNext()) {
				switch (reader.nextName()) {
					case "code":
						code = JsonReaderUtil.optString(reader);
						break;
					case "msg":
						msg = JsonReaderUtil.optString(reader);
						break;
					case "result":
						if (reader.peek() != JsonToken.BEGIN_ARRAY) {
							return new Error("BAD_FORMAT", "Invalid json channel list format");
						}
						reader.beginArray();
						while (reader.hasNext()) {
							// Non-object entries in the result array are skipped.
							if (reader.peek() != JsonToken.BEGIN_OBJECT) {
								reader.skipValue();
								continue;
							}

							// The position given here is provisional; indices are reassigned after
							// sorting.
							Channel channel = new Channel(this, r.channels.size(), fromIndex, lastModifiedTS, channelId, reader);
							r.channels.add(channel);
							r.channelIdMap.put(channel.getId(), channel);
							r.channelNameMap.put(channel.getName(), channel);

							// Named categories get indices in order of first appearance; channels
							// with an empty category name wait for the shared empty-name category
							// added later.
							if (!channel._channelCatName.isEmpty()) {
								ChannelCategory cat = null;
								NavigableSet<ChannelCategory> set = r.channelCatNameMap.get(channel._channelCatName);
								if (set.isEmpty()) {
									cat = new ChannelCategory(channel._channelCatName, 0, 0, false, r.channelCats.size());
									r.channelCats.add(cat);
									r.channelCatNameMap.put(channel._channelCatName, cat);
								} else {
									cat = set.first();
								}

								channel._channelCatIdx = cat.getIndex();
							} else {
								hasNullChannelCat = true;
							}
						}
						reader.endArray();
						break;
					default:
						reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			return new Error("BAD_FORMAT", "Invalid json format");
		}

		// code is checked only after the whole object is read, so a missing code is a format error
		// even if the result array was valid.
		if (code.isEmpty()) {
			return new Error("BAD_FORMAT", "Invalid json channel list format");
		}
		if (!code.equals("OK")) {
			return new Error(code, "Server reports error: "+msg);
		}

		// The empty-name category is appended last, so it has the highest index, matching
		// uncategorized channels sorting last.
		if (hasNullChannelCat) {
			ChannelCategory cat = new ChannelCategory("", 0, 0, true, r.channelCats.size());
			r.channelCats.add(cat);
			r.channelCatNameMap.put("", cat);
		}
		
		//build index
		int channelCount = r.channels.size();
		// Sorting makes each category's channels contiguous, in category order.
		Collections.sort(r.channels, new ChannelSorter());
		int lastIdx = -1;
		for (int i=0; i<channelCount; i++) {
			Channel ch = r.channels.get(i);
			ch._index = i;
			// Only channels without a category still hold -1 here; they take the last category,
			// which is the empty-name one.
			if (ch._channelCatIdx == -1) {
				ch._channelCatIdx = r.channelCats.size() - 1;
			}
			
			// Example: sorted category indices 0,0,1,1,1 give category 0 start 0; at i=2 its count
			// becomes 2 and category 1 starts at 2; the step below then sets that count to 5-2=3.
			if (lastIdx != ch._channelCatIdx) {
				if (lastIdx != -1) {
					ChannelCategory cat = r.channelCats.get(lastIdx);
					cat._count = i - cat._channelStartIndex;
				}
				lastIdx = ch._channelCatIdx;
				ChannelCategory cat = r.channelCats.get(ch._channelCatIdx);
				cat._channelStartIndex = i;
			}
		}
		
		// Each category was created for at least one channel, so the last run belongs to the last
		// category.
		if (!r.channelCats.isEmpty()) {
			ChannelCategory cat = r.channelCats.get(r.channelCats.size() - 1);
			cat._count = channelCount - cat._channelStartIndex;
		}
		
		// Only server bodies that parsed and reported OK are written, so a bad response never
		// overwrites the cache.
		if (!fromIndex) {
			FS.putFileBytes(savePath, bs);
		}
		r.changed = true;
		return new Error();
	}
	
}
