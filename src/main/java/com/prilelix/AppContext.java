/*
 * Builds the app's shared services in one place and runs their lifecycle. The constructor wires
 * settings, the license, the P2P service manager, the live manager, the cloud sync managers,
 * analytics and the update checker. start() defers the real startup in _doStart until the P2P
 * service reports ready. After that, license updates rebuild the product config and restart live
 * playback and cloud sync. The flags _paused, _realStarted and _destroy decide what pause, resume
 * and the listeners may touch. It also has helpers for network type, TV detection, opening a
 * browser and toasts.
 */
package com.prilelix;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import b00li.analytics.Grab;
import b00li.bug.BugReport;
import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.IListener4;
import b00li.tv.ChildLock;
import b00li.tv.CloudChannelManager;
import b00li.tv.CloudHistoryManager;
import b00li.tv.CloudVodManager;
import b00li.tv.CollectedChannelManager;
import b00li.tv.CollectedProgramManager;
import b00li.tv.Error;
import b00li.tv.JobProgress;
import b00li.tv.LanguageText;
import b00li.tv.LiveManager;
import b00li.tv.ProductConfig;
import b00li.tv.TVUMLicense;
import b00li.tv.ViewingHistoryManager;
import b00li.update.Update;
import b00li.util.BackgroundTask;
import b00li.util.LocaleManager;
import b00li.util.Logger;
import b00li.util.ResetableTime;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.jalrovio.R;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import welbetor.Interfaces;
import welbetor.P2PSMgr;

/**
 * Its constructor is package-private, and the shown code creates it only in
 * PrileLixApplication.initApp, so one instance serves every activity.
 */
public class AppContext {

	/**
	 * Set by the first start call, so later calls only begin a new analytics session.
	 */
	private boolean _started;
	/**
	 * Set once by destroy. It turns pause, resume and destroy into no-ops and stops a late
	 * service-ready callback from running _doStart.
	 */
	private boolean _destroy;
	/**
	 * True between pause and resume. _doStart and the license listener read it to stop live
	 * playback they have just started while the app is in the background.
	 */
	private boolean _paused;
	/**
	 * True only once _doStart has run. resume checks it so license updates and live playback are
	 * not restarted before the P2P service was ready.
	 */
	private boolean _realStarted;

	private Context _ctx;
	private String _home;
	private LiveManager _liveManager;
	private P2PSMgr _p2psManager;
	private TVUMLicense _license;
	private CloudChannelManager _cloudChannels;
	private CollectedChannelManager _collectedChannels;
	private Update _upd;
	private ProductConfig _defaultProductConfig;
	/**
	 * Product config cached from the current account. The license listener clears it, and
	 * getProductConfig clears it when there is no account.
	 */
	private ProductConfig _currentProductConfig;
	private JobProgress _jobProgress;
	private SGSettings _settings;
	private ResetableTime _serverTime;
	private CloudVodManager _cloudVods;
	private CollectedProgramManager _collectedProrgams;
	private ViewingHistoryManager _viewingHistory;
	private CloudHistoryManager _cloudHistory;
	private int _timeZoneOffset;
	private ChildLock _childLock;
	private Grab _grab;

