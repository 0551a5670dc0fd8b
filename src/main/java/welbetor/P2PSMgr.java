/*
 * Client-side manager for a background download and P2P service: it starts and binds P2PSService,
 * keeps the resulting IP2PSRemote binder in _intf, and most public methods forward to one remote
 * call, returning false, 0 or null when the binder is absent or throws RemoteException. File
 * metadata comes back as JSON strings that fillFileInfo parses into P2PSFileInfo objects. Service
 * events and the results of createDownload, and of readHttpRtmfpFile when asked, are reposted to a
 * Handler bound to the constructing thread before they reach app listeners. Pending
 * create-download and read-file callbacks sit in maps guarded by this object's lock, so a
 * disconnect or close can fail them; after a disconnect the manager rebinds in 5 seconds.
 */
package welbetor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbetor.aidl.OnFileDownloadCreatedListener;
import welbetor.aidl.OnFileDownloadFailedListener;
import welbetor.aidl.OnFileDownloadFinishedListener;
import welbetor.aidl.OnFileDownloadProgressListener;
import welbetor.aidl.OnFileListChangedListener;
import welbetor.aidl.OnHttpProgressResponse;
import welbetor.aidl.OnHttpResponse;

public class P2PSMgr {



	/**
	 * Download policy codes; their values line up with the codes noted on
	 * P2PSFileInfo.downloadPolicy, and getAllowDownload returns 0, the deny value, when the
	 * service is not connected.
	 */
	public static final int ALLOW_DOWNLOAD_DENY = 0;
	public static final int ALLOW_DOWNLOAD_WIFI = 1;
	public static final int ALLOW_DOWNLOAD_ALL = 2;

	public static final int DOWNLOAD_TYPE_NONE = 0;
	public static final int DOWNLOAD_TYPE_PAUSE = 1;
	public static final int DOWNLOAD_TYPE_NORMAL = 2;
	public static final int DOWNLOAD_TYPE_ASAP = 3;

	/**
	 * Counter of outstanding reads per callback object in _readFileCB; dec returns the new value
	 * so the caller can drop the map entry when it reaches zero.
	 */
	static class ReferenceCount {
		int count;
		ReferenceCount(int c) {
			count = c;
		}
		void inc() {
			++count;
		}
		int dec() {
			return --count;
		}
	}

	/**
	 * Plain holder filled by fillFileInfo from one JSON object sent by the service; fields for
	 * optional JSON keys keep 0 or "" when the key is absent, and streams stays null when there is
	 * no streams array.
	 */
	public static class P2PSFileInfo {
		public P2PSFileInfo() {
		}
		public String vsid;
		public String vid;
		public int downloadPolicy; // dpDeny = 0, dpWifi = 1, dpAll = 2
		public String extra;
		public String root;
		public int percent;
		public long onDiskSize;
		public long useTime;
		public long totalFileSize;
		public boolean forDownload;
		public boolean forPlay;
		public boolean live;
		public int duration;
		public int format;
		public int pformat;
		public String urls;
		public String streamers;
		public String name;
		public String tags;
		public String description;
		public String page;
		public String fromType;
		public String thumbnail;
		public String captions;
		public int movieLevel;
		public String movieLevelName;
		public int rate;
		public int rateCount;
		public P2PFileSubStreamInfo[] streams;
	}

	/**
	 * One entry of the optional streams array; fillFileInfo reads every key here with opt methods,
	 * so a missing key becomes "" or 0 rather than an error.
	 */
	public static class P2PFileSubStreamInfo {
		public P2PFileSubStreamInfo() {}
		public String vsid;
		public String definition;
		public String lang;
		public String format;			// flv, hls, mov ...
		public String videoCodec;		// h264, mpeg4, hevc, vp8, vp9
		public String audioCodec;		// mp3, aac
		public String externalLink;
		public int width;
		public int height;
		public int dataRate;
		public int fps;
	}

	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that built
	 * this manager; that thread must have a Looper, and listener calls reposted here run on it.
	 */
	private Handler _handler;

	/**
	 * Null until onServiceConnected succeeds and again after close or a disconnect; methods copy
	 * it to a local first so a concurrent reset to null cannot strike between the null check and
	 * the remote call.
	 */
	private IP2PSRemote _intf;
	/**
	 * Both storage flags are sent to the service on every connect, including each automatic
	 * reconnect.
	 */
	private boolean _enableLocalStorage;
	private boolean _inAppStorage;
	/**
	 * The live binding; cleared by close and by onServiceDisconnected so the same connection is
	 * not unbound twice.
	 */
	private ServiceConnection _svcConn;
	private Context _appCtx;

