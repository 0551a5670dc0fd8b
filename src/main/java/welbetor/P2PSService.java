/*
 * Runs an Android bound service that owns one P2PSManager for its lifetime and at most one
 * P2PSClient playback session at a time, and exposes both to bound apps through the IP2PSRemote
 * stub returned from onBind. Settings such as cache roots, P2P permission and the download policy
 * are kept in the "P2PSService" SharedPreferences. They are fed to the manager at creation, and
 * again whenever connectivity, the background flag or the bind count changes. While polling is on,
 * manager events are drained on the main-thread Handler every 500 ms and forwarded to the remote
 * listeners, and media-player messages arrive through the same Handler. Nearly every method
 * synchronizes on the service instance, so binder calls, the connectivity receiver and Handler
 * messages take turns on one lock. Playback calls assume beginPlay has created a client, and they
 * return a fixed default value while there is none.
 */
package welbetor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import zensaren.FileTimeInfo;
import zensaren.P2PSClient;
import zensaren.P2PSManager;

import welbetor.aidl.OnBufferingUpdateListener;
import welbetor.aidl.OnFileDownloadCreatedListener;
import welbetor.aidl.OnFileDownloadFailedListener;
import welbetor.aidl.OnFileDownloadFinishedListener;
import welbetor.aidl.OnFileDownloadProgressListener;
import welbetor.aidl.OnFileListChangedListener;
import welbetor.aidl.OnHttpProgressResponse;
import welbetor.aidl.OnHttpResponse;
import welbetor.aidl.OnVideoSizeChangedListener;

public class P2PSService extends Service {
	
	/**
	 * Remembered so that a player created later by beginPlay gets the last surface given, even
	 * when setSurface came before playback started.
	 */
	private Surface _surface;
	/**
	 * Bind counter: raised in onBind and lowered in onUnbind. When it is zero and background
	 * downloads are disallowed, updateAllowDownload turns downloading off.
	 */
	private int		_appRefCount = 0;
	
	/**
	 * Current playback session, or null between sessions. It is created by beginPlay and closed by
	 * endPlay or onDestroy; the playback getters test it first and return a default value when it
	 * is null.
	 */
	private P2PSClient _client;
	/**
	 * Created only when beginPlay settles on "raw" mode. When it is non-null, usingRaw is true,
	 * and eof, time and buffer state are read from it instead of from the client.
	 */
	private P2PSMediaPlayer _player;
	/**
	 * Created in onCreate, so it is bound to the service's main looper. It runs event polling and
	 * player messages, and it also delivers createDownload failure callbacks.
	 */
	private Handler	_handler;
	protected OnVideoSizeChangedListener _onVideoSizeChanged;
	protected OnBufferingUpdateListener _onBufferUpdate;

	/**
	 * Opened in onCreate and closed and nulled in onDestroy; methods test it for null so that
	 * calls arriving after destruction do nothing or return a default.
	 */
	private P2PSManager _mgr;
	
	private OnFileListChangedListener _onFileListChangedListener;
	protected OnFileDownloadProgressListener _onFileDownloadProgressListener;
	/**
	 * Stored user preference, loaded from "allow_p2p" with a default of true. The value actually
	 * passed to the manager also requires a network that isExpensiveNetwork does not flag.
	 */
	private boolean _allowP2P = false;
	
	/**
	 * Starts as true, is changed by setBackground, and is forced back to true when the last app
	 * unbinds.
	 */
	private boolean _isBackground = true;
	/**
	 * Result of the last updateAllowDownload run, returned as is by isCurrentAllowDownload.
	 */
	private boolean _currentAllowDownload = false;
	/**
	 * Keeps _startPullEvents from starting a second polling chain; clearing it makes _pullEvents
	 * stop rescheduling itself.
	 */
	private boolean _eventPullerStarted = false;
	
	/**
	 * Remote callbacks for one pending createDownload call, kept until the manager reports a
	 * created or failed event with the matching event id.
	 */
	static class DownloadItem {
		OnFileDownloadCreatedListener onCreate;
		OnFileDownloadFailedListener onFailed;
	};
	
	/**
	 * Keyed by the cacheKey's "event_id". Entries are added in createDownload, removed when their
	 * first matching event arrives, and all cleared on each unbind.
	 */
	Map<String, DownloadItem> _downloadCallbacks = new HashMap<String, DownloadItem>();
	protected OnFileDownloadFinishedListener _onDownloadFinished;
	
	static final String TAG = "P2PSService";
	/**
	 * What value of the polling message sent to _handler, told apart from the P2PSMediaPlayer
	 * codes in handleMessage.
	 */
	protected static final int MSG_PULL_EVENT = 0;
	
