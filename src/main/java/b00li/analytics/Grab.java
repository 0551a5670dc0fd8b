/*
 * Collects analytics sessions for an Android app and hands them to a GrabSendQueue, acting as that
 * queue's file store and HTTP sender. One instance is created through initialize. It keeps the
 * current app session in _appSess, and a Handler re-posts that session every 30 seconds as a
 * heartbeat until a pause, quit or end. Sessions reach the queue only through post, which skips
 * unchanged sessions. A default uncaught-exception handler and an optional watchdog thread record
 * crashes and stalls as crash events on the app session, then end it.
 */
package b00li.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;

public class Grab implements GrabSendQueue.SendQueueIo, Handler.Callback {
	/**
	 * Heartbeat interval in milliseconds (30 s). It is used both as the handler delay and as the
	 * use-time delta reported on each tick.
	 */
	final static int APP_POST_DELAY = 1000 * 30;
	private GrabSendQueue _queue;
	private String _url;
	private String _from;
	private long _maxAppSessionAge;
	private Context _appCtx;
	private String _localQueueDir;
	private String _deviceId;
	private GrabAPPSession _appSess;
	private Handler _handler;
	private String _oomPath;
    private boolean _appPaused;

	static Grab _singleInstance = null;
	static final String QUEUE_NAME = "grab_send_queue";