	AppContext(Context ctx) {
		Resources res;

		BackgroundTask.setup(100);
		_ctx = ctx;

		BugReport.initBugReport(_ctx);

		_initImageLoader(ctx);

		res = ctx.getResources();

		_home = ctx.getApplicationInfo().dataDir;
		Logger.log(Log.VERBOSE, "data dir:" + _home);

		_settings = new SGSettings(_ctx);
		_settings.registerDefaultValue(SGSettings.OPT_APP_LAN, "ja");
		// Re-applies the locale whenever the language key changes, so the UI follows the setting
		// without a restart.
		_settings.addUpdateListener(new IListener1<String>() {
			@Override
			public void onListen(String key) {
				if (key.equals(SGSettings.OPT_APP_LAN))
					applyLanguage(_ctx);
			}
		});
		// ChildLock is built from the settings, and applyLanguage reads them, so _settings must
		// exist before both.
		_childLock = new ChildLock(_settings);
		applyLanguage(_ctx);

		_p2psManager = new P2PSMgr(ctx, false, false);
		// The resource array must not be empty. Only its first entry is used, for the license and
		// for all three cloud managers.
		String servers[] = res.getStringArray(R.array.user_license_servers);
		String licenseRegisterURL = res.getString(R.string.user_license_register);
		_license = new TVUMLicense(ctx, _p2psManager, servers[0], res
				.getString(R.string.app_id), licenseRegisterURL);
		_defaultProductConfig = new ProductConfig();
		// The server clock comes from the license object. The program, history and live managers
		// share it, so the license must be built before them.
		_serverTime = _license.getServerTime();
		// Each cloud manager below wraps the local manager built just before it.
		_collectedProrgams = new CollectedProgramManager(_home, _serverTime);
		_cloudVods = new CloudVodManager(servers[0], _collectedProrgams);
		_collectedChannels = new CollectedChannelManager(_home);
		_cloudChannels = new CloudChannelManager(servers[0], _collectedChannels);
		_viewingHistory = new ViewingHistoryManager(_home, _serverTime);
		_cloudHistory = new CloudHistoryManager(servers[0], _viewingHistory);
		_jobProgress = new JobProgress();

		_timeZoneOffset = res.getInteger(R.integer.app_timezone_offset);
		_liveManager = new LiveManager(_home, _timeZoneOffset, _serverTime, true);

		_grab = Grab.initialize(
			ctx,
			res.getString(R.string.stat_url),
			res.getString(R.string.app_id),
			res.getString(R.string.stat_key),
			res.getString(R.string.stat_redistribution),
			21600L);
		_grab.setupANR(false);

		// start() is not called in the constructor; _doStart calls jobFinish(0, …) to end the job
		// started below, and the channel-updated listener drives index 1.
		_jobProgress.addJob(res.getString(R.string.job_loading_downloaded_videos), 20);
		_jobProgress.addJob(res.getString(R.string.job_loading_channel_list), 50, false);
		_jobProgress.jobStart(0);

		// Runs last because it reads the last customer id from the license.
		_initUpdate();
	}

	/**
	 * LocaleManager gets the raw value. LanguageText gets "Japanese" only for "ja"; any other
	 * value, null included, gives "English".
	 */
	public void applyLanguage(Context ctx) {
		String lang = _settings.getString(SGSettings.OPT_APP_LAN);
		LocaleManager.setNewLocale(ctx, lang);
		if ("ja".equals(lang))
			LanguageText.setCurrentLanguage("Japanese");
		else
			LanguageText.setCurrentLanguage("English");
	}

	/**
	 * Runs after _doStart and after every license update. With no account or no token, all three
	 * managers are started with empty id and token.
	 */
	void _updateCloudLicense() {
		TVUMLicense.AccountInfo i = _license.getCurrentAccountInfo();
		if (i != null && i.hasCustomerTokenInfo()) {
			_cloudChannels.start(i.cid, i.cid_access_token);
			_cloudHistory.start(i.cid, i.cid_access_token);
			_cloudVods.start(i.cid, i.cid_access_token);
		} else {
			_cloudChannels.start("", "");
			_cloudHistory.start("", "");
			_cloudVods.start("", "");
		}
	}

	/**
	 * Any active network other than Ethernet or Wi-Fi (mobile data, for example) counts as
	 * expensive. No active network, or an error, gives false.
	 */
	public boolean isExpensiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		int type;
		try {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				return false;
			}