	private Interfaces.OnFileListChangedListener _onFileListChanged;
	private Interfaces.OnFileDownloadProgressListener _onFileDownloadProgress;
	private Interfaces.OnFileDownloadFinishedListener _onFileDownloadFinished;
	private Interfaces.OnServiceReadyListener _onServiceReady;

	/**
	 * Pair of listeners registered for one createDownload call; either may be null.
	 */
	static class OnCreateDownload {
		Interfaces.OnFileDownloadCreatedListener onCreate;
		Interfaces.OnFileDownloadFailedListener onFailed;
	}

	/**
	 * Keyed by the event id added to each createDownload request; all access is under
	 * synchronized(this), and the cancel method swaps in a new map, so code must read this field
	 * inside the lock.
	 */
	private Map<String, OnCreateDownload> _downloadCallbacks = new HashMap<String, OnCreateDownload>();
	/**
	 * Keyed by the caller's callback object, so two reads passing the same object share one entry
	 * whose count is the number of replies still due.
	 */
	private Map<Interfaces.OnHttpResponse, ReferenceCount> _readFileCB = new HashMap<Interfaces.OnHttpResponse, ReferenceCount>();

	/**
	 * getString, getInt, getBoolean and getLong throw JSONException when a key is missing or of
	 * the wrong type, so the eleven keys read that way are required; a throw leaves retfileInfo
	 * partly filled, and both callers then discard it and return null or false.
	 */
	private static void fillFileInfo(JSONObject jobj, P2PSFileInfo retfileInfo) throws JSONException {
		retfileInfo.vsid = jobj.getString("vsid");
		retfileInfo.vid = jobj.getString("vid");
		retfileInfo.downloadPolicy = jobj.getInt("downloadPolicy"); // dpDeny = 0, dpWifi = 1, dpAll = 2
		retfileInfo.extra = jobj.getString("extra");
		retfileInfo.forDownload = jobj.getBoolean("forDownload");
		retfileInfo.forPlay = jobj.getBoolean("forPlay");
		retfileInfo.live = jobj.getBoolean("live");
		retfileInfo.onDiskSize = jobj.getLong("onDiskSize");
		retfileInfo.percent = jobj.getInt("percent");
		retfileInfo.root = jobj.getString("root");
		retfileInfo.useTime = jobj.getLong("useTime");
		retfileInfo.totalFileSize = jobj.optLong("totalFileSize");
		retfileInfo.duration = jobj.optInt("duration");
		retfileInfo.pformat = jobj.optInt("pformat");
		retfileInfo.format = jobj.optInt("format");
		retfileInfo.urls = jobj.optString("urls");
		retfileInfo.streamers = jobj.optString("streamers");
		retfileInfo.name = jobj.optString("name");
		retfileInfo.tags = jobj.optString("tags");
		retfileInfo.description = jobj.optString("description");
		retfileInfo.page = jobj.optString("page");
		retfileInfo.fromType = jobj.optString("fromType");
		retfileInfo.thumbnail = jobj.optString("thumbnail");
		retfileInfo.captions = jobj.optString("captions");
		retfileInfo.movieLevelName = jobj.optString("movieLevelName");
		retfileInfo.movieLevel = jobj.optInt("movieLevel");
		retfileInfo.rate = jobj.optInt("rate");
		retfileInfo.rateCount = jobj.optInt("rateCount");

		// Each element must itself be a JSON object, or getJSONObject throws; an empty array
		// yields a zero-length streams array, not null.
		JSONArray arr = jobj.optJSONArray("streams");
		if (arr != null) {
			int arrSz = arr.length();
			retfileInfo.streams = new P2PFileSubStreamInfo[arrSz];
			for (int i = 0; i < arrSz; ++i) {
				P2PFileSubStreamInfo cfg = new P2PFileSubStreamInfo();
				JSONObject one = arr.getJSONObject(i);
				cfg.vsid = one.optString("vsid");
				cfg.definition = one.optString("definition");
				cfg.lang = one.optString("lang");
				cfg.format = one.optString("format");
				cfg.videoCodec = one.optString("videoCodec");
				cfg.audioCodec = one.optString("audioCodec");
				cfg.externalLink = one.optString("externalLink");
				cfg.width = one.optInt("width");
				cfg.height = one.optInt("height");
				cfg.dataRate = one.optInt("dataRate");
				cfg.fps = one.optInt("fps");
				retfileInfo.streams[i] = cfg;
			}
		}
	}