	/**
	 * If an instance already exists it is returned, so the arguments of any later call are
	 * ignored.
	 */
	public static Grab initialize(Context ctx, String url, String appId, String secret, String from, long maxAppSessionAge) {
		if (_singleInstance != null)
			return _singleInstance;
		_singleInstance = new Grab(ctx, url, appId, secret, from, maxAppSessionAge);
		return _singleInstance;
	}
	public static Grab getInstance() {
		if (_singleInstance == null)
			throw new RuntimeException("Grab.initialize is not called");
		return _singleInstance;
	}
	private Grab(Context ctx, String url, String appId, String secret, String from, long maxAppSessionAge) {
		GrabAppSessionFiller.initDensity(ctx);
		_maxAppSessionAge = maxAppSessionAge;
		_appCtx = ctx;
		_url = url;
		_from = from;
		_handler = new Handler(this);
		// Reads or creates the stored device id, which needs _appCtx to be set above.
		_loadDeviceId();
		// Queue files live in the app's data directory under QUEUE_NAME, and an out-of-memory heap
		// dump goes to oom.hprof beside it.
		File stat_queue_dir = new File(_appCtx.getApplicationInfo().dataDir + "/" + QUEUE_NAME);
		_oomPath = _appCtx.getApplicationInfo().dataDir + "/oom.hprof";

		// A null _localQueueDir makes readFile return "" and turns the save, remove and clear
		// callbacks into no-ops, so a missing or unusable directory disables local storage without
		// failing.
		_localQueueDir = stat_queue_dir.getAbsolutePath();
		if(!stat_queue_dir.exists()) {
			Log.v("Grab", "Creating stat queue dir: " + stat_queue_dir.getAbsolutePath());
			if(!stat_queue_dir.mkdir()) {
				Log.e("Grab", "Error to create stat queue dir: " + stat_queue_dir.getAbsolutePath());
				_localQueueDir = null;
			}
		} else {
			if(!stat_queue_dir.canRead() || !stat_queue_dir.canWrite() || !stat_queue_dir.isDirectory()) {
				Log.e("Grab", "Stat queue dir can't write: " + stat_queue_dir.getAbsolutePath());
				_localQueueDir = null;
			}
		}
		// The queue is built after the directory check and is given this object as its IO.
		_queue = new GrabSendQueue(this, appId, secret);
		setupCrashHandler();
	}
	/**
	 * Any current app session is ended and posted first, so only one app session is live. The new
	 * one carries the device id, the app id and the optional from value, is filled from the
	 * context and posted, and then the heartbeat is restarted. Post errors are only printed.
	 */
	public void beginAppSession() {
		if(_appSess != null) {
			try {
				endSession(_appSess);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			_appSess = null;
		}
		_handler.removeMessages(MSG_APP_POST_HEART_BEAT);
		GrabAPPSession appSess = new GrabAPPSession();
		appSess.deviceId.setValue(_deviceId);
		appSess.app.id.setValue(_queue.getAppId());
		if(_from != null) {
			appSess.app.from.setValue(_from);
		}
		GrabAppSessionFiller.fill(appSess, _appCtx);
		_appSess = appSess;
		try {
			post(appSess);
		} catch (Exception e) {
			e.printStackTrace();
		}
		_handler.sendEmptyMessageDelayed(MSG_APP_POST_HEART_BEAT, APP_POST_DELAY);
	}
	public GrabAPPSession getAppSession() {
		String accountId = null;
		if (_appSess != null) {
			// The session is reused while its age divided by 1000 is below _maxAppSessionAge. For
			// example, with a limit of 3600 and an age of 3,700,000, 3700 is not below 3600, so a
			// new session begins and the old account id is copied over. If there is no session,
			// one is always started.
			if(_appSess.getSessionAge()/1000L < _maxAppSessionAge)
				return _appSess;
			/* keep accountId */
			if (_appSess.accountId.getHasValue())
				accountId = _appSess.accountId.getValue();
		}
		beginAppSession();
		if (accountId != null)
			_appSess.accountId.setValue(accountId);
		return _appSess;
	}
	/**
	 * Unchanged sessions are not queued, so repeated heartbeats add nothing unless a value
	 * changed.
	 */
	public void post(GrabSession sess) throws JSONException {
		if (!sess.getChanged())
			return;

		_queue.post(sess);
	}
	/**
	 * Null or already-ended sessions are ignored. Ending the app session clears _appSess and
	 * cancels the heartbeat before the session is marked ended and posted.
	 */
	public void endSession(GrabSession sess) throws JSONException {
		if(sess == null)
			return;
		if(sess.getEnded())
			return;
		if(sess == _appSess) {
			_appSess = null;
			_handler.removeMessages(MSG_APP_POST_HEART_BEAT);
		}
		sess.endSession();
		post(sess);
	}
	/**
	 * Video sessions are not tracked here; the caller keeps the returned session and passes it to
	 * post and endSession.
	 */
	public GrabVideoSession beginVideoSession(String url, String name) {
		GrabVideoSession sess = new GrabVideoSession();
		sess.deviceId.setValue(_deviceId);
		sess.app.id.setValue(_queue.getAppId());
		if(_from != null) {
			sess.app.from.setValue(_from);
		}
		sess.meta.url.setValue(url);
		if(name != null)
			sess.meta.name.setValue(name);
		GrabVideoSessionFiller.fill(sess, _appCtx);
		return sess;
	}
    /**
     * Records a pause event and stops the heartbeat. The flag lets appReusme tell a real resume
     * from a plain call.
     */
    public void appPause() {
        _appPaused = true;
        if(_appSess != null) {
            try {
                _appSess.appPause();
                post(_appSess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            _handler.removeMessages(MSG_APP_POST_HEART_BEAT);
        }
    }
    public void appReusme() {
        // Runs first, so a missing or expired app session is replaced even when no pause came
        // before. The resume event and the heartbeat restart happen only after a pause.
        getAppSession();
        if (!_appPaused)
            return;
        _appPaused = false;
        if(_appSess != null) {
            try {
                _appSess.appResume();
                post(_appSess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        _handler.removeMessages(MSG_APP_POST_HEART_BEAT);
        _handler.sendEmptyMessageDelayed(MSG_APP_POST_HEART_BEAT, APP_POST_DELAY);
    }
	/**
	 * Ends the app session and cancels the heartbeat; a later getAppSession or appReusme starts a
	 * new session.
	 */
	public void appQuit() {
        _appPaused = false;
		if(_appSess != null) {
			try {
				endSession(_appSess);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			_appSess = null;
		}
		_handler.removeMessages(MSG_APP_POST_HEART_BEAT);
	}
	/**
	 * Interrupting the watchdog ends its loop while it sleeps, and removing all handler messages
	 * stops the heartbeat.
	 */
	public void shutdown() {
		_queue.close();
		if(_anrThread != null) {
			_anrThread.interrupt();
		}
		_handler.removeCallbacksAndMessages(null);
	}
	/**
	 * Called from the crash handler and the watchdog. It adds a crash event to the app session and
	 * ends the session, which also posts it.
	 */
	void appCrash(String code, String callstack) {
		if(_appSess != null) {
			_appSess.appCrash(code, callstack);
			try {
				endSession(_appSess);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	private Thread _anrThread;
	private volatile boolean _anrStarting;
	private Thread _mainThread;
	private boolean _crashOnANR;
	/**
	 * The watchdog is started at most once; later calls only change whether a stall throws. The
	 * stack it captures belongs to the thread calling this method, so that should be the thread
	 * running _handler's looper.
	 */
	public Grab setupANR(boolean crash) {
		_crashOnANR = crash;
		if(_anrThread != null)
			return this;
		_mainThread = Thread.currentThread();
		_anrThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for(;;) {
					// Each round sets the flag and queues a task at the front of the handler queue
					// that clears it. If the flag is still set after 5000 ms, the handler's thread
					// has run nothing in that time.
					_anrStarting = true;
					_handler.postAtFrontOfQueue(new Runnable() {
						@Override
						public void run() {
							_anrStarting = false;
						}
					});
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						break;
					}
					if(!_anrStarting)
						continue;
					Exception exp = new RuntimeException("ANR on main thread");
					exp.setStackTrace(_mainThread.getStackTrace());
					// Throwing ends the watchdog thread and passes the exception to the default
					// handler installed in setupCrashHandler, which records it as EXCEPTION.
					// Otherwise the stall is recorded as ANR and the loop goes on.
					if(_crashOnANR)
						throw (RuntimeException)exp;
					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stringWriter);
					exp.printStackTrace(printWriter);
					String callstack = stringWriter.toString();
					appCrash("ANR", callstack);
				}
			}
		});
		_anrThread.start();
		return this;
	}
	void setupCrashHandler() {
		// The previous default handler is kept and called last, so the existing crash handling
		// still runs after the crash is recorded.
		final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				if(ex instanceof OutOfMemoryError) {
					try {
						// A failed heap dump is ignored so that the crash is still recorded.
						Debug.dumpHprofData(_oomPath);
					} catch (IOException e) {
					}
				}
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				ex.printStackTrace(printWriter);
				String callstack = stringWriter.toString();
				appCrash("EXCEPTION", callstack);
				if(oldHandler != null)
					oldHandler.uncaughtException(thread, ex);
			}
		});
	}

	/**
	 * Returns "" when the file does not exist. Otherwise it reads the file in 64 KiB chunks until
	 * read returns -1 and decodes the bytes as UTF-8.
	 */
	private static String readFileAsString(String filePath) throws IOException {
		String ret = "";
		File file = new File(filePath);
		FileInputStream fis = null;
		try {
			if (file.exists()) {
				fis = new FileInputStream(file);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[65536];
				for (int readed = fis.read(buffer); readed > 0; readed = fis.read(buffer)) {
					bytes.write(buffer, 0, readed);
				}
				ret = bytes.toString("UTF-8");
			}
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	@Override
	public String readFile(String name) throws IOException {
		if (_localQueueDir == null)
			return "";
		return readFileAsString(_localQueueDir + "/" + name);
	}
	@Override
	public void saveFile(String name, String content) throws IOException {
		if (_localQueueDir == null)
			return;
		String filePath = _localQueueDir + "/" + name;
		FileOutputStream fos = new FileOutputStream(filePath);
		try {
			fos.write(content.getBytes(Charset.forName("UTF-8")));
		} finally {
			fos.close();
		}
	}
	@Override
	public void removeFile(String name) {
		if (_localQueueDir == null)
			return;
		File file = new File(_localQueueDir + "/" + name);
		try {
			file.delete();
		} catch (Exception e) {
		}
	}
	/**
	 * Deletes every entry in the queue directory, not only .stat files.
	 */
	@Override
	public void clear() {
		if(_localQueueDir == null)
			return;
		File dir = new File(_localQueueDir);
		File[] files = dir.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			try {
				files[i].delete();
			} catch (Exception e) {
			}
		}
	}
	@Override
	public void clear(long keepFrom, long keepTo) {
		if(_localQueueDir == null)
			return;
		File dir = new File(_localQueueDir);
		File[] files = dir.listFiles();
		if (files == null || files.length == 0)
			return;
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (!name.endsWith(".stat"))
				continue;
			int pos = name.indexOf(".");
			if(pos == -1)
				continue;
			String indexText = name.substring(0, pos);
			try {
				long index = Long.parseLong(indexText);
				if (index >= keepFrom && index < keepTo)
					continue;
				files[i].delete();
			} catch (NumberFormatException e) {
			} catch (Exception e) {
			}
		}
	}
	@Override
	public void send(Map<String, String> param) throws IOException {
		// Any status below 100, or 400 and above, fails the send with the response body, or with
		// "Unknown" when there is none. For example, 302 passes and 404 throws.
		GrabHttp.HttpResult res = GrabHttp.httpPOST(_url, param);
		if(res.statusCode < 100 || res.statusCode >= 400) {
			throw new IOException(res.result == null ? "Unknown" : res.result);
		}
	}
	final static int MSG_APP_POST_HEART_BEAT = 101;
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		case MSG_APP_POST_HEART_BEAT:
			if(_appSess != null) {
				getAppSession();
				try {
					_appSess.useTimeDelta.setValue(APP_POST_DELAY);
					post(_appSess);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			_handler.removeMessages(MSG_APP_POST_HEART_BEAT);
			_handler.sendEmptyMessageDelayed(MSG_APP_POST_HEART_BEAT, APP_POST_DELAY);
			break;
		}
		return false;
	}
	private void _loadDeviceId() {
		SharedPreferences sp = _appCtx.getSharedPreferences(QUEUE_NAME, Context.MODE_PRIVATE);
		String deviceId = sp.getString("deviceId", null);
		// A stored id is reused only if it is exactly 32 characters long; otherwise a new one is
		// generated and committed.
		if(deviceId == null || deviceId.length() != 32) {
			deviceId = GrabDeviceId.generateDeviceId(_appCtx);
			SharedPreferences.Editor spe = sp.edit();
			spe.putString("deviceId", deviceId).commit();
		}
		_deviceId = deviceId;
	}
}