			type = ni.getType();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return type != ConnectivityManager.TYPE_ETHERNET
				&& type != ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Three checks run in order: television UI mode, then an eth0 interface in sysfs, then an
	 * active Ethernet network. An exception in a check only moves on to the next. No active
	 * network at the last step gives false.
	 */
	public boolean isTVBox() {
		try {
			UiModeManager uiModeManager = (UiModeManager) _ctx.getSystemService(getContext().UI_MODE_SERVICE);
			if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
				return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try {

			if ((new File("/sys/class/net/eth0")).exists()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);

		try {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				return false;
			}
			if (ni.getType() == ConnectivityManager.TYPE_ETHERNET)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The last customer id, URL-encoded, is added as a query parameter. The update check starts
	 * only when the network is not expensive.
	 */
	private void _initUpdate() {
		String url = getContext().getResources()
				.getString(R.string.app_update_url);
		String cid = _license.getLastCid();

		if (cid != null) {
			url = url + "&cid=" + URLEncoder.encode(cid);
		}
		_upd = Update.getUpdate(getContext(), url);
		if( !isExpensiveNetwork() )
			_upd.start();
	}

	/**
	 * Sets up the global ImageLoader once. Disk cache: LRU, MD5 file names, 512,000,000 bytes.
	 * Memory cache: 2 × 1024 × 1024 = 2,097,152 bytes, decoding at most 800×600. Three threads run
	 * at NORM_PRIORITY − 2 = 3. LIFO means the most recently requested image loads first. Connect
	 * timeout is 10 s and read timeout 30 s.
	 */
	private void _initImageLoader(Context context) {
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "imageloader/Cache");
		Logger.log(Log.VERBOSE, "dir:" + cacheDir);
		DisplayImageOptions options;
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		LruDiskCache diskCache = null;
		try {
			diskCache = new LruDiskCache(cacheDir, new Md5FileNameGenerator(), 512000000L);
		} catch (IOException e) {
			e.printStackTrace();
		}

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheExtraOptions(800, 600)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCacheSize(2 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO).diskCache(diskCache)
				.defaultDisplayImageOptions(options)
				.imageDownloader(new BaseImageDownloader(context, 10000, 30000)).build();

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	public String getHomeRoot() {
		return _home;
	}

	public int getTimeZoneOffset() {
		return _timeZoneOffset;
	}

	/**
	 * The analytics session begins on every call, but only the first call goes on to startup.
	 */
	public void start() {

		_grab.beginAppSession();
		if (_started)
			return;
		_started = true;
		if (!_p2psManager.ready()) {
			// The service is not ready yet, so the first ready event runs _doStart, unless destroy
			// came first.
			_p2psManager.setOnServiceReadyListener(new Interfaces.OnServiceReadyListener() {
				@Override
				public void onServiceReady() {
					if (!_destroy)
						_doStart();
					// Replaces this listener, so later ready events only refresh the proxy port
					// instead of running _doStart again.
					_p2psManager.setOnServiceReadyListener(new Interfaces.OnServiceReadyListener() {
						@Override
						public void onServiceReady() {
							_liveManager
									.setProxyPort(_p2psManager.getProxyPort());
						}
					});
				}
			});
		} else {
			_doStart();
			_p2psManager.setOnServiceReadyListener(new Interfaces.OnServiceReadyListener() {
				@Override
				public void onServiceReady() {
					_liveManager
							.setProxyPort(_p2psManager.getProxyPort());
				}
			});
		}
	}

	/**
	 * Called from pause so pending cloud changes are pushed before the app goes to the background.
	 */
	public void flushCloud() {
		_cloudChannels.flush();
		_cloudHistory.flush();
		_cloudVods.flush();
	}

	/**
	 * Ends the first loading job and gives the live manager the P2P proxy port. Live starts only
	 * when the account has customer info; if the app is already paused it is stopped again at
	 * once.
	 */
	private void _doStart() {
		_realStarted = true;
		_jobProgress.jobFinish(0, new Error());
		_liveManager.setProxyPort(_p2psManager.getProxyPort());
		TVUMLicense.AccountInfo ai = _license.getCurrentAccountInfo();
		if (ai != null && ai.hasCustomerInfo()) {
			Grab.getInstance().getAppSession().accountId.setValue(ai.cid);
			_liveManager.start(getProductConfig());
		}
		if (_paused)
			_liveManager.stop();

		_liveManager.addChannelsUpdatedListener(new IListener4<Error, Boolean, Boolean, Boolean>() {
			@Override
			public void onListen(Error error, Boolean downloading, Boolean firstLoad, Boolean chListChanged) {
				// Each channel download start reopens job 1, and its end closes it with the
				// reported error.
				if (downloading)
					_jobProgress.jobStart(1);
				else
					_jobProgress.jobFinish(1, error);
			}
		});
		// Automatic license updates run only while in the foreground; pause and resume toggle them
		// later.
		_license.startAutoLicenseUpdate(!_paused);
		_license.addLicenseUpdateListener(new IListener() {
			@Override
			public void onListen() {
				// Clearing the cache makes getProductConfig rebuild from the new account info.
				_currentProductConfig = null;
				TVUMLicense.AccountInfo ai = _license.getCurrentAccountInfo();
				if (ai != null && ai.hasCustomerInfo()) {
					Grab.getInstance().getAppSession().accountId.setValue(ai.cid);
					_liveManager.start(getProductConfig());
					if (ai.hasCustomerTokenInfo()) {
						_p2psManager
								.setVMSCrossToken(ai.cid_access_token);
					}
					_p2psManager
							.setVMSReferer(getProductConfig()
									.getReferer());
				}
				if (_paused)
					_liveManager.stop();
				_updateCloudLicense();
			}
		});
		_updateCloudLicense();

		_jobProgress.addProgressListener(new IListener4<Integer, Integer, String, Error>() {
			@Override
			public void onListen(Integer id, Integer percent, String msg, Error error) {
				// percent is an Integer, but comparing it with the int literal unboxes it, so this
				// is a value comparison. Notifications start on any report of 100 made while not
				// paused.
				if (percent == 100 && !_paused)
					_collectedProrgams.startNotify();
			}
		});
	}

	public JobProgress jobProgress() {
		return _jobProgress;
	}

	public P2PSMgr p2psManager() {
		return _p2psManager;
	}

	public SGSettings settings() {
		return _settings;
	}

	public TVUMLicense license() {
		return _license;
	}

	public Update update() {
		return _upd;
	}

	/**
	 * Example: the first call with an account builds the config from the defaults and caches it,
	 * and later calls return the cache. Without an account the defaults are returned and the cache
	 * is cleared, so a later account gets a fresh build.
	 */
	public ProductConfig getProductConfig() {
		TVUMLicense.AccountInfo ai = _license.getCurrentAccountInfo();
		if (ai == null) {
			_currentProductConfig = null;
			return _defaultProductConfig;
		}
		if (_currentProductConfig == null)
			_currentProductConfig = ai.toProductConfig(_defaultProductConfig);
		return _currentProductConfig;
	}

	public LiveManager liveManager() {
		return _liveManager;
	}

	public CollectedChannelManager collectedChannels() {
		return _collectedChannels;
	}

	public CloudChannelManager cloudChannels() {
		return _cloudChannels;
	}

	public CollectedProgramManager collectedPrograms() {
		return _collectedProrgams;
	}

	public CloudVodManager cloudVods() {
		return _cloudVods;
	}

	public ViewingHistoryManager viewingHistory() {
		return _viewingHistory;
	}

	public ResetableTime serverTime() {
		return _serverTime;
	}

	/**
	 * _ctx is the Application passed in by initApp, and starting an activity from a non-activity
	 * context needs FLAG_ACTIVITY_NEW_TASK. If no activity can handle the URL, a long toast is
	 * shown.
	 */
	public void openURLBrowers(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			_ctx.startActivity(intent);
		} catch (Exception e) {
			toast(R.string.no_browser, true);
			e.printStackTrace();
		}
	}

	/**
	 * Same as above, but the URL comes from a string resource and failures are only logged.
	 */
	public void openURLBrowers(int urlId) {
		String url = _ctx.getResources().getString(urlId);
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		try {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_ctx.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops live playback, single play, license updates, job progress and program notifications,
	 * then flushes cloud data. Ignored after destroy.
	 */
	public void pause() {
		if (_destroy)
			return;
		_grab.appPause();
		_paused = true;
		_liveManager.stop();
		_license.stopSinglePlay();
		_license.startAutoLicenseUpdate(false);
		_jobProgress.pause();
		_collectedProrgams.stopNotify();
		_grab.appPause();
		flushCloud();
	}

	/**
	 * License updates and live playback resume only if _doStart has run. Program notifications
	 * restart only when job progress is at 100, the same rule the progress listener uses.
	 */
	public void resume() {
		if (_destroy)
			return;
		_grab.appReusme();
		_paused = false;
		if (_realStarted) {
			_license.startAutoLicenseUpdate(true);
		}
		if (_realStarted)
			_liveManager.resume();
		_jobProgress.resume();
		if (_jobProgress.getProgress() == 100) {
			_collectedProrgams.startNotify();
		}
		_grab.appReusme();
	}

	/**
	 * Runs only once. The managers built on the license and server clock are torn down before
	 * them, and the P2P manager is closed last.
	 */
	public void destroy() {
		if (_destroy)
			return;
		
		_destroy = true;
		_grab.appQuit();
		_childLock.destroy();
		_cloudHistory.destroy();
		_cloudVods.destroy();
		_cloudChannels.destroy();
		_liveManager.destroy();
		_license.destroy();
		_serverTime.destroy();
		_jobProgress.destroy();
		_collectedProrgams.destroy();
		_grab.shutdown();
		_p2psManager.close();
	}

	public Context getContext() {
		return _ctx;
	}

	public ChildLock getChildLock() {
		return _childLock;
	}

	/**
	 * One toast at a time; the custom view is inflated once and reused.
	 */
	private Toast _toast;
	private ViewGroup _toastView;

	public void toast(int id, int duration) {
		toast(_ctx.getResources().getString(id), false, duration);
	}

	public void toast(int id, boolean longDuration) {
		toast(_ctx.getResources().getString(id), longDuration, 0);
	}

	public void toast(String s, int duration) {
		toast(s, false, duration);
	}

	public void toast(String s, boolean longDuration) {
		toast(s, longDuration, 0);
	}

	/**
	 * Each call cancels the previous toast and builds a new one around the shared view. The text
	 * goes into the view's first child, if there is one.
	 */
	public void toast(String s, boolean longDuration, int duration) {
		if (_toast != null)
			_toast.cancel();
		_toast = new Toast(_ctx);
		if (_toastView == null) {
			LayoutInflater inflater = (LayoutInflater) _ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_toastView = (ViewGroup) inflater.inflate(
					R.layout.activity_toast_custom_view, null);
		}
		_toast.setView(_toastView);
		TextView toastTextView = (TextView) _toastView.getChildAt(0);
		if (toastTextView != null)
			toastTextView.setText(s);

		// A zero duration chooses LENGTH_LONG or LENGTH_SHORT from longDuration. Otherwise
		// duration is in milliseconds: 3000, for example, re-shows the toast each tick, and
		// onFinish cancels it.
		if (duration == 0) {
			if (longDuration)
				_toast.setDuration(Toast.LENGTH_LONG);
			else
				_toast.setDuration(Toast.LENGTH_SHORT);
		} else {
			// keep re-showing the toast every second for the given duration
			new CountDownTimer(duration, 1000l) {
				public void onTick(long millisUntilFinished) {
					_toast.show();
				}

				public void onFinish() {
					_toast.cancel();
				}
			}.start();
		}

		_toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
		_toast.show();
	}
}