	/**
	 * Defaults to local storage enabled and not in-app; like the other constructor it starts
	 * binding at once, so ready() is false until the connection arrives.
	 */
	public P2PSMgr(Context appCtx)
	{
		_appCtx = appCtx;
		_handler = new Handler();
		_enableLocalStorage = true;
		_inAppStorage = false;
		init();
	}

	public P2PSMgr(Context appCtx, boolean enableLocalStorage, boolean inAppStorage)
	{
		_appCtx = appCtx;
		_handler = new Handler();
		_enableLocalStorage = enableLocalStorage;
		_inAppStorage = inAppStorage;
		init();
	}

	/**
	 * Random UUID used only to match a createDownload request with the listeners stored for it.
	 */
	private static String createEventId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns early if a binder is already held; a retry after a disconnect reaches the bind
	 * because onServiceDisconnected has cleared _intf first.
	 */
	private void init() {
		if (_intf != null) {
			Log.e("P2PSService", "Service is already there");
			return;
		}

		Log.v("P2PSService", "Initializing P2PService for download");

		Intent svc = new Intent(_appCtx, P2PSService.class);
		// Starting the service as well as binding keeps it running under Android's started-service
		// rules even after this manager unbinds.
		_appCtx.startService(svc);

		_svcConn = new ServiceConnection() {
			// Runs on the main thread as Android delivers ServiceConnection callbacks; each setup
			// call below has its own try so one failing remote call does not skip the others.
			public void onServiceConnected(ComponentName className, IBinder service) {
				// This is called when the connection with the service has been
				// established, giving us the service object we can use to
				// interact with the service.  We are communicating with our
				// service through an IDL interface, so get a client-side
				// representation of that from the raw service object.
				try {
					_intf = IP2PSRemote.Stub.asInterface(service);
				} catch (Throwable e) {
					e.printStackTrace();
					Log.e("P2PSService", "Failed to bind to service interface, restart in 5s");

					// close unbinds the half-made connection before the delayed init binds again.
					close();
					_handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							init();
						}
					}, 5000);
					return;
				}
				try {
					_intf.enableLocalStorage(_enableLocalStorage, _inAppStorage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				try {
					_intf.setBackground(false);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				try {
					// The stub runs on a binder thread; it reposts to _handler and reads the
					// listener field only when the Runnable runs, so a listener set or cleared
					// later still applies to events already queued.
					_intf.setOnFileListChangedListener(new OnFileListChangedListener.Stub() {
						@Override
						public void onChanged(final String vsid) throws RemoteException {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									if (_onFileListChanged != null) {
										_onFileListChanged.onChanged(vsid);
									}
								}
							});
						}
					});
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				try {
					_intf.setOnFileDownloadProgressListener(new OnFileDownloadProgressListener.Stub() {
						@Override
						public void onProgress(final String vsid, final int percent) throws RemoteException {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									if (_onFileDownloadProgress != null) {
										_onFileDownloadProgress.onProgress(vsid, percent);
									}
								}
							});
						}
					});
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				try {
					_intf.setOnFileDownloadFinishedListener(new OnFileDownloadFinishedListener.Stub() {
						@Override
						public void onDownloadFinished(final String vsid) throws RemoteException {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									if (_onFileDownloadFinished != null) {
										_onFileDownloadFinished.onDownloadFinished(vsid);
									}
								}
							});
						}
					});
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				try {
					// Event pulling starts only after all three listeners are registered, so early
					// events have a receiver.
					_intf.startPullEvents();
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// Called directly, on this connection callback's thread, after setup finishes,
				// even if some setup calls threw.
				if (_onServiceReady != null) {
					_onServiceReady.onServiceReady();
				}
			}

			// Clears _intf before anything else so concurrent calls see the service as gone, fails
			// every pending create and read callback, then schedules init in 5 seconds.
			public void onServiceDisconnected(ComponentName className) {
				// This is called when the connection with the service has been
				// unexpectedly disconnected -- that is, its process crashed.
				_intf = null;
				try {
					_appCtx.unbindService(this);
				} catch(Exception e) {
					e.printStackTrace();
				}
				_svcConn = null;
				cancelAllCreateDownloadCallback();
				cancelAllReadFileCB();
				Log.e("P2PSService", "Service crash, restart in 5s");

				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						init();
					}
				}, 5000);
			}
		};
		try {
			Intent intentExpl = new Intent(_appCtx, P2PSService.class);
			// A false return is only logged; _svcConn stays set and no retry is scheduled on this
			// path.
			if (!_appCtx.bindService(intentExpl, _svcConn, Context.BIND_AUTO_CREATE)) {
				Log.e("P2PSService", "Bind to manager failed");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public boolean ready()
	{
		return _intf != null;
	}

	public void setOnServiceReadyListener(Interfaces.OnServiceReadyListener svcReady) {
		_onServiceReady = svcReady;
	}

	/**
	 * The list is cleared first; on a JSON error partway it keeps the entries added so far while
	 * the method returns false. The reply must look like an object holding a files array, each
	 * element parsed by fillFileInfo; a null or empty reply also gives false.
	 */
	public boolean getFiles(List<P2PSFileInfo> fileInfo) {
		fileInfo.clear();
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return false;
		}

		String strFiles;
		try {
			strFiles = intf.getFiles();
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
		if (strFiles == null || strFiles.equals("")) {
			return false;
		}

		try {
			JSONObject jobjFiles = new JSONObject(strFiles);
			JSONArray arr = jobjFiles.getJSONArray("files");
			for (int i = 0; i < arr.length(); ++i) {
				JSONObject jobj = arr.getJSONObject(i);
				P2PSFileInfo retfileInfo = new P2PSFileInfo();
				fillFileInfo(jobj, retfileInfo);
				fileInfo.add(retfileInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns null for every failure alike: no binder, remote error, empty reply or JSON that
	 * fillFileInfo rejects.
	 */
	public P2PSFileInfo getFileInfo(String vsid) {
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return null;
		}

		String strFile;
		try {
			strFile = intf.getFileInfo(vsid);
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
		if (strFile == null || strFile.equals("")) {
			return null;
		}

		try {
			JSONObject jobj = new JSONObject(strFile);
			P2PSFileInfo retfileInfo = new P2PSFileInfo();
			fillFileInfo(jobj, retfileInfo);
			return retfileInfo;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same parsing as the instance method, for code that holds a remote reference without a
	 * manager.
	 */
	public static P2PSFileInfo getFileInfo(IP2PSRemote remoteRef, String vsid) {
		if (remoteRef == null) {
			return null;
		}

		String strFile;
		try {
			strFile = remoteRef.getFileInfo(vsid);
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
		if (strFile == null || strFile.equals("")) {
			return null;
		}

		try {
			JSONObject jobj = new JSONObject(strFile);
			P2PSFileInfo retfileInfo = new P2PSFileInfo();
			fillFileInfo(jobj, retfileInfo);
			return retfileInfo;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The three listener setters only store the field; reposted event Runnables read it at run
	 * time, so a swap also affects events already queued.
	 */
	public void setOnFileListChangedListener(Interfaces.OnFileListChangedListener l) {
		_onFileListChanged = l;
	}

	public void setOnFileDownloadProgressListener(Interfaces.OnFileDownloadProgressListener l) {
		_onFileDownloadProgress = l;
	}

	public void setOnFileDownloadFinishedListener(Interfaces.OnFileDownloadFinishedListener l) {
		_onFileDownloadFinished = l;
	}

	/**
	 * False here means either the file is absent or the service could not be asked; callers cannot
	 * tell these apart.
	 */
	public boolean existsFile(String vsid) {
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return false;
		}
		try {
			return intf.existsFile(vsid);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean removeFileByID(String vsid) {
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return false;
		}
		try {
			return intf.removeFileByID(vsid);
			} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns false when not connected as well as on remote failure.
	 */
	public boolean cacheSpaceTooSmall() {
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return false;
		}
		try {
			return intf.cacheSpaceTooSmall();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Silently dropped when not connected, and not replayed on reconnect, unlike the storage
	 * flags.
	 */
	public void setMaxDownload(int md) {
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return;
		}
		try {
			intf.setMaxDownload(md);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public int getMaxDownloads() {
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return 0;
		}
		try {
			return intf.getMaxDownloads();
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Like setMaxDownload, ignored when not connected and not stored for a later connect.
	 */
	public void allowDownload(int downloadPolicy, boolean allowBackground) {
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return;
		}
		try {
			intf.allowDownload(downloadPolicy, allowBackground);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public int getAllowDownload() {
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return 0;
		}
		try {
			return intf.getAllowDownload();
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public boolean getAllowDownloadBackground() {
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return false;
		}
		try {
			return intf.getAllowDownloadBackground();
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean isCurrentAllowDownload()
	{
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return false;
		}
		try {
			return intf.isCurrentAllowDownload();
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes the entry under the lock and calls the listener outside it on the current thread, so
	 * only the first call per event id fires; later calls with that id find nothing and return.
	 */
	private void sendCreateDownloadCallback(String eventId, final String vsid, final boolean succeed) {
		if (eventId == null) {
			return;
		}
		final OnCreateDownload oncb;
		synchronized (this) {
			oncb = _downloadCallbacks.get(eventId);
			if (oncb == null) {
				return;
			}
			_downloadCallbacks.remove(eventId);
		}
		if (succeed) {
			if (oncb.onCreate != null) {
				oncb.onCreate.onCreated(vsid);
			}
		} else {
			if (oncb.onFailed != null) {
				oncb.onFailed.onFailed(vsid);
			}
		}
	}

	private void removeCreateDownloadCallback(String eventId) {
		if (eventId == null) {
			return;
		}
		synchronized (this) {
			_downloadCallbacks.remove(eventId);
		}
	}

	/**
	 * Swaps the map under the lock and then calls each onFailed outside it with an empty id, on
	 * the caller's thread, not through _handler; listeners with only onCreate get no notice.
	 */
	private void cancelAllCreateDownloadCallback() {
		Map<String, OnCreateDownload> todoCancelList = null;
		synchronized (this) {
			todoCancelList = _downloadCallbacks;
			_downloadCallbacks = new HashMap<String, OnCreateDownload>();
		}
		if (todoCancelList == null) {
			return;
		}
		for (OnCreateDownload oncb : todoCancelList.values()) {
			if (oncb.onFailed != null) {
				oncb.onFailed.onFailed("");
			}
		}
	}

	/**
	 * Each callback gets exactly one error call however many reads it had pending: a count of 3
	 * still yields one onData(true, false, null).
	 */
	private void cancelAllReadFileCB() {
		Map<Interfaces.OnHttpResponse, ReferenceCount> todoCancelList = null;
		synchronized (this) {
			todoCancelList = _readFileCB;
			_readFileCB = new HashMap<Interfaces.OnHttpResponse, ReferenceCount>();
		}
		if (todoCancelList == null) {
			return;
		}
		for (Interfaces.OnHttpResponse cb : todoCancelList.keySet()) {
			cb.onData(true, false, null);
		}
	}

	/**
	 * extra must be a JSON object string to survive: "{\"a\":1}" becomes an object holding a and a
	 * fresh event_id, while "abc" fails to parse and is replaced by an object holding only
	 * event_id, so the original text is dropped. An event_id already in extra is overwritten.
	 */
	public boolean createDownload(final String vsid, final String name, String extra, int policy, int priority,
				final Interfaces.OnFileDownloadCreatedListener onCreate, final Interfaces.OnFileDownloadFailedListener onFailed)
	{
		JSONObject par = null;
		if (extra != null && !extra.equals("")) {
			try {
				par = new JSONObject(extra);
			} catch (Exception e) {
				par = null;
			}
			if (par == null) {
				par = new JSONObject();
			}
			try {
				par.put("event_id", createEventId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			par = new JSONObject();
			try {
				par.put("event_id", createEventId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Falls back to "" only if put failed above.
		final String eventId = par.optString("event_id", "");
		String parExtra = par.toString();

		IP2PSRemote intf = _intf;
		// Without a binder onFailed still arrives, posted to _handler with an empty id, and
		// nothing is registered.
		if (intf == null) {
			Log.e("P2PSService", "Service is not init");
			if (onFailed != null) {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						onFailed.onFailed("");
					}
				});
			}
			return false;
		}

		try {
			// Listeners are stored before the remote call so a disconnect while it is in flight
			// can fail them; with both listeners null nothing is stored.
			if (onCreate != null || onFailed != null) {
				synchronized (this) {
					OnCreateDownload oncb = new OnCreateDownload();
					oncb.onCreate = onCreate;
					oncb.onFailed = onFailed;
					_downloadCallbacks.put(eventId, oncb);
				}
			}
			// The return value is the service's own answer; the outcome arrives later through one
			// of the two stubs on a binder thread.
			return intf.createDownload(vsid, name, parExtra, policy, priority, new OnFileDownloadCreatedListener.Stub() {
				@Override
				public void onCreated(final String vsid) throws RemoteException {
					Log.v("P2PSService", "Download was created: " + vsid);
					// Dropping the entry first stops a later cancel-all from also reporting this
					// finished request as failed.
					removeCreateDownloadCallback(eventId);
					if (onCreate == null) {
						return;
					}
					_handler.post(new Runnable() {
						@Override
						public void run() {
							onCreate.onCreated(vsid);
						}
					});
				}
			}, new OnFileDownloadFailedListener.Stub() {
				@Override
				public void onFailed(final String vsid) throws RemoteException {
					Log.e("P2PSService", "Download was failed: " + vsid);
					removeCreateDownloadCallback(eventId);
					if (onFailed == null) {
						return;
					}
					_handler.post(new Runnable() {
						@Override
						public void run() {
							onFailed.onFailed(vsid);
						}
					});
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();

			// The entry registered above is removed so onFailed is posted only once here.
			removeCreateDownloadCallback(eventId);

			Log.e("P2PSService", "Service exception: " + e.getMessage());
			if (onFailed != null) {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						onFailed.onFailed("");
					}
				});
			}
			return false;
		}
	}

	public boolean setDownloadType(String vsid, int priority, boolean asap) {
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return false;
		}
		try {
			return intf.setDownloadType(vsid, priority, asap);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Does nothing when the entry is gone, as after cancelAllReadFileCB has swapped in a new map;
	 * at count zero the entry is removed.
	 */
	private void _removeReadFileCB(Interfaces.OnHttpResponse cb) {
		synchronized(this) {
			ReferenceCount rcCount = _readFileCB.get(cb);
			if (rcCount == null) {
				return;
			}
			int newCount = rcCount.dec();
			if (newCount == 0) {
				_readFileCB.remove(cb);
			}
		}
	}

	/**
	 * cb must not be null: every path calls it. Without a binder the error reply is posted to
	 * _handler.
	 */
	public void readHttpRtmfpFile(final String vsid, final String filePath, final String queryString, final boolean callbackOnMainThread, final Interfaces.OnHttpResponse cb) {
		if (_intf == null) {
			_handler.post(new Runnable(){
				@Override
				public void run() {
					cb.onData(true, false, null);
				}
			});
			return;
		}

		// pending callbacks are counted so they can be failed if the service dies
		synchronized(this) {
			// A second read with the same cb raises the count to 2; the first reply drops it to 1,
			// the second removes the entry.
			ReferenceCount rcCount = _readFileCB.get(cb);
			if (rcCount != null) {
				rcCount.inc();
			}
			else {
				_readFileCB.put(cb, new ReferenceCount(1));
			}
		}

		try {
			_intf.readHttpRtmfpFile(vsid, filePath, queryString, new OnHttpResponse.Stub() {
				@Override
				public void onData(final boolean error, final boolean isRtmfp, final byte[] data) throws RemoteException {
					// With callbackOnMainThread false the reply and bookkeeping run directly on
					// the binder thread; otherwise both are reposted to _handler.
					if (!callbackOnMainThread) {
						_removeReadFileCB(cb);
						cb.onData(error, isRtmfp, data);
					} else {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								_removeReadFileCB(cb);
								cb.onData(error, isRtmfp, data);
							}
						});
					}
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();

			// The error reply is posted, and the count taken above is released in the same
			// Runnable.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					_removeReadFileCB(cb);
					cb.onData(true, false, null);
				}
			});
		}
	}

	/**
	 * Reverses the setup done in onServiceConnected: sets the background flag, clears the three
	 * remote listeners and stops event pulling before unbinding. No reconnect is scheduled here,
	 * and pending create-download listeners receive onFailed("") on this thread.
	 */
	public void close() {
		Log.v("P2PSService", "Closing P2PSMgr");
		IP2PSRemote intf = _intf;
		if (intf != null) {
			try {
				intf.setBackground(true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				_intf.setOnFileListChangedListener(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				_intf.setOnFileDownloadProgressListener(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				_intf.setOnFileDownloadFinishedListener(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				_intf.stopPullEvents();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		ServiceConnection svcConn = _svcConn;
		if (svcConn != null) {
			try {
				_appCtx.unbindService(svcConn);
			} catch(Exception e) {
				e.printStackTrace();
			}
			_svcConn = null;
		}
		_intf = null;
		cancelAllCreateDownloadCallback();
	}

	/**
	 * 0 stands for both not connected and remote failure.
	 */
	public int getProxyPort()
	{
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return 0;
		}
		try {
			return intf.getProxyPort();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * True means only that the call reached the service, not what the service now allows; use
	 * getAllowP2P to read the setting back.
	 */
	public boolean setAllowP2P(boolean allow) {
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return false;
		}
		try {
			intf.setAllowP2P(allow);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean getAllowP2P()
	{
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return false;
		}
		try {
			return intf.getAllowP2P();
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setAllowRtmfpGet(boolean allow)
	{
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return;
		}
		try {
			intf.setAllowRtmfpGet(allow);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * No binder gives a posted header callback with error code -1 and a status message; a
	 * RemoteException instead calls it at once on the caller's thread with the exception text. In
	 * both cases onResponseEnd is not called.
	 */
	public void readHttpRanges(String vsid, String url, Headers headers, final Range ranges[], final Interfaces.OnHttpProgressResponse cb)
	{
		IP2PSRemote intf = _intf;
		if (intf == null) {
			_handler.post(new Runnable(){
				@Override
				public void run() {
					cb.onResponseHeader(-1, null, -1, -1, "Service not ready");
				}
			});
			return;
		}

		try {
			// The stub forwards each call on a binder thread without reposting, and the booleans
			// cb returns go straight back to the service.
			intf.readHttpRanges(vsid, url, headers, ranges, new OnHttpProgressResponse.Stub() {
				@Override
				public boolean onResponseHeader(final int errCode, final Headers h, final long totalSize, final int modifyTime, final String statusMsg) throws RemoteException {
					return cb.onResponseHeader(errCode, h, totalSize, modifyTime, statusMsg);
				}

				@Override
				public boolean onProgress(final byte[] data, final int size) throws RemoteException {
					return cb.onProgress(data, size);
				}

				@Override
				public void onResponseEnd(final boolean interrupted) throws RemoteException {
					cb.onResponseEnd(interrupted);
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
			cb.onResponseHeader(-1, null, -1, -1, e.getMessage());
		}
	}

	/**
	 * Same flow as readHttpRanges, with a timeout passed through to the service unchanged.
	 */
	public void readRtmfpRanges(String vsid, String filePathes, Headers headers, final Range ranges[], int timeout,
								final Interfaces.OnHttpProgressResponse cb)
	{
		IP2PSRemote intf = _intf;
		if (intf == null) {
			_handler.post(new Runnable(){
				@Override
				public void run() {
					cb.onResponseHeader(-1, null, -1, -1, "Service not ready");
				}
			});
			return;
		}

		try {
			intf.readRtmfpRanges(vsid, filePathes, headers, ranges, timeout, new OnHttpProgressResponse.Stub() {
				@Override
				public boolean onResponseHeader(final int errCode, final Headers h, final long totalSize, final int modifyTime, final String statusMsg) throws RemoteException {
					return cb.onResponseHeader(errCode, h, totalSize, modifyTime, statusMsg);
				}

				@Override
				public boolean onProgress(final byte[] data, final int size) throws RemoteException {
					return cb.onProgress(data, size);
				}

				@Override
				public void onResponseEnd(final boolean interrupted) throws RemoteException {
					cb.onResponseEnd(interrupted);
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
			cb.onResponseHeader(-1, null, -1, -1, e.getMessage());
		}
	}

	/**
	 * Dropped when not connected and not kept for a later reconnect; setVMSReferer below behaves
	 * the same.
	 */
	public void setVMSCrossToken(String token)
	{
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return;
		}
		try {
			intf.setVMSCrossToken(token);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setVMSReferer(String referer)
	{
		IP2PSRemote intf = _intf;
		if (intf == null) {
			return;
		}
		try {
			intf.setVMSReferer(referer);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
