/*
 * Client for a license server: it keeps a per-install device id, sends login, registration,
 * refresh, charge and password requests as query URLs, and turns the JSON answers into AccountInfo
 * objects. Requests go through readNetworkJSON, then requestNetworkJSON, which runs httpRequest
 * through BackgroundTask, then _handleJSON, which passes on only responses whose code is OK.
 * Successful sessions are kept in SharedPreferences as JSON with an MD5 integrity value, and
 * getCurrentAccountInfo reads them back through a cache. One Handler drives two periodic tasks:
 * automatic license refresh and the single-play check. The Handler also delivers posted errors and
 * listener notifications, and destroy stops all of them.
 */
package b00li.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.IListener2;
import b00li.listener.ListenerHelper;
import b00li.listener.ListenerHelper1;
import b00li.util.BackgroundTask;
import b00li.util.MD5Util;
import b00li.util.ResetableTime;
import b00li.util.WIFIMac;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zensaren.P2PSActivate;

import welbetor.Interfaces;
import welbetor.P2PSMgr;

public class TVUMLicense {
	public static final String UA_BOX = "android-tvbox";
	public static final String UA_PHONE = "android-phone";
	/**
	 * Poll statuses at or above QID_STATUS_ERROR mark a finished code, because pollQid sets end
	 * for both this value and QID_STATUS_DONE; any new terminal status has to stay at the top of
	 * the int range.
	 */
	public static final int QID_STATUS_DONE = Integer.MAX_VALUE;
	public static final int QID_STATUS_ERROR = Integer.MAX_VALUE - 1;
	/**
	 * Public constants for comparing against PollInformation.type.
	 */
	public static final int QID_TYPE_REG = 1668441447;
	public static final int QID_TYPE_PURCHASE = 1668314482;
	public static final int QID_TYPE_LOGIN = 1668050791;
	/**
	 * Message codes for the Handler, routed by _handleMsg. Each send of these ids comes right
	 * after a removeMessages for the same id, so at most one message of each kind is pending.
	 */
	private static final int MSG_CHECK_SINGLE = 0x3E9;
	private static final int MSG_UPDATE_LICENSE = 0x3EA;
	private Context _ctx;
	private P2PSMgr _mgr;
	/**
	 * Equals _rootUrl unless the five-argument constructor gets a non-empty value; only
	 * registerAccount sends its request here.
	 */
	private String _rootUrl;
	private String _rootReg;
	private String _appId;
	private SharedPreferences _sp;
	/**
	 * Starts true so the first getCurrentAccountInfo call reads preferences; saveAccount and
	 * logout set it again to invalidate _cachedAccountInfo.
	 */
	private boolean _accountInfoChanged = true;
	private AccountInfo _cachedAccountInfo;
	private String _deviceId;
	private ResetableTime _serverTime;
	/**
	 * Hash of the first signing certificate, mixed into the hardware print; it stays 0, along with
	 * _packageName and _appVersion, if the package lookup fails.
	 */
	private int _appHashCode;
	private String _packageName;
	private int _appVersion;
	/**
	 * Timestamps of the last login, registration, refresh or save, on the monotonic and the wall
	 * clock; needRefreshLicense treats zero in either one as never refreshed.
	 */
	private long _licenseRefreshTimeNS;
	private long _licenseRefreshTimeMS;

	private Handler _handler;
	private ListenerHelper _licenseUpdateListeners = new ListenerHelper();
	private ListenerHelper1<Boolean> _singlePlayListeners = new ListenerHelper1<Boolean>();
	/**
	 * _autoUpdateLicense is the requested state; _autoUpdatingLicense is true only while a refresh
	 * started by _autoCheckLicense waits for its callback, so a second refresh is not started
	 * meanwhile.
	 */
	private boolean _autoUpdatingLicense = false;
	private boolean _autoUpdateLicense = false;
	private IOnLicenseUpdate _onLicenseUpdate;
	private IOnSinglePlay _singlePlayCB;

	/**
	 * Single-play state: _checkSingleRunning blocks overlapping checks, _enableCheckSingle gates
	 * rescheduling and callbacks, and _ownPlay is sent to the server and replaced by its answer.
	 */
	private boolean _checkSingleRunning;
	private boolean _enableCheckSingle;
	private long _checkSingleCount;
	private boolean _ownPlay;
	private String _ua;
	/**
	 * Holds product_config.vms_marquee_text from the latest login-state response that carried it,
	 * or whatever setMessage stored.
	 */
	private String _message;

	public String getUA() {
		return _ua;
	}

	public void setUA(String value) {
		_ua = value;
	}

	public String getMessage() {
		return _message;
	}

	public void setMessage(String value) {
		_message = value;
	}