	/**
	 * Counts any active network other than Ethernet or Wi-Fi as expensive, for example mobile
	 * data. With no active network, or if the query throws, it answers false, so having no
	 * connection never counts as expensive.
	 */
	private boolean isExpensiveNetwork() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
		    NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		    if (netInfo == null)
		    	return false;
		    int netType = netInfo.getType();
		    if (netType == ConnectivityManager.TYPE_ETHERNET 
		    	|| netType == ConnectivityManager.TYPE_WIFI) {
		        return false;
		    }
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
		// Reached only when an active network of another type exists.
		return true;
	}

	private BroadcastReceiver _networkChangedReceiver;
	
	/**
	 * Builds the Handler and the connectivity receiver, opens the manager from a JSON config made
	 * from stored preferences, then creates the AIDL stub. updateAllowDownload runs last so the
	 * stored policy reaches the manager that now exists.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// One handler serves both the 500 ms event polling and the messages posted by
		// P2PSMediaPlayer.
		_handler = new Handler () {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_PULL_EVENT) {
					_pullEvents();
				} else if (msg.what == P2PSMediaPlayer.MSG_VIDEO_SIZE) {
					_handleVideoSize();
				} else if (msg.what == P2PSMediaPlayer.MSG_BUFFER_UPDATE) {
					_handleBufferUpdate(msg.arg1);
				} else if (msg.what == P2PSMediaPlayer.MSG_BUFFERR_FINISH) {
					// Reports the end of buffering as a full 100 percent update.
					_handleBufferUpdate(100);
				}
			}
		};
		
		// onReceive runs on the main thread while binder threads may be changing _mgr and the
		// flags, hence the service lock. Each connectivity change re-evaluates the download policy
		// and P2P permission, so moving from Wi-Fi to mobile data turns off P2P and any Wi-Fi-only
		// downloads.
		_networkChangedReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					synchronized(P2PSService.this) {
						P2PSService.this.updateAllowDownload();
						// The download policy is still cached even when the manager is gone; only
						// the P2P push is skipped.
						if (_mgr == null)
							return;
						_mgr.setAllowP2P(_allowP2P && !isExpensiveNetwork());
					}
				}
			}
			
		};
		
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered for the service's lifetime and unregistered in onDestroy.
		registerReceiver(_networkChangedReceiver, intentFilter);
		
		SharedPreferences prefSettings = this.getSharedPreferences("P2PSService", MODE_PRIVATE);
		// Roots saved earlier by saveCacheRoot, so cache locations added in a previous run are
		// given to the manager at startup.
		Set<String> roots = prefSettings.getStringSet("cache_root", null);
		this._allowP2P = prefSettings.getBoolean("allow_p2p", true);
		Log.v(TAG, "Service creating");
		_mgr = new P2PSManager();
		
		JSONObject factory = new JSONObject();
		
		// Joins the stored roots with "|", for example {"/a", "/b"} becomes "/a|/b". An empty or
		// missing set leaves out the key entirely.
		if (roots != null && roots.size() != 0) {
			String vroot = null;
			for (String root : roots) {
				if (vroot == null)
					vroot = root;
				else
					vroot += "|" + root;
			}
			try {
				factory.put("cache_root", vroot);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Each key sits in its own try block so a JSONException on one does not drop the rest; the
		// defaults are 256 and 32 when no preference is stored.
		try {
			factory.put("max_p2p_pull_requests", prefSettings.getInt("max_p2p_pull_requests", 256));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			factory.put("max_p2p_files", prefSettings.getInt("max_p2p_files", 32));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			// Same rule as the receiver and setAllowP2P: P2P starts on only when the user allows
			// it and the current network is not expensive.
			factory.put("allow_p2p", this._allowP2P && !isExpensiveNetwork());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Asks the manager to run its proxy; the port it picks is read later through getProxyPort.
		JSONObject proxyCfg = new JSONObject();
		
		try {
			proxyCfg.put("enable", true);
			factory.put("proxy", proxyCfg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The manager receives a single JSON string, for example
		// {"max_p2p_pull_requests":256,"max_p2p_files":32,"allow_p2p":true,"proxy":{"enable":true}}
		// when no cache roots are stored.
		_mgr.open(factory.toString());
		
		// Remote calls can arrive on binder threads. Most methods forward to the service's own
		// synchronized methods, while the listener setters and the few manager passthroughs below
		// lock the service inline.
		_intfPlay = new IP2PSRemote.Stub() {

			@Override
			public boolean beginPlay(String mode) throws RemoteException {
				return P2PSService.this.beginPlay(mode);
			}

			@Override
			public boolean addFile(String url, String streamer, String opts, int start, int duration, int insertPos,
					int type) throws RemoteException {
				return P2PSService.this.addFile(url, streamer, opts, start, duration, insertPos, type);
			}

			@Override
			public boolean stopped() throws RemoteException {
				return P2PSService.this.stopped();
			}

			@Override
			public String getStatus() throws RemoteException {
				return P2PSService.this.getStatus();
			}

			@Override
			public boolean seek(int seekValue) throws RemoteException {
				return P2PSService.this.seek(seekValue);
			}
			
			@Override
			public boolean seekToKeyFrame(int seekValue) throws RemoteException {
				return P2PSService.this.seekToKeyFrame(seekValue);
			}
			
			@Override
			public boolean seekByTimeCode(double timecode,
					boolean hugeDistance, boolean forward, boolean keyFrame)
					throws RemoteException {
				return P2PSService.this.seekByTimeCode(timecode, hugeDistance, forward, keyFrame);
			}
			
			@Override
			public FileTimeInfo getFileTimeInfo(int index)
					throws RemoteException {
				return P2PSService.this.getFileTimeInfo(index);
			}

			@Override
			public boolean isLive() throws RemoteException {
				return P2PSService.this.isLive();
			}

			@Override
			public void pause() throws RemoteException {
				P2PSService.this.pause();
			}
			
			@Override
			public void play() throws RemoteException {
				P2PSService.this.play();
			}

			@Override
			public int duration() throws RemoteException {
				return P2PSService.this.duration();
			}

			@Override
			public boolean ready() throws RemoteException {
				return P2PSService.this.ready();
			}

			@Override
			public boolean error() throws RemoteException {
				return P2PSService.this.error();
			}

			@Override
			public int port() throws RemoteException {
				return P2PSService.this.port();
			}

			@Override
			public boolean noSignal() throws RemoteException {
				return P2PSService.this.noSignal();
			}

			@Override
			public double getOutSidePlayerTimeCode(int index) throws RemoteException {
				return P2PSService.this.getOutSidePlayerTimeCode(index);
			}

			@Override
			public int getOutSidePlayerStreamTime(int index) throws RemoteException {
				return P2PSService.this.getOutSidePlayerStreamTime(index);
			}

			@Override
			public int inTimeShiftMode() throws RemoteException {
				return P2PSService.this.inTimeShiftMode();
			}

			@Override
			public boolean removeFile(int index) throws RemoteException {
				return P2PSService.this.removeFile(index);
			}

			@Override
			public void clear() throws RemoteException {
				P2PSService.this.clear();
			}

			@Override
			public int fileCount() throws RemoteException {
				return P2PSService.this.fileCount();
			}

			@Override
			public boolean fileReady(int index) throws RemoteException {
				return P2PSService.this.fileReady(index);
			}

			@Override
			public void endPlay() throws RemoteException {
				P2PSService.this.endPlay();
			}

			@Override
			public boolean bufferring() throws RemoteException {
				return P2PSService.this.bufferring();
			}

			@Override
			public boolean usingRaw() throws RemoteException {
				return P2PSService.this.usingRaw();
			}

			@Override
			public void setSurface(Surface surface) throws RemoteException {
				P2PSService.this.setSurface(surface);
			}

			@Override
			public boolean isEof() throws RemoteException {
				return P2PSService.this.isEof();
			}

			@Override
			public int getRawTime() throws RemoteException {
				return P2PSService.this.getRawTime();
			}

			@Override
			public boolean rawBufferring() throws RemoteException {
				return P2PSService.this.rawBufferring();
			}

			@Override
			public long getRawBufferLength() throws RemoteException {
				return P2PSService.this.getRawBufferLength();
			}

			@Override
			public String getSupportedVideoCodecList() throws RemoteException {
				return P2PSService.this.getSupportedVideoCodecList();
			}

			@Override
			public void setMaxDownload(int count) throws RemoteException {
				P2PSService.this.setMaxDownload(count);
			}
			
			@Override
			public boolean setDownloadType(String id, int type,
					boolean isBackground) throws RemoteException {
				return P2PSService.this.setDownloadType(id, type, isBackground);
			}

			@Override
			public void setAllowP2P(boolean allowP2P) throws RemoteException {
				P2PSService.this.setAllowP2P(allowP2P);
			}

			@Override
			public boolean getAllowP2P() throws RemoteException {
				return P2PSService.this.getAllowP2P();
			}
			
			@Override
			public void setAllowRtmfpGet(boolean allowRtmfpGet)
					throws RemoteException {
				P2PSService.this.setAllowRtmfpGet(allowRtmfpGet);
			}

			@Override
			public boolean removeFileByID(String id) throws RemoteException {
				return P2PSService.this.removeFileByID(id);
			}

			@Override
			public boolean removeCacheRoot(String cache_root,
					boolean needCallback) throws RemoteException {
				return P2PSService.this.removeCacheRoot(cache_root, needCallback);
			}

			@Override
			public int getMaxDownloads() throws RemoteException {
				return P2PSService.this.getMaxDownloads();
			}

			@Override
			public String getFiles() throws RemoteException {
				return P2PSService.this.getFiles();
			}

			@Override
			public String getFileInfo(String id) throws RemoteException {
				return P2PSService.this.getFileInfo(id);
			}

			@Override
			public String getCacheRoots() throws RemoteException {
				return P2PSService.this.getCacheRoots();
			}

			@Override
			public boolean existsFile(String id) throws RemoteException {
				return P2PSService.this.existsFile(id);
			}

			@Override
			public boolean createDownload(String url, String params,
					String cacheKey, int priority, int downloadType,
					OnFileDownloadCreatedListener onCreated,
					OnFileDownloadFailedListener onFailed)
					throws RemoteException {
				return P2PSService.this.createDownload(url, params, cacheKey, priority, downloadType, onCreated, onFailed);
			}

			@Override
			public boolean cacheSpaceTooSmall() throws RemoteException {
				return P2PSService.this.cacheSpaceTooSmall();
			}

			@Override
			public void allowDownload(int mode, boolean background)
					throws RemoteException {
				P2PSService.this.allowDownload(mode, background);
			}

			@Override
			public boolean addCacheRoot(String cache_root,
					boolean enableSizeCallback) throws RemoteException {
				return P2PSService.this.addCacheRoot(cache_root, enableSizeCallback);
			}

			@Override
			public boolean enableLocalStorage(boolean enable, boolean appCacheOnly) throws RemoteException {
				return P2PSService.this.enableLocalStorage(enable, appCacheOnly);
			}

			@Override
			public int getAllowDownload() throws RemoteException {
				return P2PSService.this.getAllowDownload();
			}

			@Override
			public boolean getAllowDownloadBackground() throws RemoteException {
				return P2PSService.this.getAllowDownloadBackground();
			}

			@Override
			public void setBackground(boolean background) throws RemoteException {
				P2PSService.this.setBackground(background);
			}

			// A single listener of each kind is held; a new one replaces the previous, and all are
			// dropped in onUnbind.
			@Override
			public void setOnVideoSizeChangedListener(
					OnVideoSizeChangedListener l) throws RemoteException {
				synchronized(P2PSService.this) {
					_onVideoSizeChanged = l;
				}
			}
			
			@Override
			public void setOnFileListChangedListener(
					OnFileListChangedListener l) throws RemoteException {
				synchronized(P2PSService.this) {
					_onFileListChangedListener = l;
				}
			}

			@Override
			public void setOnFileDownloadProgressListener(
					OnFileDownloadProgressListener l) throws RemoteException {
				synchronized(P2PSService.this) {
					_onFileDownloadProgressListener = l;
				}
			}
			
			// Lets a bound app switch event polling on or off explicitly, in addition to the
			// automatic start in onBind and stop when the last app unbinds.
			@Override
			public void startPullEvents() throws RemoteException {
				synchronized(P2PSService.this) {
					_startPullEvents();
				}
			}
			
			@Override
			public void stopPullEvents() throws RemoteException {
				synchronized(P2PSService.this) {
					_stopPullEvents();
				}
			}

			@Override
			public void setOnBufferingUpdateListener(
					OnBufferingUpdateListener l) throws RemoteException {
				synchronized(P2PSService.this) {
					_onBufferUpdate = l;
				}
			}

			@Override
			public void setOnFileDownloadFinishedListener(
					OnFileDownloadFinishedListener l) throws RemoteException {
				_onDownloadFinished = l;
			}

			@Override
			public String getCurrentPlayVsid() throws RemoteException {
				synchronized(P2PSService.this) {
					if (_client == null)
						return null;
					return _client.getCurrentPlayVsid();
				}
			}

			// Returns the cached result of the last updateAllowDownload without recomputing it.
			@Override
			public boolean isCurrentAllowDownload() throws RemoteException {
				return _currentAllowDownload;
			}

			// Wraps the remote callback in a local Interfaces.OnHttpResponse so the manager can
			// report back. A dead remote callback only causes a logged RemoteException.
			@Override
			public void readHttpRtmfpFile(String url, String method,
					String requestHeaders, final OnHttpResponse callback)
					throws RemoteException {
				synchronized (P2PSService.this) {
					if (_mgr != null) {
						_mgr.readHttpRtmfpFile(url, method,
								requestHeaders, new Interfaces.OnHttpResponse() {

							@Override
							public void onData(boolean error, boolean rangeRequestSupported, byte[] data) {
								try {
									callback.onData(error, rangeRequestSupported, data);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
							
						});
						// Returning here skips the immediate error callback below.
						return;
					}
				}
				// Without a manager the caller gets one error reply with null data; the reply is
				// made outside the lock so the remote call does not hold it.
				callback.onData(true, false, null);
			}

			@Override
			public void readHttpRanges(String url, String method,
					Headers requestHeaders, Range[] ranges,
					OnHttpProgressResponse callback) throws RemoteException {
				P2PSService.this.readHttpRanges(url, method, requestHeaders, ranges, callback);
			}

			@Override
			public void readRtmfpRanges(String url, String method,
					Headers requestHeaders, Range[] ranges, int requestTimeout,
					OnHttpProgressResponse callback) throws RemoteException {
				P2PSService.this.readRtmfpRanges(url, method, requestHeaders, ranges, requestTimeout, callback);
			}

			// A value of 0 means the service has no manager.
			@Override
			public int getProxyPort() throws RemoteException {
				synchronized (P2PSService.this) {
					if (_mgr == null)
						return 0;
					return _mgr.getProxyPort();
				}
			}

			@Override
			public void setVMSCrossToken(String crossToken) throws RemoteException {
				synchronized (P2PSService.this) {
					if (_mgr == null)
						return;
					_mgr.setVMSCrossDomainToken(crossToken);
				}
			}

			@Override
			public void setVMSReferer(String referer) throws RemoteException {
				synchronized (P2PSService.this) {
					if (_mgr == null)
						return;
					_mgr.setVMSReferer(referer);
				}
			}
		};
		
		// Applies the stored policy once the manager exists; no app is bound yet, so with
		// background downloads disallowed this first result is false.
		updateAllowDownload();

		Log.v(TAG, "Service creation is done");
	}
	
	/**
	 * Same adapter as readHttpRanges, with a request timeout added. A RemoteException from the
	 * remote side makes onResponseHeader and onProgress return false to the manager instead of
	 * throwing; onResponseEnd only logs it.
	 */
	private void readRtmfpRanges(String url, String method,
			Headers requestHeaders, Range[] ranges, int requestTimeout,
			final OnHttpProgressResponse callback) throws RemoteException {
		synchronized (this) {
			if (_mgr != null) {
				_mgr.readRtmfpRanges(url, method,
						requestHeaders, ranges, requestTimeout, new Interfaces.OnHttpProgressResponse() {

							@Override
							public boolean onResponseHeader(int statusCode,
									Headers respHeaders,
									long totalLen, int rangeCount,
									String statusMsg) {
								try {
									return callback.onResponseHeader(statusCode, respHeaders, totalLen, rangeCount, statusMsg);
								} catch (RemoteException e) {
									return false;
								}
							}

							@Override
							public boolean onProgress(byte[] data,
									int writeCount) {
								try {
									return callback.onProgress(data, writeCount);
								} catch (RemoteException e) {
									return false;
								}
							}

							@Override
							public void onResponseEnd(boolean success) {
								try {
									callback.onResponseEnd(success);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
					
				});
				return;
			}
		}
		// Without a manager the caller receives a single header callback with status -1 and
		// "Service closed", and no progress or end callback follows.
		callback.onResponseHeader(-1, null, -1, -1, "Service closed");
	}
	
	/**
	 * Forwards a ranged HTTP read to the manager, converting each remote OnHttpProgressResponse
	 * call into the local interface's return values.
	 */
	private void readHttpRanges(String url, String method,
			Headers requestHeaders, Range[] ranges,
			final OnHttpProgressResponse callback) throws RemoteException {
		synchronized (this) {
			if (_mgr != null) {
				_mgr.readHttpRanges(url, method,
						requestHeaders, ranges, new Interfaces.OnHttpProgressResponse() {

							@Override
							public boolean onResponseHeader(int statusCode,
									Headers respHeaders,
									long totalLen, int rangeCount,
									String statusMsg) {
								try {
									return callback.onResponseHeader(statusCode, respHeaders, totalLen, rangeCount, statusMsg);
								} catch (RemoteException e) {
									return false;
								}
							}

							@Override
							public boolean onProgress(byte[] data,
									int writeCount) {
								try {
									return callback.onProgress(data, writeCount);
								} catch (RemoteException e) {
									return false;
								}
							}

							@Override
							public void onResponseEnd(boolean success) {
								try {
									callback.onResponseEnd(success);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
					
				});
				return;
			}
		}
		// Same closed-service reply as readRtmfpRanges, sent outside the lock.
		callback.onResponseHeader(-1, null, -1, -1, "Service closed");
	}

	private void setAllowRtmfpGet(boolean allowRtmfpGet) {
		synchronized(this) {
			if (_mgr == null)
				return;
			_mgr.setAllowRtmfpGet(allowRtmfpGet);
		}
	}

	/**
	 * After a successful client seek, the raw player is started again; a failed seek leaves the
	 * player untouched and returns false.
	 */
	private boolean seekToKeyFrame(int seekValue) {
		synchronized(this) {
			if (_client == null)
				return false;
			if (_client.seekToKeyFrame(seekValue)) {
				if (_player != null)
					_player.start();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same pattern as seekToKeyFrame, but the position is given as a time code along with
	 * direction and distance hints.
	 */
	private boolean seekByTimeCode(double timecode, boolean hugeDistance,
			boolean forward, boolean keyFrame) {
		synchronized(this) {
			if (_client == null)
				return false;
			if (_client.seekByTimeCode(timecode, hugeDistance, forward, keyFrame)) {
				if (_player != null)
					_player.start();
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills a fresh FileTimeInfo through the client; returns null when there is no session or the
	 * client reports failure.
	 */
	private FileTimeInfo getFileTimeInfo(int index) {
		synchronized(this) {
			if (_client == null)
				return null;
			FileTimeInfo fti = new FileTimeInfo();
			if (!_client.getFileTimeInfo(index, fti))
				return null;
			
			return fti;
		}
	}

	/**
	 * The background flag is an input to the download policy, so the policy is recomputed at once.
	 */
	protected void setBackground(boolean background) {
		synchronized(this) {
			_isBackground = background;
			this.updateAllowDownload();
		}
	}
	
	/**
	 * Defaults to true, so background downloading is allowed until saveAllowDownload stores
	 * otherwise.
	 */
	protected boolean getAllowDownloadBackground() {
		synchronized (this) {
			SharedPreferences settings = this.getSharedPreferences("P2PSService", MODE_PRIVATE);
			return settings.getBoolean("allow_download_background", true);
		}
	}

	protected int getAllowDownload() {
		synchronized (this) {
			SharedPreferences settings = this.getSharedPreferences("P2PSService", MODE_PRIVATE);
			// Defaults to ALLOW_DOWNLOAD_ALL when no mode has been saved.
			return settings.getInt("allow_download", P2PSMgr.ALLOW_DOWNLOAD_ALL);
		}
	}
	
	/**
	 * commit writes synchronously, so the updateAllowDownload that allowDownload calls next reads
	 * the new values.
	 */
	protected void saveAllowDownload(int mode, boolean background) {
		synchronized (this) {
			SharedPreferences settings = this.getSharedPreferences("P2PSService", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putInt("allow_download", mode);
			editor.putBoolean("allow_download_background", background);
			editor.commit();
		}
	}
	
	/**
	 * Three rules can each forbid downloading: the mode is DENY; background downloads are
	 * disallowed while no app is bound or the app is in the background; the mode is WIFI on an
	 * expensive network. Example: mode WIFI on mobile data gives false; mode ALL with background
	 * disallowed and one app bound in the foreground gives true.
	 */
	protected void updateAllowDownload() {
		synchronized (this) {
			int allowDownload = getAllowDownload();
			boolean allowBackground = getAllowDownloadBackground();
			
			boolean allow = allowDownload != P2PSMgr.ALLOW_DOWNLOAD_DENY;
			
			if (!allowBackground && (this._appRefCount == 0 || this._isBackground)) {
				allow = false;
			}
			
			if (allowDownload == P2PSMgr.ALLOW_DOWNLOAD_WIFI && this.isExpensiveNetwork()) {
				allow = false;
			}
			
			// Cached even without a manager, so isCurrentAllowDownload still reflects the policy.
			_currentAllowDownload = allow;
			
			if (_mgr != null)
				_mgr.allowDownload(allow);
		}
	}
	
	/**
	 * Builds "<external storage>/<package name>/download" only while external storage is mounted;
	 * otherwise, or if anything throws, it returns null.
	 */
	private String getInnerCachePath() {

		try {
		if (android.os.Environment.getExternalStorageState()
				        .equals(android.os.Environment.MEDIA_MOUNTED)) {
			return  android.os.Environment.getExternalStorageDirectory().toString() + "/" + getAppName() 
				        + "/download";
		}
		}
		catch (Throwable tex) {
			tex.printStackTrace();
			return null;
		}
		
		return null;
	}

	/**
	 * Private location inside the app's data directory, used when enableLocalStorage is limited to
	 * app cache.
	 */
	private String getAppCachePath() {
		return getApplicationInfo().dataDir + "/p2psdownload";
	}
	
	/**
	 * Reads at most the first 64 KiB of the file and decodes it as UTF-8. An empty file, or an
	 * IOException while reading, gives "", and longer content is cut at the buffer size.
	 */
	private static String readFileAsString(String filePath) {
	    String text = ""; 
	    File fl = new File(filePath); 
	    FileInputStream fin = null; 
	    try { 
	        fin = new FileInputStream(fl); 
	        byte[] buffer = new byte[64 * 1024];
	        int count = 0;
	        int n;
	        // Stops when the buffer is full or when read returns -1 or 0.
	        while (count < buffer.length && (n = fin.read(buffer, count, buffer.length - count)) > 0)
	        	count += n;
	        if (count <= 0)
	        	return "";
	        text = new String(buffer, 0, count, "UTF-8");
	    } 
	    catch (IOException e) { 
	    	return text;
	    }
	    finally { 
	    	try {
		        if (fin != null) { 
		            fin.close(); 
		        }
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    } 
	    return text; 
	} 
	
	/**
	 * Parses /proc/mounts, one mount per line with space-separated fields, and keeps lines whose
	 * third field is "vfat". For example "dev /mnt/sd vfat rw 0 0" yields "/mnt/sd/<package
	 * name>/download". It returns null, not an empty list, when nothing matches or on any error.
	 */
	private List<String> getExtCachePath() {
		try {
		String content = readFileAsString("/proc/mounts");
		if (content == null || content.equals(""))
			return null;
		
		String[] lines = content.split("\\n");
		if (lines == null || lines.length == 0)
			return null;
		
		List<String> items = null;
		
		for (int i = 0; i < lines.length; ++i) {
			if (lines[i] == null)
				continue;
			
			String line = lines[i].trim();
			if (line.equals(""))
				continue;
			
			String[] props = line.split(" ");
			// Field 1 is the mount point and field 2 the filesystem type; lines with fewer than
			// three fields are skipped.
			if (props != null && props.length >= 3 && props[2].equals("vfat")) {
				if (items == null)
					items = new LinkedList<String>();
				items.add(props[1] + "/" + getAppName() + "/" + "download");
			}
		}
		
		return items;
		}
		catch (Throwable tex) {
			tex.printStackTrace();
			return null;
		}
	}
	
	private String getAppName() {
		return getApplication().getPackageName();
	}

	/**
	 * Adds or removes cache roots in the manager: first each vfat path, unless appCacheOnly is
	 * set, then either the app data path or the external storage path. Each accepted change is
	 * persisted through saveCacheRoot. Returns true if any root changed, and false without a
	 * manager. Directories are created even when disabling.
	 */
	protected boolean enableLocalStorage(boolean enable, boolean appCacheOnly) {
		synchronized (this) {
			if (_mgr == null) {
				return false;
			}
			
			List<String> ext_paths = null;
			if (!appCacheOnly) {
				ext_paths = getExtCachePath();
			}
			
			boolean anyRootChanged = false;
			
			if (ext_paths != null) {
				for (int i = 0; i < ext_paths.size(); ++i) {
					String userCachePath = ext_paths.get(i);
					Log.v(TAG, "Using SD card root: " + userCachePath);
					
					try {
					File userCacheDir = new File(userCachePath);
					// The result of mkdirs is not checked; the isDirectory test below decides
					// whether the path is used.
					if (!userCacheDir.exists()) {
						userCacheDir.mkdirs();
						userCacheDir = new File(userCachePath);
					}
					
					if (!userCacheDir.isDirectory())
						continue;
					
					if (enable) {
						// Adding turns on the size callback, while removing passes false for the
						// callback flag.
						if (_mgr.addCacheRoot(userCachePath, true)) {
							saveCacheRoot(userCachePath, true);
							anyRootChanged = true;
						}
					} else {
						if (_mgr.removeCacheRoot(userCachePath, false)) {
							saveCacheRoot(userCachePath, false);
							anyRootChanged = true;
						}
					}
					} catch (Throwable tex) {
						tex.printStackTrace();
					}
				}
				
			}
			
			String userCachePath = null;
			// appCacheOnly uses the private data directory; otherwise the primary external storage
			// path is used, which may be null when storage is not mounted.
			if (appCacheOnly) {
				userCachePath = getAppCachePath();
			} else {
				userCachePath = getInnerCachePath();
			}
			
			if (userCachePath != null) {
				Log.v(TAG, "Using user cache root: " + userCachePath);
				
				try {
				File userCacheDir = new File(userCachePath);
				if (!userCacheDir.exists()) {
					userCacheDir.mkdirs();
					userCacheDir = new File(userCachePath);
				}
				
				if (userCacheDir.isDirectory()) {
					if (enable) {
						if (_mgr.addCacheRoot(userCachePath, true)) {
							saveCacheRoot(userCachePath, true);
							anyRootChanged = true;
						}
					} else {
						if (_mgr.removeCacheRoot(userCachePath, false)) {
							saveCacheRoot(userCachePath, false);
							anyRootChanged = true;
						}
					}
				}
				}
				catch (Throwable tex) {
					tex.printStackTrace();
				}
			}
			
			return anyRootChanged;
		}
	}

	/**
	 * Adds or removes one path in the persisted "cache_root" set. It takes no lock itself; every
	 * caller in this class already holds the service lock. Adding an existing path or removing an
	 * absent one still rewrites the same set.
	 */
	@SuppressWarnings("deprecation")
	private void saveCacheRoot(String path, boolean add) {

		SharedPreferences settings = this.getSharedPreferences("P2PSService", MODE_PRIVATE);
		Set<String> roots = settings.getStringSet("cache_root", null);
		// the set returned by SharedPreferences must not be modified in place
		if (roots == null) {
			roots = new TreeSet<String>();
		} else {
			roots = new TreeSet<String>(roots);
		}
		
		if (add)
			roots.add(path);
		else
			roots.remove(path);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putStringSet("cache_root", roots);
		editor.commit();
	}

	/**
	 * Saves the new mode first so that updateAllowDownload computes the policy from it.
	 */
	protected void allowDownload(int mode, boolean background) {
		synchronized (this) {
			this.saveAllowDownload(mode, background);
			this.updateAllowDownload();
		}
	}

	/**
	 * Asks the manager to start a download. On failure, onFailed("") is posted to the handler, so
	 * it runs after this method has returned false. On success, the callbacks are registered only
	 * if cacheKey is JSON with a non-empty "event_id"; otherwise onCreated is not called by this
	 * class.
	 */
	protected boolean createDownload(String url, String headers, final String cacheKey,
			int priority, int max_connection, OnFileDownloadCreatedListener onCreated,
			final OnFileDownloadFailedListener onFailed) {
		synchronized (this) {
			if (_mgr == null) {
				if (onFailed != null) {
					_handler.post(new Runnable() {

						@Override
						public void run() {
							try {
								onFailed.onFailed("");
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						
					});
				}
				
				return false;
			}
			
			if (!_mgr.createDownload(url, headers, cacheKey, priority, max_connection)) {
				if (onFailed != null) {
					_handler.post(new Runnable() {
						
						@Override
						public void run() {
							try {
								onFailed.onFailed("");
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						
					});
				}
				
				return false;
			}
			
			if (cacheKey != null && !cacheKey.equals("")) {
				try {
					// For example, {"event_id":"e1"} registers the callbacks under "e1". If
					// cacheKey is not JSON or has no event_id, getString throws, the error is
					// logged, no registration happens, and the method still returns true.
					JSONObject p = new JSONObject(cacheKey);
					String eventKey = p.getString("event_id");
					if (eventKey != null && !eventKey.equals("")) {
						DownloadItem item = new DownloadItem();
						item.onCreate = onCreated;
						item.onFailed = onFailed;
						_downloadCallbacks.put(eventKey, item);
					}
					
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	protected String getFileInfo(String id) {
		synchronized (this) {
			if (_mgr == null)
				return null;
			return _mgr.getFileInfo(id);
		}
	}

	protected int getMaxDownloads() {
		synchronized (this) {
			if (_mgr == null)
				return 0;
			return _mgr.getMaxDownloads();
		}
	}

	protected boolean setDownloadType(String id, int type, boolean isBackground) {
		synchronized (this) {
			if (_mgr == null)
				return false;
			// The fourth argument is always passed as an empty string.
			return _mgr.setDownloadType(id, type, isBackground, "");
		}
	}

	protected void setMaxDownload(int count) {
		synchronized (this) {
			if (_mgr == null)
				return;
			_mgr.setMaxDownload(count);
		}
	}

	protected String getSupportedVideoCodecList() {
		try {
			// Any Exception or Error from the codec query becomes an empty list string.
			return P2PSMediaPlayer.getSupportedVideoCodecList(true);
		} catch (Exception | Error e) {
			return "";
		}
	}

	/**
	 * Needs both a session and a raw player, and returns 0 otherwise.
	 */
	protected long getRawBufferLength() {
		synchronized (this) {
			if (_client == null)
				return 0;
			if (_player == null)
				return 0;
			return _player.getBufferLength();
		}
	}

	protected boolean rawBufferring() {
		synchronized (this) {
			if (_client == null)
				return false;
			if (_player == null)
				return false;
			return _player.bufferring();
		}
	}

	/**
	 * Divides the player time by 1000 with integer division, so 12345 becomes 12. Returns -1 when
	 * there is no session or no raw player.
	 */
	protected int getRawTime() {
		synchronized (this) {
			if (_client == null)
				return -1;
			if (_player != null)
				return (int) (_player.getTime() / 1000);
			return -1;
		}
	}

	/**
	 * With no session it reports end of stream. In raw mode the player decides; otherwise the
	 * client's stopped state is used.
	 */
	protected boolean isEof() {
		synchronized (this) {
			if (_client == null)
				return true;
			if (_player != null) {
				return _player.eof();
			}
			return _client.stopped();
		}
	}

	/**
	 * Stored even without a player, so that the next raw beginPlay passes it on.
	 */
	protected void setSurface(Surface surface) {
		synchronized (this) {
			_surface = surface;
			if (_player != null)
				_player.setSurface(_surface);
		}
	}

	protected boolean usingRaw() {
		synchronized (this) {
			return _player != null;
		}
	}

	protected boolean bufferring() {
		synchronized (this) {
			if (_client == null) {
				Log.d(TAG, "bufferring no _client");
				return false;
			}
			return _client.bufferring();
		}
	}

	protected boolean cacheSpaceTooSmall() {
		synchronized (this) {
			if (_mgr == null)
				return false;
			return _mgr.cacheSpaceTooSmall();
		}
	}
	
	/**
	 * The root is persisted only after the manager accepts it, so a rejected path is not restored
	 * at the next start.
	 */
	protected boolean addCacheRoot(String path, boolean enableSizeCallback) {
		synchronized (this) {
			if (_mgr == null)
				return false;
			if (_mgr.addCacheRoot(path, enableSizeCallback)) {
				this.saveCacheRoot(path, true);
				return true;
			}
		}
		return false;
	}
	
	protected boolean removeCacheRoot(String path, boolean needCallback) {
		synchronized (this) {
			if (_mgr == null)
				return false;
			if (_mgr.removeCacheRoot(path, needCallback)) {
				this.saveCacheRoot(path, false);
				return true;
			}
		}
		return false;
	}
	
	protected String getCacheRoots() {
		synchronized (this) {
			if (_mgr == null)
				return null;
			return _mgr.getCacheRoots();
		}
	}

	protected String getFiles() {
		synchronized (this) {
			if (_mgr == null)
				return null;
			return _mgr.getFiles();
		}
	}
	
	protected boolean removeFileByID(String id) {
		synchronized (this) {
			if (_mgr == null)
				return false;
			return _mgr.removeFile(id);
		}
	}

	protected boolean existsFile(String id) {
		synchronized (this) {
			if (_mgr == null)
				return false;
			return _mgr.existsFile(id);
		}
	}

	/**
	 * The preference and the field are updated before the manager check, so the choice is kept
	 * even when no manager exists. The manager gets true only when the network is also not
	 * expensive.
	 */
	protected void setAllowP2P(boolean allowP2P) {
		synchronized (this) {
			SharedPreferences settings = this.getSharedPreferences("P2PSService", MODE_PRIVATE);
			settings.edit().putBoolean("allow_p2p", allowP2P).commit();

			this._allowP2P = allowP2P;
			if (_mgr == null) {
				return;
			}
			
			_mgr.setAllowP2P(allowP2P && !isExpensiveNetwork());
		}
	}
	
	/**
	 * Returns the stored user preference, not the possibly network-restricted value given to the
	 * manager.
	 */
	protected boolean getAllowP2P() {
		return this._allowP2P;
	}
	
	/**
	 * Allows only one session at a time and fixes the mode: "raw" is kept on JELLY_BEAN and later,
	 * "tsserver" is kept, and anything else, including null or empty, becomes the default, which
	 * is raw on JELLY_BEAN and later and tsserver before. Example: "hls" on API 21 becomes "raw",
	 * and "raw" on API 15 becomes "tsserver".
	 */
	protected boolean beginPlay(String mode) {
		synchronized (this) {
			if (_client != null) {
				Log.d(TAG, "_client is there");
				return false;
			}
			
			if (_mgr == null) {
				Log.d(TAG, "_mgr is not created");
				return false;
			}

			_client = new P2PSClient();
			
			if (mode != null) {
				if (mode.equals("raw")) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						mode = null;
					}
				} else if (!mode.equals("tsserver")) {
					mode = null;
				}
			}
			
			if (mode == null || mode.equals("")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mode = "raw";
				} else {
					mode = "tsserver";
				}
			}
			
			if (!_client.open(this, _mgr, mode)) {
				Log.d(TAG, "_client.open failed");
				// The failed client is closed and _client is cleared, so a later beginPlay can try
				// again.
				_client.close();
				_client = null;
				return false;
			}
			
			// A player left from an earlier session is stopped before the new one may be created,
			// so two players are not running on one surface.
			if (_player != null) {
				_player.stop();
				_player = null;
			}
			if (mode.equals("raw"))
				_player = new P2PSMediaPlayer(this.getApplicationContext(), _client, _surface, _handler);
			
			Log.d(TAG, "beginPlay ok");

			return true;
		}
	}

	/**
	 * Stops the player before closing the client it reads from, then frees the client's data items
	 * and drops the session.
	 */
	protected void endPlay() {
		synchronized (this) {
			if (_client == null) {
				Log.d(TAG, "endPlay no _client");
				return;
			}
			
			if (_player != null) {
				_player.stop();
				_player = null;
			}
				
			_client.close();
			_client.freeAllDataItems();
			_client = null;
			
			Log.d(TAG, "endPlay OK");
		}
	}

	protected int getOutSidePlayerStreamTime(int index) {
		synchronized (this) {
			if (_client == null)
				return 0;
			return _client.getOutSidePlayerStreamTime(index);
		}
	}

	protected double getOutSidePlayerTimeCode(int index) {
		synchronized (this) {
			if (_client == null)
				return 0;
			return _client.getOutSidePlayerTimeCode(index);
		}
	}

	protected int port() {
		synchronized (this) {
			if (_client == null)
				return 0;
			return _client.port();
		}
	}

	protected boolean ready() {
		synchronized (this) {
			if (_client == null)
				return false;
			return _client.ready();
		}
	}

	protected String getStatus() {
		synchronized (this) {
			if (_client == null)
				return null;
			return _client.getStatus();
		}
	}

	/**
	 * Same rule as isEof: no session counts as stopped, and raw mode asks the player.
	 */
	protected boolean stopped() {
		synchronized (this) {
			if (_client == null)
				return true;
			if (_player != null) {
				return _player.eof();
			}
			return _client.stopped();
		}
	}

	/**
	 * Adds a file to the playlist of the open session; without a session it only logs and returns
	 * false.
	 */
	protected boolean addFile(String url, String streamer, String opts, int start,
			int duration, int insertPos, int type) {
		synchronized (this) {
			if (_client == null) {
				Log.d(TAG, "addFile no _client");
				return false;
			}

			Log.d(TAG, "addFile: " + url);
			return _client.addFile(url, streamer, opts, start, duration, insertPos, type);
		}
	}

	protected boolean fileReady(int index) {
		synchronized (this) {
			if (_client == null)
				return false;
			return _client.fileReady(index);
		}
	}

	protected int fileCount() {
		synchronized (this) {
			if (_client == null)
				return 0;
			return _client.fileCount();
		}
	}

	protected void clear() {
		synchronized (this) {
			if (_client == null) {
				Log.d(TAG, "clear no _client");
				return;
			}
			_client.clear();
			Log.d(TAG, "clear OK");
		}
	}

	protected boolean removeFile(int index) {
		synchronized (this) {
			if (_client == null)
				return false;
			return _client.removeFile(index);
		}
	}

	protected int inTimeShiftMode() {
		synchronized (this) {
			if (_client == null)
				return 0;
			return _client.inTimeShiftMode();
		}
	}

	/**
	 * With no session, it reports that there is no signal.
	 */
	protected boolean noSignal() {
		synchronized (this) {
			if (_client == null)
				return true;
			return _client.noSignal();
		}
	}

	protected boolean error() {
		synchronized (this) {
			if (_client == null)
				return false;
			return _client.error();
		}
	}

	protected int duration() {
		synchronized (this) {
			if (_client == null)
				return 0;
			return _client.duration();
		}
	}

	/**
	 * Resumes the client first and then the raw player; pause below mirrors this order.
	 */
	protected void play() {
		synchronized (this) {
			if (_client == null)
				return;
			_client.play();
			if (_player != null)
				_player.resume();
		}
	}

	protected void pause() {
		synchronized (this) {
			if (_client == null)
				return;
			_client.pause();
			if (_player != null)
				_player.pause();
		}
	}

	protected boolean isLive() {
		synchronized (this) {
			if (_client == null)
				return false;
			return _client.isLive();
		}
	}

	/**
	 * Starts the raw player again only when the client accepted the seek.
	 */
	protected boolean seek(int seekValue) {
		synchronized (this) {
			if (_client == null)
				return false;
			boolean ok = _client.seek(seekValue);
			if (ok && _player != null)
				_player.start();
			return ok;
		}
	}

	/**
	 * Stops polling first so no pending message runs against the manager after it is nulled. It
	 * then releases the player, client and manager in that order, and unregisters the receiver
	 * outside the lock.
	 */
	@Override
	public void onDestroy() {
		Log.v(TAG, "Service is destroying");
		synchronized (this) {
			_stopPullEvents();
			
			if (_player != null) {
				_player.stop();
				_player = null;
			}
			
			if (_client != null) {
				_client.close();
				_client = null;
			}
			if (_mgr != null) {
				_mgr.close();
				_mgr = null;
			}
		}
		unregisterReceiver(_networkChangedReceiver);
		Log.v(TAG, "Service destroy");
		super.onDestroy();
	}
	
	/**
	 * In-process binder that hands out the service object itself.
	 */
	public class P2PSBinder extends Binder {
		public P2PSService getService() {
			return P2PSService.this;
		}
	}
	private IP2PSRemote.Stub _intfPlay;
	
	/**
	 * Each bind raises the counter and makes sure polling runs, since _startPullEvents does
	 * nothing if polling is already on. Every bind gets the same stub instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "Service bind");
		synchronized (this) {
			_appRefCount++;
			_startPullEvents();
		}
		return _intfPlay;
	}
	
	/**
	 * When the last app leaves, the service is treated as backgrounded and polling stops. Every
	 * unbind, even with other apps still bound, drops all listeners and pending download
	 * callbacks. endPlay runs after the lock is released and takes the lock itself.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(TAG, "Service unbind");
		synchronized (this) {
			_appRefCount--;
			if (_appRefCount == 0) {
				_isBackground = true;
				_stopPullEvents();
			}
			updateAllowDownload();
			_onVideoSizeChanged = null;
			_onFileListChangedListener = null;
			_onFileDownloadProgressListener = null;
			_onBufferUpdate = null;
			_onDownloadFinished = null;
			_downloadCallbacks.clear();
		}
		endPlay();
		return super.onUnbind(intent);
	}

	/**
	 * Callers hold the service lock. Removing queued messages before sending keeps exactly one
	 * polling message in flight, and the manager's event queue is enabled alongside.
	 */
	private void _startPullEvents() {
		if (_eventPullerStarted)
			return;
		_eventPullerStarted =  true;
		_handler.removeMessages(MSG_PULL_EVENT);
		_handler.sendEmptyMessage(MSG_PULL_EVENT);
		_mgr.enableEventsQueue(true);
	}
	
	/**
	 * Clearing the flag also stops a _pullEvents call that is already running from scheduling the
	 * next round.
	 */
	private void _stopPullEvents() {
		_eventPullerStarted = false;
		_handler.removeMessages(MSG_PULL_EVENT);
		_mgr.enableEventsQueue(false);
	}
	
	/**
	 * Drains every queued event on each tick, reusing one event object, and then schedules itself
	 * again 500 ms later while polling is on. It runs on the handler thread under the lock, so
	 * listener calls are made while the lock is held.
	 */
	protected void _pullEvents() {
		synchronized (this) {
			P2PSManager.P2PSMgrEventInfo ei = new P2PSManager.P2PSMgrEventInfo();
			
			while(_mgr.pullEvent(ei)) {
				_handleEvents(ei);
			}
			
			if (_eventPullerStarted)
				_handler.sendEmptyMessageDelayed(MSG_PULL_EVENT, 500);
		}
	}
	
	/**
	 * Dispatches on eventCode and ignores unknown codes. Listener fields are copied to locals
	 * before use, so the null check and the call see the same object.
	 */
	private void _handleEvents(P2PSManager.P2PSMgrEventInfo ei) {
		switch (ei.eventCode) {
		// download created / download failed
		case 6:
		case 7:
			_handleDownloadEvents(ei);
			break;
			
		// file list changed
		case 8: {
			OnFileListChangedListener listener = this._onFileListChangedListener;
			if (listener != null) {
				try {
					listener.onChanged(ei.vsid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			break;
		}
			
		// download progress
		case 9:
			// The percentage comes from the manager's JSON file info; for example {"percent":42}
			// produces onProgress(vsid, 42). A missing key or bad JSON is caught and logged.
			if (_onFileDownloadProgressListener != null) {
				String vsinfo = _mgr.getFileInfo(ei.vsid);
				if (vsinfo != null && !vsinfo.equals("")) {
					try {
						JSONObject p = new JSONObject(vsinfo);
						_onFileDownloadProgressListener.onProgress(ei.vsid, p.getInt("percent"));
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			break;
			
		// download finished
		case 10: {
			OnFileDownloadFinishedListener listener = _onDownloadFinished;
			if (listener != null) {
				try {
					listener.onDownloadFinished(ei.vsid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			break;
		}
			
		default:
			break;
		}
	}

	/**
	 * Looks up the callbacks by eventId and removes the entry on the first matching event, so each
	 * pending download reports at most once. onCreate fires only for code 6 and onFailed only for
	 * code 7, each receiving the vsid.
	 */
	private void _handleDownloadEvents(P2PSManager.P2PSMgrEventInfo ei) {
		if (ei.eventId == null || ei.eventId.equals(""))
			return;
		
		DownloadItem callbacks = _downloadCallbacks.get(ei.eventId);
		if (callbacks == null)
			return;
		
		_downloadCallbacks.remove(ei.eventId);
		
		try {
			if (callbacks.onCreate != null && ei.eventCode == 6) {
				callbacks.onCreate.onCreated(ei.vsid);
			}
			
			if (callbacks.onFailed != null && ei.eventCode == 7) {
				callbacks.onFailed.onFailed(ei.vsid);
			}
		}
		catch (Throwable tex) {
			tex.printStackTrace();
		}
	}
	
	/**
	 * Passes the raw player's current width and height to the listener; the message is ignored
	 * when no raw player exists.
	 */
	private void _handleVideoSize() {
		synchronized (this) {
			if (_player == null) {
				return;
			}
			
			if (_onVideoSizeChanged != null) {
				try {
					_onVideoSizeChanged.onVideoSizeChanged(_player.getWidth(), _player.getHeight());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Values above 100 are clamped, so 130 becomes 100, while lower values pass unchanged. Updates
	 * are dropped when there is no raw player or no listener.
	 */
	private void _handleBufferUpdate(int percent) {
		synchronized (this) {
			if (_player == null) {
				return;
			}
			
			if (_onBufferUpdate != null) {
				if (percent > 100)
					percent = 100;
				try {
					Log.v(TAG, "Buffering: " + percent);
					_onBufferUpdate.onBufferingUpdate(percent);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