	/**
	 * Must run on a thread with a Looper, because the Handler binds to the calling thread. The
	 * stored device id is reused when it has 32 characters; otherwise a random UUID without
	 * dashes, which is exactly 32 hex digits, replaces it and is committed.
	 */
	public TVUMLicense(Context ctx, P2PSMgr mgr, String rootUrl, String appId) {
		try {
			PackageInfo packageInfo = ctx.getPackageManager()
					.getPackageInfo(
							ctx.getPackageName(),
							PackageManager.GET_SIGNATURES);
			_appHashCode = packageInfo.signatures[0].hashCode();
			_packageName = ctx.getPackageName();
			_appVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		_ctx = ctx;
		_mgr = mgr;
		_rootUrl = rootUrl;
		_rootReg = rootUrl;
		_appId = appId;
		_sp = ctx.getSharedPreferences("UserLicense", Context.MODE_PRIVATE);
		_deviceId = _sp.getString("device_id", "");
		_serverTime = new ResetableTime();
		if (_deviceId == null || _deviceId.length() != 32) {
			_deviceId = UUID.randomUUID().toString().replaceAll("-", "");
			_sp.edit().putString("device_id", _deviceId).commit();
		}
		// Seeds the server clock from the stored account. serverTime is in seconds, so a stored
		// 1600000000 resets the clock to 1600000000000 ms, but only when the current reading is
		// below the fixed threshold or behind that value.
		AccountInfo account = getCurrentAccountInfo();
		if (account != null && account.serverTime != 0) {
			if (_serverTime.getTime() < 1505800000000L
					|| _serverTime.getTime() < account.serverTime * 1000) {
				_serverTime.reset(account.serverTime * 1000);
			}
		}
		// Every delayed task comes through here; returning true marks the message as handled.
		_handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				_handleMsg(msg);
				return true;
			}
		});
	}

	public TVUMLicense(Context ctx, P2PSMgr mgr, String rootUrl, String appId,
			String rootReg) {
		this(ctx, mgr, rootUrl, appId);
		// A null or empty rootReg keeps registration requests on rootUrl.
		if (rootReg != null && !"".equals(rootReg)) {
			_rootReg = rootReg;
		}
	}

	/**
	 * 设置许可信息更新进行回调
	 * 
	 * @param licenseUpdate
	 *            设置的回调函数接口
	 */
	public void setOnLicenseUpdate(IOnLicenseUpdate licenseUpdate) {
		_onLicenseUpdate = licenseUpdate;
	}

	/**
	 * 注册许可信息的更新回调
	 * 
	 * @param licenseUpdate
	 *            注册的回调函数接口
	 * @return 回调的编号
	 */
	public int addLicenseUpdateListener(IListener licenseUpdate) {
		return _licenseUpdateListeners.addHandler(licenseUpdate);
	}

	/**
	 * 删除许可信息注册的更新回调
	 * 
	 * @param handlerID
	 *            注册的回调编号
	 * @return 是否成功
	 */
	public boolean removeLicenseUpdateListener(int handlerID) {
		return _licenseUpdateListeners.removeHandler(handlerID);
	}

	public int addSinglePlayListener(IListener1<Boolean> listener) {
		return _singlePlayListeners.addHandler(listener);
	}

	public boolean removeSinglePlayListener(int listenerID) {
		return _singlePlayListeners.removeHandler(listenerID);
	}

	/**
	 * 开启或关闭自动更新许可信息
	 * 
	 * @param autoUpdate
	 *            开启或关闭
	 */
	public void startAutoLicenseUpdate(boolean autoUpdate) {
		// Calling with the current state does nothing. Pending update messages are always dropped;
		// enabling starts a check at once unless a refresh is already running, and that refresh
		// re-arms the timer when it completes.
		if (_autoUpdateLicense == autoUpdate)
			return;
		_autoUpdateLicense = autoUpdate;
		_handler.removeMessages(MSG_UPDATE_LICENSE);
		if (autoUpdate && !_autoUpdatingLicense) {
			_autoCheckLicense();
		}
	}

	/**
	 * Polls every 60 seconds while auto update is on. If the last refresh is under ten minutes old
	 * it only re-arms; otherwise it runs updateCurrentLicenseInfo and re-arms from the callback on
	 * error and on success alike, so a failing server is tried again on the next tick.
	 */
	private void _autoCheckLicense() {
		if (_autoUpdatingLicense) {
			return;
		}
		if (!needRefreshLicense()) {
			_handler.removeMessages(MSG_UPDATE_LICENSE);
			if (_autoUpdateLicense) {
				_handler.sendEmptyMessageDelayed(MSG_UPDATE_LICENSE, 60000);
			}
			return;
		}
		_autoUpdatingLicense = true;
		updateCurrentLicenseInfo(new IOnLogin() {

			private void afterUpdate() {
				_autoUpdatingLicense = false;
				_handler.removeMessages(MSG_UPDATE_LICENSE);
				if (_autoUpdateLicense) {
					_handler.sendEmptyMessageDelayed(MSG_UPDATE_LICENSE, 60000);
				}
			}

			@Override
			public void onError(String code, String msg) {
				afterUpdate();
			}

			@Override
			public void onLogin(AccountInfo account) {
				afterUpdate();
			}

		});
	}

	public ResetableTime getServerTime() {
		return _serverTime;
	}

	public String getDeviceId() {
		return _deviceId;
	}

	/**
	 * 判断是否需要刷新许可信息，如果超过10分钟或者上次刷新许可信息的时间被修改时，返回true
	 * 
	 * @return
	 */
	public boolean needRefreshLicense() {
		// Both clocks are compared, so a change to the wall clock alone also forces a refresh, and
		// Math.abs counts a clock set backwards too. Example: refreshed at wall time 1,000,000 ms,
		// then the clock is set to 100,000 ms; the difference of 900,000 exceeds 600,000, so the
		// result is true.
		long currentNS = System.nanoTime();
		long currentMS = System.currentTimeMillis();
		if (_licenseRefreshTimeMS == 0 || _licenseRefreshTimeNS == 0) {
			return true;
		}
		if (Math.abs(currentNS - _licenseRefreshTimeNS) > 10 * 60 * 1000000000L) {
			return true;
		}
		if (Math.abs(currentMS - _licenseRefreshTimeMS) > 10 * 60 * 1000) {
			return true;
		}
		return false;
	}

	private void _updateRefreshTime() {
		_licenseRefreshTimeNS = System.nanoTime();
		_licenseRefreshTimeMS = System.currentTimeMillis();
	}

	private void _handleMsg(Message msg) {
		switch (msg.what) {
		case MSG_CHECK_SINGLE:
			_checkSingle();
			break;
		case MSG_UPDATE_LICENSE:
			_autoCheckLicense();
			break;
		}

	}

	/**
	 * Internal callback pair: onJSON only for responses whose code is OK, onError for transport
	 * failures, server failures and non-OK codes.
	 */
	private interface IOnJSON {
		void onJSON(JSONObject json);

		void onError(String code, String message);
	}

	/**
	 * Plain concatenation; every path passed in begins with a slash, so the prefix should have no
	 * trailing one.
	 */
	private void readNetworkJSON(String prefix, String path,
			final IOnJSON callback) {
		getNetworkJSON(prefix + path, callback);
	}

	/**
	 * Turns a raw body into one callback. Null or empty bytes give SERVER I/O ERROR, unparsable
	 * text gives UNKNOWN SERVER RESPONSE ERROR, and a missing code counts as ERROR. Example:
	 * {"code":"AUTH","msg":"x"} gives onError("AUTH","x"), and only code OK reaches onJSON.
	 */
	private static void _handleJSON(byte[] bytes, IOnJSON cb) {
		JSONObject json;
		if (null == bytes || bytes.length == 0) {
			cb.onError("SERVER", "SERVER I/O ERROR");
			return;
		}
		try {
			String text = new String(bytes, "UTF8");
			json = new JSONObject(text);
		} catch (Throwable e) {
			e.printStackTrace();
			cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
			return;
		}
		String result = json.optString("code", "ERROR");
		if (result == null) {
			result = "ERROR";
		}
		String message = json.optString("msg", "UNKNOWN ERROR");
		if (message == null) {
			message = "UNKNOWN ERROR";
		}
		if (!result.equals("OK")) {
			cb.onError(result, message);
			return;
		}
		cb.onJSON(json);
	}

	/**
	 * statusCode stays -1 when no HTTP status could be read; result stays null when no body was
	 * read.
	 */
	static class HttpResult {
		public String result = null;
		public int statusCode = -1;

		public HttpResult() {
		}
	}

	/**
	 * Blocking request; callers reach it only through requestNetworkJSON, which runs it through
	 * BackgroundTask. Exceptions are printed, not thrown, so failure shows up only in the returned
	 * fields.
	 */
	static HttpResult httpRequest(String method, String url,
			Map<String, String> postData) {
		HttpResult result = new HttpResult();
		URLConnection conn = null;
		OutputStream outStream = null;
		InputStream inStream = null;
		StringBuilder payload = null;

		try {
			URL u = new URL(url);
			conn = u.openConnection();
			// Only HTTP and HTTPS connections are handled; any other kind falls into the catch and
			// leaves result null with statusCode -1.
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection urlConnection = (HttpURLConnection) conn;
				urlConnection.setRequestMethod(method);
				urlConnection.setConnectTimeout(20000);
				if (postData != null) {
					urlConnection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");
					urlConnection.setDoOutput(true);
				}
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.connect();
				// The form body is written after connect(); entries are joined as key=value pairs
				// with both sides URL-encoded, in the map's iteration order.
				if (postData != null) {
					payload = new StringBuilder();
					for (Map.Entry<String, String> entry : postData.entrySet()) {
						if (payload.length() != 0) {
							payload.append('&');
						}
						payload.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
						payload.append('=');
						payload.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}
					outStream = conn.getOutputStream();
					byte[] bytes = payload.toString().getBytes("UTF-8");
					outStream.write(bytes);
					outStream.flush();
					outStream.close();
				}
				inStream = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inStream));
				StringBuffer buffer = new StringBuffer();
				String line;
				// readLine drops line breaks, so a multi-line response reaches the JSON parser
				// joined into one line.
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				String s = buffer.toString();
				result.result = s;
			} else {
				throw new IOException("Not supported connection type");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The status is read in finally so it is known even when reading the body threw, as
			// HttpURLConnection does for error statuses. A 404 gives statusCode 404 with result
			// null, while a failed connect makes getResponseCode throw and leaves -1.
			try {
				if (conn != null && conn instanceof HttpURLConnection) {
					result.statusCode = ((HttpURLConnection) conn)
							.getResponseCode();
				}
			} catch (Exception e) {
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Runs httpRequest through BackgroundTask and classifies the outcome in its listener before
	 * any JSON parsing.
	 */
	private static void requestNetworkJSON(final String method,
			final String url, final Map<String, String> postData,
			final IOnJSON cb) {
		BackgroundTask.execute(new BackgroundTask.RunnableWithResult<HttpResult>() {
			@Override
			public HttpResult run() {
				return httpRequest(method, url, postData);
			}
		}, new IListener1<HttpResult>() {
			@Override
			public void onListen(HttpResult result) {
				// Example: statusCode -1 gives NETWORK with an empty message; statusCode 500 gives
				// SERVER with the body text; only 200 goes on to _handleJSON.
				if (result.statusCode == -1) {
					if (result.result == null) {
						result.result = "";
					}
					cb.onError("NETWORK", result.result);
					return;
				} else if (result.statusCode != 200) {
					if (result.result == null) {
						result.result = "";
					}
					cb.onError("SERVER", result.result);
					return;
				}
				byte[] bytes = null;
				if (result.result != null) {
					try {
						bytes = result.result.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				_handleJSON(bytes, cb);
			}
		});
	}

	private static void postNetworkJSON(String url,
			Map<String, String> postData, final IOnJSON cb) {
		requestNetworkJSON("POST", url, postData, cb);
	}

	private static void getNetworkJSON(final String url, final IOnJSON cb) {
		requestNetworkJSON("GET", url, null, cb);
	}

	/**
	 * Records its creation moment on the monotonic clock, so lifeTime counts down in whole seconds
	 * no matter how the wall clock changes.
	 */
	public static class Qid {
		private String _qid;
		private int _maxAge;
		private long _createTime;

		protected Qid(String qid, int maxAge) {
			_qid = qid;
			_maxAge = maxAge;
			_createTime = System.nanoTime();
		}

		/**
		 * 得到Qid的字符串
		 * 
		 * @return Qid的字符串
		 */
		public String getQid() {
			return _qid;
		}

		/**
		 * 当前Qid的剩余生存时间
		 * 
		 * @return 剩余的生存时间
		 */
		public int lifeTime() {
			// Example: maxAge 300 and 120.7 s elapsed gives 300 - 120 = 180. The value keeps
			// falling below zero once the code has expired.
			return _maxAge - (int) ((System.nanoTime() - _createTime) / 1000000000L);
		}
	}

	public interface IOnQid {
		/**
		 * 申请Qid的发生错误
		 * 
		 * @param code
		 *            错误码
		 * @param message
		 *            错误信息
		 */
		void onError(String code, String message);

		/**
		 * 申请Qid成功
		 * 
		 * @param qid
		 *            Qid 信息
		 */
		void onQid(Qid qid);
	};

	/**
	 * 申请一个注册的二维码
	 * 
	 * @param cb
	 */
	public void allocateRegisterQid(final IOnQid cb) {
		// A response without maxAge, or with an empty id, is reported as a SERVER error instead of
		// producing a Qid.
		readNetworkJSON(_rootUrl, "/poll.sjs?req=reg", new IOnJSON() {
			@Override
			public void onJSON(JSONObject json) {
				String qid = json.optString("id", "");
				int maxAge = json.optInt("maxAge", -1);
				if (maxAge == -1 || qid == null || qid.equals("")) {
					cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
					return;
				}
				cb.onQid(new Qid(qid, maxAge));
			}

			@Override
			public void onError(String code, String message) {
				cb.onError(code, message);
			}
		});
	}

	/**
	 * 申请购买的二维码
	 * 
	 * @param cb
	 */
	public void allocatePurchaseQid(final IOnQid cb) {
		// Same validation as allocateRegisterQid, for the purchase request.
		readNetworkJSON(_rootUrl, "/poll.sjs?req=purchase", new IOnJSON() {
			@Override
			public void onJSON(JSONObject json) {
				String qid = json.optString("id", "");
				int maxAge = json.optInt("maxAge", -1);
				if (maxAge == -1 || qid == null || qid.equals("")) {
					cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
					return;
				}
				cb.onQid(new Qid(qid, maxAge));
			}

			@Override
			public void onError(String code, String message) {
				cb.onError(code, message);
			}
		});
	}

	/**
	 * 申请一个扫描登录的二维码
	 * 
	 * @param cb
	 */
	public void allocateLoginQid(final IOnQid cb) {
		// Same validation as allocateRegisterQid, for the login request.
		readNetworkJSON(_rootUrl, "/poll.sjs?req=login", new IOnJSON() {
			@Override
			public void onJSON(JSONObject json) {
				String qid = json.optString("id", "");
				int maxAge = json.optInt("maxAge", -1);
				if (maxAge == -1 || qid == null || qid.equals("")) {
					cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
					return;
				}
				cb.onQid(new Qid(qid, maxAge));
			}

			@Override
			public void onError(String code, String message) {
				cb.onError(code, message);
			}
		});
	}

	/**
	 * end is derived from status by pollQid; state is null when the response has no object under
	 * that key.
	 */
	public static class PollInformation {
		public String id;
		public int maxAge;
		public int status;
		public int type;
		public JSONObject state;
		public boolean end;
	};

	public interface IOnPoll {
		/**
		 * 查询时发生错误
		 * 
		 * @param code
		 * @param message
		 */
		void onError(String code, String message);

		/**
		 * 查询的结果
		 * 
		 * @param info
		 *            查询的结果
		 */
		void onPoll(PollInformation info);
	};

	/**
	 * 查询当前二维码信息
	 * 
	 * @param qid
	 *            需要查询的二维码信息
	 * @param cb
	 */
	public void pollQid(String qid, final IOnPoll cb) {
		// Unlike allocation, maxAge is optional here and a missing one stays -1 in the result,
		// while a missing status, type or id is a SERVER error.
		readNetworkJSON(_rootUrl, "/poll.sjs?qid=" + qid, new IOnJSON() {

			@Override
			public void onJSON(JSONObject json) {
				String qid = json.optString("id", "");
				int maxAge = json.optInt("maxAge", -1);
				int type = json.optInt("type", -1);
				int status = json.optInt("status", -1);
				JSONObject state = json.optJSONObject("state");
				if (status == -1 || type == -1 || qid == null || qid.equals("")) {
					cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
					return;
				}
				// True for both QID_STATUS_ERROR and QID_STATUS_DONE, the two values at the top of
				// the int range.
				boolean isEnd = status >= QID_STATUS_ERROR;
				PollInformation info = new PollInformation();
				info.id = qid;
				info.maxAge = maxAge;
				info.status = status;
				info.state = state;
				info.type = type;
				info.end = isEnd;
				cb.onPoll(info);
			}

			@Override
			public void onError(String code, String message) {
				cb.onError(code, message);
			}

		});
	}

	public interface IOnAPIResult {
		/**
		 * 发生错误
		 * 
		 * @param code
		 *            错误码
		 * @param message
		 *            错误信息
		 */
		void onError(String code, String message);

		/**
		 * 请求成功
		 * 
		 * @param json
		 *            请求的信息
		 */
		void onSuccess(JSONObject json);
	};

	/**
	 * A request_logout flag clears the stored login but still reports success with the full JSON.
	 */
	private void sendRequestAndGetResult(String requestUrl,
			final IOnAPIResult cb) {
		readNetworkJSON(_rootUrl, requestUrl, new IOnJSON() {
			@Override
			public void onJSON(JSONObject json) {
				if (json.optBoolean("request_logout", false)) {
					logout();
					cb.onSuccess(json);
					return;
				}
				cb.onSuccess(json);
			}

			@Override
			public void onError(String code, String message) {
				cb.onError(code, message);
			}
		});
	}

	private void sendRequestAndFetchLoginState(String request,
			final IOnLogin cb) {
		sendRequestAndFetchLoginState(_rootUrl, request, cb);
	}

	private void sendRegRequestAndFetchLoginState(String request,
			final IOnLogin cb) {
		sendRequestAndFetchLoginState(_rootReg, request, cb);
	}

	/**
	 * Parses a login-state response and updates server time and marquee text as side effects. The
	 * AccountInfo is handed to cb without being saved; callers such as updateCurrentLicenseInfo
	 * merge it and save it.
	 */
	private void sendRequestAndFetchLoginState(String root, String request,
			final IOnLogin cb) {
		readNetworkJSON(root, request, new IOnJSON() {
			@Override
			public void onJSON(JSONObject json) {
				AccountInfo info = null;
				try {
					// request_logout takes priority over any account data in the same response:
					// the session is cleared and REQUEST_LOGOUT is reported.
					if (json.optBoolean("request_logout", false)) {
						logout();
						cb.onError("REQUEST_LOGOUT", "");
						return;
					}
					// Parse failures, such as a products entry missing a required key, become a
					// SERVER error.
					info = AccountInfo.fromJSON(json, true);
				} catch (Throwable e) {
					cb.onError("SERVER", "UNKNOWN SERVER RESPONSE");
					return;
				}
				// server_time is in seconds; the clock is reset in milliseconds, and
				// onServerTimeUpdate gets the seconds value on the handler thread.
				final long t = json.optLong("server_time", 0);
				if (t != 0) {
					_serverTime.reset(t * 1000);
					_handler.post(new Runnable() {
						@Override
						public void run() {
							if (_onLicenseUpdate != null)
								_onLicenseUpdate.onServerTimeUpdate(t);
						}
					});
				}
				AccountInfo account = null;

				try {
					// The marquee text is copied only when the response has a product_config with
					// that key; otherwise the previous _message is kept.
					if (null != info && null != info.product_config) {
						account = info;
						if (account.product_config.has("vms_marquee_text")) {
							_message = account.product_config
									.getString("vms_marquee_text");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				cb.onLogin(info);
			}

			@Override
			public void onError(String code, String message) {
				cb.onError(code, message);
			}

		});
	}

	/**
	 * 加载产品信息
	 * 
	 * @param pid
	 *            产品ID
	 * @param cb
	 */
	public void loadDefaultProductConfig(String pid,
			final IListener2<Error, ProductConfig> cb) {
		// An empty parsed config counts as a bad response; on success a no-argument Error is
		// passed alongside the config.
		sendRequestAndGetResult("/product_config.sjs?appId=" + _appId + "&pid="
				+ pid, new IOnAPIResult() {

			@Override
			public void onError(String code, String message) {
				cb.onListen(new Error(code, message), null);
			}

			@Override
			public void onSuccess(JSONObject json) {
				ProductConfig config = new ProductConfig(json);
				if (config.empty()) {
					cb.onListen(new Error("SERVER",
							"Invalid server response"), null);
				} else {
					cb.onListen(new Error(), config);
				}
			}

		});
	}

	public interface IOnLogin {
		/**
		 * 登陆时发生错误
		 * 
		 * @param code
		 *            错误码
		 * @param message
		 *            错误信息
		 */
		void onError(String code, String message);

		/**
		 * 登录成功
		 * 
		 * @param info
		 *            账户信息
		 */
		void onLogin(AccountInfo info);
	}

	/**
	 * 使用账号密码登陆
	 * 
	 * @param account
	 *            登陆的账号
	 * @param password
	 *            登录的密码
	 * @param qid
	 *            登录的二维码信息
	 * @param cb
	 *            登录的回调
	 */
	public void login(String account, String password, String qid,
			final IOnLogin cb) {
		// Any stored login is cleared and the refresh time stamped before the request, so a failed
		// login leaves the device logged out. A null account or password is sent as empty, and qid
		// is appended only when it is non-empty.
		logout();
		_updateRefreshTime();
		if (password == null) {
			password = "";
		}
		if (account == null) {
			account = "";
		}
		String requestUrl, qidUrl = "";
		if (qid != null && !qid.equals("")) {
			qidUrl = "&qid=" + qid;
		}
		requestUrl = "/logon.sjs?from_app=1&account=" + URLEncoder.encode(account)
				+ "&password=" + URLEncoder.encode(password) + "&app_id="
				+ _appId + "&device_id=" + _deviceId + qidUrl;
		sendRequestAndFetchLoginState(requestUrl, cb);
	}

	/**
	 * Consulted only when an account has more than one product; returning null, an empty string or
	 * an unknown cid falls back to the first product.
	 */
	public interface IOnChooseProduct {
		/**
		 * 当账户下拥有多个产品信息时，由此函数返回需要登录的产品的id。
		 */
		String onChooseProduct(AccountInfo account);
	}

	/**
	 * 登录到某个选择的产品账户下
	 * 
	 * @param account
	 *            登陆的账号
	 * @param password
	 *            登录的密码
	 * @param ocp
	 *            登录产品的回调
	 * @param cb
	 *            登录结果回调
	 */
	public void loginToProduct(final String account, String password,
			final IOnChooseProduct ocp, final IOnLogin cb) {
		// Logs in by account, picks one product, then refreshes that product's session and merges
		// it into the account result before calling cb.
		login(account, password, "", new IOnLogin() {
			@Override
			public void onError(String code, String message) {
				cb.onError(code, message);
			}

			@Override
			public void onLogin(final AccountInfo aTotal) {
				if (aTotal.products == null || aTotal.products.length == 0) {
					cb.onError("NO_PRODUCT",
							"There is no product for this account");
					return;
				}
				String cid = "";
				String pid = "";
				if (aTotal.products.length > 1 && ocp != null) {
					cid = ocp.onChooseProduct(aTotal);
					if (cid != null && !cid.isEmpty()) {
						for (int i = 0; i < aTotal.products.length; ++i) {
							if (cid.equals(aTotal.products[i].cid)) {
								pid = aTotal.products[i].pid;
							}
						}
					}
				}
				// Example: products A/p1 and B/p2 with a chooser that returns C: no pid matches,
				// so cid A and pid p1 are used. When several entries share the chosen cid, the
				// last one's pid wins.
				if (pid.isEmpty()) {
					cid = aTotal.products[0].cid;
					pid = aTotal.products[0].pid;
				}
				// When aTotal holds account tokens, refreshAccount sends the account refresh token
				// with this cid, and pid is not sent because product_id is set.
				refreshAccount(aTotal, cid, pid, new IOnLogin() {
					@Override
					public void onError(String code, String message) {
						cb.onError(code, message);
					}

					@Override
					public void onLogin(AccountInfo a2) {
						// Merging the product-level answer into aTotal gives the caller both token
						// pairs in one object.
						aTotal.updateAccountInfo(a2);
						cb.onLogin(aTotal);
					}
				});
			}
		});
	}

	/**
	 * 使用产品的ID和密码登陆
	 * 
	 * @param cid
	 *            登陆的产品ID
	 * @param password
	 *            登录的密码
	 * @param hardware
	 *            硬件信息
	 * @param qid
	 *            扫码的二维码信息
	 * @param cb
	 *            登录回调
	 */
	public void loginByCid(String cid, String password, String hardware,
			String qid, final IOnLogin cb) {
		// Same flow as login, but keyed by product id, with the hardware string and the app
		// version code added.
		logout();
		_updateRefreshTime();
		if (password == null) {
			password = "";
		}
		if (hardware == null) {
			hardware = "";
		}
		if (cid == null) {
			cid = "";
		}
		String requestUrl, qidUrl = "";
		if (qid != null && !qid.equals("")) {
			qidUrl = "&qid=" + qid;
		}
		requestUrl = "/logon.sjs?from_app=1&cid=" + URLEncoder.encode(cid)
				+ "&password=" + URLEncoder.encode(password)
				+ "&hardware=" + URLEncoder.encode(hardware) + "&app_id="
				+ _appId + "&device_id=" + _deviceId + qidUrl;
		requestUrl += "&ver=" + _appVersion;
		sendRequestAndFetchLoginState(requestUrl, cb);
	}

	/**
	 * Unlike loginByCid, this neither logs out nor stamps the refresh time, so it checks a
	 * password without touching the stored session; the answer is still parsed as login state.
	 */
	public void validatePasswordByCid(String cid, String password,
			final IOnLogin cb) {
		if (password == null) {
			password = "";
		}
		if (cid == null) {
			cid = "";
		}
		String requestUrl;
		requestUrl = "/logon.sjs?from_app=1&cid=" + URLEncoder.encode(cid)
				+ "&password=" + URLEncoder.encode(password) + "&app_id="
				+ _appId + "&device_id=" + _deviceId;
		requestUrl += "&ver=" + _appVersion;
		sendRequestAndFetchLoginState(requestUrl, cb);
	}

	/**
	 * 对产品ID进行充值
	 * 
	 * @param sn
	 *            充值的SN码
	 * @param cb
	 *            充值的回调
	 */
	public void chargeCid(final String sn, final IOnLogin cb) {
		// Requires a stored account with customer info. The error path is posted to the handler,
		// so cb is not called before chargeCid returns.
		final AccountInfo account = getCurrentAccountInfo();
		if (null == account
				|| !account.hasCustomerInfo()) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					cb.onError("NO_ACCOUNT_INFO",
							"Does not have account info");
				}
			});
			return;
		}
		String requestUrl;
		String realSN = sn == null ? "" : sn;
		requestUrl = "/chargesn.sjs?cid=" + URLEncoder.encode(account.cid)
				+ "&no=" + URLEncoder.encode(realSN) + "&app_id=" + _appId
				+ "&device_id=" + _deviceId;
		sendRequestAndFetchLoginState(requestUrl, cb);
	}

	/**
	 * 使用SN码进行注册
	 * 
	 * @param sn
	 *            注册的SN码
	 * @param password
	 *            注册的密码
	 * @param cb
	 *            注册回调
	 */
	public void registerByNo(String sn, String password, final IOnLogin cb) {
		// Clears the session first, like login; null serial or password is sent as empty.
		logout();
		_updateRefreshTime();
		if (password == null) {
			password = "";
		}
		if (sn == null) {
			sn = "";
		}
		String requestUrl;
		requestUrl = "/regsn.sjs?no=" + URLEncoder.encode(sn)
				+ "&password=" + URLEncoder.encode(password) + "&app_id="
				+ _appId + "&device_id=" + _deviceId;
		sendRequestAndFetchLoginState(requestUrl, cb);
	}

	/**
	 * 使用购买链接注册
	 * 
	 * @param productID
	 *            需要注册的产品
	 * @param purchaseID
	 *            购买的ID
	 * @param password
	 *            注册的密码
	 * @param qid
	 *            注册的二维码信息
	 * @param cb
	 *            注册的回调
	 */
	public void registerCid(String productID, String purchaseID,
			String password, String qid, final IOnLogin cb) {
		// Registration through a purchase: the serial is fixed at 0, and the product and purchase
		// ids identify the registration instead.
		logout();
		_updateRefreshTime();
		if (password == null) {
			password = "";
		}
		String requestUrl;
		requestUrl = "/regsn.sjs?" + "no=0" + "&password="
				+ URLEncoder.encode(password) + "&app_id=" + _appId
				+ "&device_id=" + _deviceId;
		requestUrl += "&product_id=" + productID;
		requestUrl += "&rid=" + purchaseID;
		if (qid != null && !qid.isEmpty()) {
			requestUrl += "&qid=" + qid;
		}
		sendRequestAndFetchLoginState(requestUrl, cb);
	}

	/**
	 * 使用账号信息进行注册
	 * 
	 * @param account
	 *            注册的账号
	 * @param password
	 *            注册的密码
	 * @param rid
	 *            注册的Rid
	 * @param product_id
	 *            注册的产品ID
	 * @param qid
	 *            二维码信息
	 * @param cb
	 *            注册的回调接口
	 */
	public void registerAccount(String account, String password, String rid,
			String product_id, String qid, final IOnLogin cb) {
		// The only request sent to _rootReg instead of _rootUrl.
		logout();
		_updateRefreshTime();
		if (password == null) {
			password = "";
		}
		if (account == null) {
			account = "";
		}
		String requestUrl, qidUrl = "";
		if (qid != null && !qid.equals("")) {
			qidUrl = "&qid=" + qid;
		}
		requestUrl = "/register.sjs?from_app=1&account="
				+ URLEncoder.encode(account) + "&password="
				+ URLEncoder.encode(password) + "&app_id=" + _appId
				+ "&product_id=" + product_id + "&device_id=" + _deviceId
				+ "&rid=" + rid + qidUrl;
		sendRegRequestAndFetchLoginState(requestUrl, cb);
	}

	/**
	 * 刷新账号信息
	 * 
	 * @param account
	 *            账号信息
	 * @param product_id
	 *            更新的产品ID
	 * @param pid
	 *            产品的PID
	 * @param cb
	 *            更新的回调
	 */
	public void refreshAccount(AccountInfo account, String product_id,
			String pid, final IOnLogin cb) {
		// Every early failure is posted to the handler as NO_ACCOUNT_INFO, so cb is never called
		// before this method returns. Accounts with neither complete account info nor customer
		// info are refused.
		if (account == null) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					cb.onError("NO_ACCOUNT_INFO",
							"Does not have account info");
				}
			});
			return;
		}
		if (!account.hasAccountInfo() && !account.hasCustomerInfo()) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					cb.onError("NO_ACCOUNT_INFO",
							"Does not have account info");
				}
			});
			return;
		}
		String refreshToken;
		_updateRefreshTime();
		// Token choice. With no product_id, account tokens are preferred and no cid is sent, while
		// a customer-only account uses its own cid and cid token. With a product_id, the cid token
		// is used only for a customer-only account refreshing its own cid; otherwise account
		// tokens are required.
		if (product_id == null || product_id.equals("")) {
			if (account.hasAccountInfo()) {
				product_id = null;
				refreshToken = account.account_refresh_token;
			} else {
				product_id = account.cid;
				refreshToken = account.cid_refresh_token;
			}
		} else {
			if (account.hasCustomerInfo() && product_id.equals(account.cid)
					&& !account.hasAccountInfo()) {
				refreshToken = account.cid_refresh_token;
			} else if (!account.hasAccountInfo()) {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						cb.onError("NO_ACCOUNT_INFO",
								"Does not have current account info");
					}
				});
				return;
			} else {
				refreshToken = account.account_refresh_token;
			}
		}
		if (refreshToken == null || refreshToken.equals("")) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					cb.onError("NO_ACCOUNT_INFO",
							"Does not have current account info");
				}
			});
			return;
		}
		String requestUrl = "/refresh.sjs?refresh_token="
				+ URLEncoder.encode(refreshToken);
		if (product_id != null) {
			requestUrl += "&cid=" + product_id;
		}
		requestUrl += "&device_id=" + _deviceId + "&app_id=" + _appId;
		// pid is sent only for account-level refreshes. Example: account tokens, product_id null
		// and pid p1 give /refresh.sjs?refresh_token=T&device_id=D&app_id=A&product_id=p1&ver=V.
		if (pid != null && product_id == null)
			requestUrl += "&product_id=" + pid;
		requestUrl += "&ver=" + _appVersion;
		sendRequestAndFetchLoginState(requestUrl, cb);
	}

	/**
	 * 得到当前的账号信息
	 * 
	 * @return 账号信息
	 */
	public AccountInfo getCurrentAccountInfo() {
		// Reads through a cache invalidated by _accountInfoChanged; a null result is cached too,
		// so storage is not read again until saveAccount or logout. Stored JSON is accepted only
		// when the MD5 of the JSON with the device id appended equals the saved integrity value.
		try {
			if (!_accountInfoChanged) {
				return _cachedAccountInfo;
			}
			_accountInfoChanged = false;
			_cachedAccountInfo = null;
			String accountInfo = _sp.getString("AccountInfo", "");
			if (accountInfo == null || accountInfo.equals("")) {
				return null;
			}
			String integrity = _sp.getString("AccountInfoIntegrity", "");
			if (integrity == null || integrity.isEmpty()) {
				return null;
			}
			if (!MD5Util.MD5(accountInfo + _deviceId).equals(integrity)) {
				return null;
			}
			return _cachedAccountInfo = AccountInfo
					.fromJSON(new JSONObject(accountInfo), false);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 得到最后一次登录的账号
	 * 
	 * @return 账号信息
	 */
	public String getLastAccount() {
		return _sp.getString("LastAccount", null);
	}

	/**
	 * 得到最后一次登录的产品ID
	 * 
	 * @return 产品ID
	 */
	public String getLastCid() {
		// Falls back to the uid entry in the preferences file named "UserLicense " with a trailing
		// space, which is a different file from the one the constructor opens; logout writes null
		// to that entry.
		String value = _sp.getString("LastCid", null);
		if (value == null) {
			SharedPreferences sp = _ctx.getSharedPreferences("UserLicense ",
					Context.MODE_PRIVATE);
			value = sp.getString("uid", null);
		}
		return value;
	}

	/**
	 * 得到老的CID
	 * 
	 * @return
	 */
	public String getOldVersionCid() {
		SharedPreferences sp = _ctx.getSharedPreferences("UserLicense ",
				Context.MODE_PRIVATE);
		return sp.getString("uid", null);
	}

	/**
	 * 保存账户信息
	 * 
	 * @param account
	 *            账户信息
	 * @return
	 */
	public boolean saveAccount(AccountInfo account) {
		// Refuses accounts with neither complete account info nor customer info. The JSON and its
		// integrity value are committed in separate edits, then the cache is invalidated and
		// listeners are notified on the handler.
		if (account == null) {
			return false;
		}
		if (!account.hasCustomerInfo() && !account.hasAccountInfo()) {
			return false;
		}
		String jsonStr;
		try {
			JSONObject json = account.toJSON();
			jsonStr = json.toString();
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		_updateRefreshTime();
		_sp.edit().putString("AccountInfo", jsonStr).commit();
		// Must be built exactly as getCurrentAccountInfo checks it: the JSON text followed by the
		// device id.
		String integrity = MD5Util.MD5(jsonStr + _deviceId);
		_sp.edit().putString("AccountInfoIntegrity", integrity).commit();
		// LastAccount and LastCid are overwritten only with non-null values, so a save with only a
		// cid keeps the previous LastAccount.
		if (account.account != null) {
			_sp.edit().putString("LastAccount", account.account).commit();
		}
		if (account.cid != null) {
			_sp.edit().putString("LastCid", account.cid).commit();
		}
		_accountInfoChanged = true;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_onLicenseUpdate != null) {
					_onLicenseUpdate.onLicenseUpdate();
				}
				_licenseUpdateListeners.call();
			}
		});
		return true;
	}

	/**
	 * 更新当前的许可信息
	 * 
	 * @param cb
	 *            许可信息回调
	 */
	public void updateCurrentLicenseInfo(final IOnLogin cb) {
		// Refreshes the stored session: first the account token, then, if a cid is known, the
		// product token. The merged result is saved only if the stored login still matches.
		final AccountInfo currentAccount = getCurrentAccountInfo();
		if (currentAccount == null
				|| (!currentAccount.hasAccountInfo() && !currentAccount
						.hasCustomerInfo())) {
			// With nothing to refresh, the server clock falls back to the device clock, and
			// onServerTimeUpdate gets that time in seconds.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					cb.onError(
							"NO_ACCOUNT_INFO",
							"Does not have account info");
					long time = new Date().getTime();
					_serverTime.reset(time);
					if (_onLicenseUpdate != null) {
						_onLicenseUpdate.onServerTimeUpdate(time / 1000);
					}
				}
			});
			return;
		}
		final AccountInfo account = currentAccount;
		if (account.hasAccountInfo()) {
			refreshAccount(account, null, null, new IOnLogin() {
				@Override
				public void onError(String code, String message) {
					// NOTFOUND and AUTH mean the stored credentials are refused, so the session is
					// cleared; other codes such as NETWORK keep it for a later retry.
					if (code.equals("NOTFOUND") || code.equals("AUTH")) {
						logout();
					}
					cb.onError(code, message);
				}

				@Override
				public void onLogin(final AccountInfo a) {
					account.updateAccountInfo(a);
					if (account.cid != null) {
						// Second step: with a fresh account token, the product session is
						// refreshed by cid.
						refreshAccount(account, account.cid, null, new IOnLogin() {
							@Override
							public void onError(String code, String message) {
								cb.onError(code, message);
							}

							@Override
							public void onLogin(AccountInfo b) {
								account.updateAccountInfo(b);
								AccountInfo current = getCurrentAccountInfo();
								// If the stored login changed while the requests were running, for
								// example through a new login, saving would overwrite it, so the
								// result is dropped as ACCOUNT_CHANGED.
								if (!account.isTheSameAccountAndCustomer(current)) {
									cb.onError("ACCOUNT_CHANGED", "Account info is changed");
									return;
								}
								saveAccount(account);
								cb.onLogin(account);
							}
						});
					} else {
						AccountInfo current = getCurrentAccountInfo();
						if (!account.isTheSameAccountAndCustomer(current)) {
							cb.onError("ACCOUNT_CHANGED", "Account info is changed");
							return;
						}
						saveAccount(account);
						cb.onLogin(account);
					}
				}

			});
		} else {
			refreshAccount(account, account.cid, null, new IOnLogin() {
				@Override
				public void onError(String code, String message) {
					if (code.equals("NOTFOUND") || code.equals("AUTH")) {
						logout();
					}
					cb.onError(code, message);
				}

				@Override
				public void onLogin(AccountInfo a) {
					account.updateAccountInfo(a);
					AccountInfo b = getCurrentAccountInfo();
					if (!account.isTheSameAccountAndCustomer(b)) {
						cb.onError("ACCOUNT_CHANGED", "Account info is changed");
						return;
					}
					saveAccount(account);
					cb.onLogin(account);
				}
			});
		}
	}

	/**
	 * 使用产品ID修改密码
	 * 
	 * @param cid
	 *            产品ID
	 * @param password
	 *            原始密码
	 * @param newPassword
	 *            新的密码
	 * @param cb
	 *            修改回调
	 */
	public void changePasswordForCid(String cid, String password,
			String newPassword, final IOnAPIResult cb) {
		// The hardware print is computed asynchronously and appended last, so the request is sent
		// only after WIFIMac reports. Null passwords leave out their parameters.
		String requestUrl = "/chpwd.sjs?cid=" + URLEncoder.encode(cid == null ? ""
				: cid);
		if (password != null) {
			requestUrl += "&password=" + URLEncoder.encode(password);
		}
		if (newPassword != null) {
			requestUrl += "&new_password=" + URLEncoder.encode(newPassword);
		}

		final String finalRequestUrl = requestUrl;
		getHardwarePrint(new IOnHardwarePrint() {
			@Override
			public void onHardwarePrint(String print) {
				sendRequestAndGetResult(finalRequestUrl + "&hardware=" + print, cb);
			}
		});
	}

	/**
	 * 通过账号修改密码
	 * 
	 * @param account
	 *            修改账号
	 * @param password
	 *            原密码
	 * @param newPassword
	 *            新密码
	 * @param cb
	 *            修改回调
	 */
	public void changePasswordForAccount(String account, String password,
			String newPassword, final IOnAPIResult cb) {
		// Unlike the cid variant, no hardware print is sent.
		String requestUrl = "/chpwd.sjs?account="
				+ URLEncoder.encode(account == null ? "" : account);
		if (password != null) {
			requestUrl += "&password=" + URLEncoder.encode(password);
		}
		if (newPassword != null) {
			requestUrl += "&new_password=" + URLEncoder.encode(newPassword);
		}
		sendRequestAndGetResult(requestUrl, cb);
	}

	/**
	 * 请求账号的密码重置链接
	 * 
	 * @param account
	 *            账号
	 * @param cb
	 *            请求回调
	 */
	public void requestPasswordResetLink(String account, final IOnAPIResult cb) {
		// Sent as a POST form body rather than a query string; _rootUrl is prefixed here because
		// postNetworkJSON takes a full URL.
		String requestUrl = _rootUrl + "/fgpass.sjs";
		Map<String, String> params = new TreeMap<String, String>();
		params.put("account", account);
		postNetworkJSON(requestUrl, params, new IOnJSON() {
			@Override
			public void onJSON(JSONObject json) {
				cb.onSuccess(json);
			}

			@Override
			public void onError(String code, String message) {
				cb.onError(code, message);
			}
		});
	}

	/**
	 * 注销账号
	 */
	public void logout() {
		// Stops single-play checks first, since they read the stored account. Only AccountInfo is
		// removed; the integrity value, LastAccount and LastCid stay, and getCurrentAccountInfo
		// returns null once the JSON is gone.
		stopSinglePlay();
		_sp.edit().remove("AccountInfo").commit();
		_accountInfoChanged = true;
		SharedPreferences sp = _ctx.getSharedPreferences("UserLicense ",
				Context.MODE_PRIVATE);
		sp.edit().putString("uid", null).commit();
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_onLicenseUpdate != null) {
					_onLicenseUpdate.onLicenseUpdate();
				}
				_licenseUpdateListeners.call();
			}
		});
	}

	public interface IOnHardwarePrint {
		void onHardwarePrint(String print);
	};

	/**
	 * 得到硬件指纹
	 * 
	 * @param cb
	 */
	public void getHardwarePrint(final IOnHardwarePrint cb) {
		// The print is the first 16 characters of an MD5 over the signature hash, package name,
		// Wi-Fi MAC, CPU id and eth0 MAC, joined in that order; a missing eth0 MAC adds an empty
		// string. Changing the order or the inputs changes every device's print.
		final String eth0mac = P2PSActivate.getMac("eth0");
		final String realMac = eth0mac != null ? eth0mac : "";
		WIFIMac.getMac(new WIFIMac.IOnGetMac() {
			@Override
			public void onGetMac(String mac) {
				String print = MD5Util.MD5(_appHashCode + _packageName + mac
						+ WIFIMac.getCPUID() + realMac)
						.substring(0, 16);
				cb.onHardwarePrint(print);
			}
		}, _ctx, _handler);
	}

	/**
	 * canPlay is the inverse of the server's own flag.
	 */
	public interface IOnSinglePlay {
		void onSinglePlay(boolean canPlay);
	};

	public void setOnSinglePlay(IOnSinglePlay cb) {
		_singlePlayCB = cb;
	}

	/**
	 * 开始单机播放检查
	 * 
	 * @param clearSingle
	 *            是否清除单机状态
	 */
	public void startSinglePlay(boolean clearSingle) {
		// clearSingle resets _ownPlay, so the next request reports own=false.
		_enableCheckSingle = true;
		_checkSingleCount++;
		if (clearSingle)
			_ownPlay = false;
		_checkSingle();
	}

	/**
	 * 停止单机播放检查
	 */
	public void stopSinglePlay() {
		// A check already in flight still completes, but its callbacks and rescheduling are
		// skipped because _enableCheckSingle is false.
		_enableCheckSingle = false;
		_checkSingleCount++;
		_ownPlay = false;
		_handler.removeMessages(MSG_CHECK_SINGLE);
	}

	/**
	 * The request URL comes from product_config.single. With no account, no access token or no
	 * such URL, it only tries again in 60 seconds.
	 */
	private void _checkSingle() {
		if (_checkSingleRunning) {
			return;
		}
		_handler.removeMessages(MSG_CHECK_SINGLE);
		if (!_enableCheckSingle) {
			return;
		}
		AccountInfo account = getCurrentAccountInfo();
		if (account == null || account.product_config == null
				|| account.cid_access_token == null) {
			_handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
			return;
		}
		String single = account.product_config.optString("single");
		if (single == null || single.equals("") || single.equals("null")) {
			_handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
			return;
		}
		if (single.indexOf("?") == -1) {
			single += "?";
		}
		single = single + "&own=" + _ownPlay + "&access_token="
				+ URLEncoder.encode(account.cid_access_token);
		if (_ua != null) {
			single += "&ua=" + _ua;
		}
		String root;
		try {
			URI uri = new URI(single);
			URI root1 = new URI(uri.getScheme(), "//" + uri.getAuthority(),
					null);
			root = root1.toString();
		} catch (Throwable e) {
			e.printStackTrace();
			_handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
			return;
		}
		// Cleared as the first step of onData, so the guard at the top covers the whole request.
		_checkSingleRunning = true;
		_mgr.readHttpRtmfpFile(root, null, single, true,
				new Interfaces.OnHttpResponse() {

					@Override
					public void onData(boolean error, boolean completed,
							byte[] bytes) {
						_checkSingleRunning = false;
						try {
							if (!error) {
								JSONObject json;
								String r = new String(bytes, "UTF8");
								json = new JSONObject(r);
								// The server's own flag is stored and sent back on the next check,
								// and listeners get its inverse. A code other than OK is not
								// counted as an error and fires no callback, so the normal
								// 60-second interval follows.
								if (json.getString("code").equals("OK")) {
									boolean own = json.getBoolean("own");
									_ownPlay = own;
									if (_singlePlayCB != null
											&& _enableCheckSingle) {
										_singlePlayCB.onSinglePlay(!own);
									}
									if (_enableCheckSingle) {
										_singlePlayListeners.call(!own);
									}
								}
							}
						} catch (Throwable e) {
							e.printStackTrace();
							// Parse failures are treated like transport errors, so the 10-second
							// retry applies.
							error = true;
						}

						_handler.removeMessages(MSG_CHECK_SINGLE);
						if (!_enableCheckSingle) {
							return;
						}
						// 如果请求失败，那么10秒后重试一次
						if (error) {
							_handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE,
									10000);
						} else {
							_handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE,
									60000);
						}
					}

				});
	}

	/**
	 * 检查账号是否符合格式
	 * 
	 * @param account
	 *            账号
	 * @return 是否符合格式
	 */
	public static boolean validateAccount(String account) {
		if (account == null || account.isEmpty()) {
			return false;
		}
		if (account.length() > 64) {
			return false;
		}
		String pattern = "^([^@]+)@[a-zA-Z\\-0-9]+(\\.[a-zA-Z\\-0-9]+){1,5}$";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(account);
		return m.matches();
	}

	/**
	 * 将错误码转化为友好信息
	 * 
	 * @param code
	 *            错误码
	 * @return 友好信息
	 */
	public static String translateError(String code) {
		// Unknown codes give an empty string; code must not be null.
		if (code.equals("AUTH")) {
			return "Invalid account or password.";
		} else if (code.equals("NOTFOUND")) {
			return "The account does not exist.";
		} else if (code.equals("BANED")) {
			return "You have tried too many times, please tried later.";
		} else if (code.equals("NETWORK")) {
			return "Can't contact the server, please check your network.";
		} else if (code.equals("SERVER")) {
			return "The server has problem, please contact the vendor.";
		} else if (code.equals("DUP")) {
			return "The account has been registered, please login.";
		}
		return "";
	}

	/**
	 * 销毁一个对象，当要退出应用时调用，调用后需要重新新建一个对象
	 */
	public void destroy() {
		// Order matters: removeCallbacksAndMessages also drops listener notifications already
		// posted, and startAutoLicenseUpdate(false) runs after it so nothing is queued again. A
		// refresh already in flight sees _autoUpdateLicense false and does not re-arm.
		stopSinglePlay();
		_handler.removeCallbacksAndMessages(null);
		startAutoLicenseUpdate(false);
		_licenseUpdateListeners.removeHandler(-1);
		_singlePlayListeners.removeHandler(-1);
		_onLicenseUpdate = null;
		_singlePlayCB = null;
	}

	/**
	 * 检查产品ID是否合格
	 * 
	 * @param cid
	 * @return
	 */
	public static boolean validateCid(String cid) {
		if (cid == null) {
			return false;
		}
		// Rejects null and any length other than 13.
		if (cid.length() != 13) {
			return false;
		}
		Pattern p = Pattern.compile("^[A-Fa-z]{4}[0-9]{9}$");
		Matcher m = p.matcher(cid);
		if (m == null) {
			return false;
		}
		return true;
	}

	/**
	 * 检查SN是否合法
	 * 
	 * @param sn
	 * @return
	 */
	public static boolean validateSN(String sn) {
		if (sn == null) {
			return false;
		}
		// Rejects null and any length other than nine.
		if (sn.length() != 9) {
			return false;
		}
		Pattern p = Pattern.compile("^[1-9][0-9]{8}$");
		Matcher m = p.matcher(sn);
		if (m == null) {
			return false;
		}
		return true;
	}

	/**
	 * 产品信息
	 */
	public static class ProductInfo {
		/**
		 * 产品的ID
		 */
		public String cid;
		/**
		 * 产品的创建时间（秒）
		 */
		public long createTime;

		/**
		 * 过期时间（秒）
		 */
		public long expireTime;

		/**
		 * 是否是试用
		 */
		public boolean trial;

		/**
		 * 剩余有效时间（秒）
		 */
		public long leftTime;

		/**
		 * 是否启用
		 */
		public boolean enabled;

		/**
		 * 产品的PID
		 */
		public String pid;

		/**
		 * 产品的名称
		 */
		public String productName;

		/**
		 * Keys mirror those fromJSON reads, so a saved product list round-trips through
		 * preferences.
		 */
		public JSONObject toJSON() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("cid", cid);
			json.put("create_time", createTime);
			json.put("expire", expireTime);
			json.put("trial", trial);
			json.put("left_time", leftTime);
			json.put("enabled", enabled);
			json.put("pid", pid);
			json.put("product_name", productName);
			return json;
		}

		/**
		 * cid, create_time, expire, left_time, pid and product_name are required and throw
		 * JSONException when absent. trial and enabled accept a boolean or a number, where 0 means
		 * false and any other number true.
		 */
		public static ProductInfo fromJSON(JSONObject json)
				throws JSONException {
			ProductInfo info = new ProductInfo();
			info.cid = json.getString("cid");
			info.createTime = json.getLong("create_time");
			info.expireTime = json.getLong("expire");
			try {
				info.trial = json.getBoolean("trial");
			} catch (Throwable e) {
				info.trial = json.getInt("trial") == 0 ? false : true;
			}
			info.leftTime = json.getLong("left_time");
			try {
				info.enabled = json.getBoolean("enabled");
			} catch (Throwable e) {
				info.enabled = json.getInt("enabled") == 0 ? false : true;
			}
			info.pid = json.getString("pid");
			info.productName = json.getString("product_name");
			return info;
		}
	}

	/**
	 * 账户信息
	 */
	public static class AccountInfo {
		/**
		 * Two token pairs: the account_* pair for a named account and the cid_* pair for one
		 * product; either pair may be absent.
		 */
		public String account;
		public String account_access_token;
		public String account_refresh_token;
		public String cid;
		public String cid_access_token;
		public String cid_refresh_token;
		public JSONObject product_config;
		public ProductInfo products[];
		/**
		 * Seconds, as the server sent them; zero means unknown and is left out of toJSON.
		 */
		public long serverTime;

		public boolean confirmed;

		/**
		 * 获取当前的产品信息
		 * 
		 * @return 产品信息
		 */
		public ProductInfo getCurrentProduct() {
			// Returns the products entry whose cid equals this.cid; returns null when there is no
			// customer info, no products or no match.
			if (!this.hasCustomerInfo()) {
				return null;
			}
			if (this.products == null
				|| this.products.length == 0) {
				return null;
			}
			for (int i = 0; i < this.products.length; ++i) {
				if (this.cid.equals(this.products[i].cid)) {
					return this.products[i];
				}
			}
			return null;
		}

		/**
		 * 判断两个账户信息是否是同一个账户和产品
		 * 
		 * @param a
		 * @return
		 */
		public boolean isTheSameAccountAndCustomer(AccountInfo a) {
			// Null never matches. When both sides hold account info the account names must be
			// equal, and when both hold customer info the cids must be equal.
			if (a == null) {
				return false;
			}
			boolean has1 = this.hasAccountInfo();
			boolean has2 = a.hasAccountInfo();
			boolean has3 = this.hasCustomerInfo();
			boolean has4 = a.hasCustomerInfo();

			if (has1 && has2) {
				if (!a.account.equals(this.account)) {
					return false;
				}
				if (has3 && has4) {
					if (!a.cid.equals(this.cid)) {
						return false;
					}
				} else {
					if (has1 ^ has4) {
						return false;
					}
				}
			} else {
				if (has2 ^ has1) {
					return false;
				}
				if (has3 && has4) {
					if (!a.cid.equals(this.cid)) {
						return false;
					}
				} else {
					if (has1 ^ has4) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * 更新当前的账户信息
		 * 
		 * @param a
		 * @return
		 */
		public boolean updateAccountInfo(AccountInfo a) {
			// Returns false, changing nothing, only when both sides name different accounts.
			// Account tokens are copied one at a time when non-null, but a non-null cid replaces
			// both cid tokens and product_config together, nulls included. products, serverTime
			// and confirmed are taken only when set, so confirmed never goes back to false.
			if (this.account != null && a.account != null) {
				if (!this.account.equals(a.account)) {
					return false;
				}
			}
			if (a.account != null) {
				this.account = a.account;
				if (a.account_access_token != null) {
					this.account_access_token = a.account_access_token;
				}
				if (a.account_refresh_token != null) {
					this.account_refresh_token = a.account_refresh_token;
				}
			}
			if (a.cid != null) {
				this.cid = a.cid;
				this.cid_refresh_token = a.cid_refresh_token;
				this.cid_access_token = a.cid_access_token;
				this.product_config = a.product_config;
			}
			if (a.product_config != null) {
				this.product_config = a.product_config;
			}
			if (a.products != null) {
				this.products = a.products;
			}
			if (a.serverTime != 0) {
				this.serverTime = a.serverTime;
			}
			if (a.confirmed) {
				confirmed = a.confirmed;

			}
			return true;
		}

		/**
		 * 判断是否有账户信息
		 * 
		 * @return 是否有账户相关
		 */
		public boolean hasAccountInfo() {
			// Requires the name and both account tokens.
			if (account == null || account_refresh_token == null
					|| account_access_token == null) {
				return false;
			}
			return true;
		}

		/**
		 * 判断是否有产品信息
		 * 
		 * @return 是否有产品相关
		 */
		public boolean hasCustomerInfo() {
			// cid_access_token is not required here; hasCustomerTokenInfo adds that check.
			if (cid == null || product_config == null
					|| cid_refresh_token == null) {
				return false;
			}
			return true;
		}

		/**
		 * 判断产品相关token信息是否完整
		 * 
		 * @return
		 */
		public boolean hasCustomerTokenInfo() {
			if (!hasCustomerInfo()) {
				return false;
			}
			if (cid_access_token != null && cid_refresh_token != null) {
				return true;
			}
			return false;
		}

		/**
		 * 判断账号信息是否为空
		 * 
		 * @return
		 */
		public boolean isEmpty() {
			// True only when both account and cid are null or empty.
			if (account == null || account.isEmpty()) {
				return cid == null || cid.isEmpty() ? true : false;
			}
			return false;
		}

		/**
		 * Writes the flat stored layout that fromJSON reads with fromServer false; product_config
		 * is stored as an object, not as the string the server sends.
		 */
		public JSONObject toJSON() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("account", account);
			json.put("cid", cid);
			json.put("account_access_token", account_access_token);
			json.put("account_refresh_token", account_refresh_token);
			json.put("cid_access_token", cid_access_token);
			json.put("cid_refresh_token", cid_refresh_token);
			json.put("product_config", product_config);
			if (products != null) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < products.length; ++i) {
					array.put(products[i].toJSON());
				}
				json.put("products", array);
			}
			if (serverTime != 0) {
				json.put("server_time", serverTime);
			}
			json.put("confirmed", confirmed);
			return json;
		}

		/**
		 * 将信息转化为ProductConfig
		 * 
		 * @param config
		 *            ProductConfig， 在JSON数据不存在的情况下，使用此ProductConfig
		 * @return
		 */
		public ProductConfig toProductConfig(ProductConfig config) {
			// Falls back to config when there is no product_config or it parses to an empty
			// ProductConfig.
			if (product_config == null) {
				return config;
			}
			ProductConfig proConfig = new ProductConfig(product_config);
			if (proConfig.empty()) {
				return config;
			}
			return proConfig;
		}

		/**
		 * 将JSON数据转化为AccountInfo
		 * 
		 * @param json
		 * @param fromServer
		 * @return
		 * @throws JSONException
		 */
		public static AccountInfo fromJSON(JSONObject json, boolean fromServer)
				throws JSONException {
			// Server responses carry one generic access_token/refresh_token pair, assigned to the
			// cid side when the response names a cid and to the account side otherwise, and send
			// product_config as a JSON string parsed here. Stored data uses prefixed keys and an
			// embedded object.
			AccountInfo info = new AccountInfo();
			info.account = json.optString("account", null);
			info.cid = json.optString("cid", null);
			if (fromServer) {
				if (info.cid == null) {
					info.account_access_token = json.optString("access_token",
							null);
					info.account_refresh_token = json.optString(
							"refresh_token", null);
				} else {
					info.cid_access_token = json.optString("access_token",
							null);
					info.cid_refresh_token = json.optString("refresh_token",
							null);
				}
				String config = json.optString("product_config", null);
				if (config != null && !config.equals("")) {
					JSONObject product_config = new JSONObject(config);
					info.product_config = product_config;
				}
			} else {
				info.account_access_token = json.optString(
						"account_access_token", null);
				info.account_refresh_token = json.optString(
						"account_refresh_token", null);
				info.cid_access_token = json.optString("cid_access_token",
						null);
				info.cid_refresh_token = json.optString("cid_refresh_token",
						null);
				info.product_config = json.optJSONObject("product_config");
			}
			// One malformed product entry throws and fails the whole parse.
			JSONArray products = json.optJSONArray("products");
			if (products != null) {
				info.products = new ProductInfo[products.length()];
				for (int i = 0; i < info.products.length; ++i) {
					info.products[i] = ProductInfo.fromJSON(products
							.getJSONObject(i));
				}
			}

			info.serverTime = json.optLong("server_time", 0);
			info.confirmed = json.optBoolean("confirmed", false);
			return info;
		}
	}

	/**
	 * Both callbacks are delivered through the handler; onServerTimeUpdate receives seconds.
	 */
	public interface IOnLicenseUpdate {
		/**
		 * 许可信息更新
		 */
		void onLicenseUpdate();

		/**
		 * 时间信息更新
		 * 
		 * @param newServerTime
		 */
		void onServerTimeUpdate(long newServerTime);
	}
}
