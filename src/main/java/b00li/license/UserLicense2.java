/*
 * Client for a license server that registers devices and accounts, logs in by account or by
 * customer id (cid), and refreshes tokens. It stores the resulting AccountInfo as JSON in
 * SharedPreferences and runs a repeating "single" play check. Every request goes through
 * readNetworkJSON, which calls P2PSMgr.readHttpRtmfpFile and produces either onError or a JSON
 * object whose code is "OK". The login-style calls parse that object into AccountInfo and reset
 * the shared ResetableTime from server_time. getCurrentAccountInfo caches the stored record until
 * saveAccount or logout marks it stale. A Handler built in the constructor delivers posted
 * callbacks and drives the delayed single-play loop.
 */
package b00li.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Message;

import b00li.util.MD5Util;
import b00li.util.ResetableTime;
import b00li.util.WIFIMac;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zensaren.P2PSActivate;

import welbetor.Interfaces;
import welbetor.P2PSMgr;

public class UserLicense2 {
    /**
     * Message code for the delayed single-play check; _handleMsg acts on this code and ignores any
     * other.
     */
    private static final int MSG_CHECK_SINGLE = 1001;
    private Context _ctx;
    /**
     * Preferences store "UserLicense", holding device_id, AccountInfo, LastAccount and LastCid.
     */
    private SharedPreferences _sp;
    private P2PSMgr _mgr;
    private Handler _handler;
    /**
     * Most requests go to _rootUrl; _rootReg is used only by registerAccount and defaults to
     * _rootUrl.
     */
    private String _rootUrl;
    private String _rootReg;
    private String _deviceId;
    private String _appId;
    private int _appVersion;
    /**
     * Hash of the first signing certificate, mixed into the hardware print; it stays 0 if the
     * package lookup fails.
     */
    private int _appHashCode;
    private String _packageName;
    /**
     * Both timestamps are set together by _updateRefreshTime; needRefreshLicense treats either
     * being 0 as "never refreshed".
     */
    private long _licenseRefreshTimeNS;
    private long _licenseRefreshTimeMS;
    /**
     * Shared clock seeded from the stored account in the constructor and reset from each
     * login-style reply that carries server_time.
     */
    private ResetableTime _serverTime;
    /**
     * Starts true so the first getCurrentAccountInfo call reads preferences; saveAccount and
     * logout set it again to force a re-read.
     */
    private boolean _accountInfoChanged = true;
    private AccountInfo _cachedAccountInfo;
    private IOnLicenseUpdate _onLicenseUpdate;


    /**
     * Values meant for setUA; when _ua is non-null, _checkSingle appends it to the single URL as
     * &ua=.
     */
    public final static String UA_BOX   = "android-tvbox";
    public final static String UA_PHONE = "android-phone";

    private String _ua;

    public String getUA() {
        return _ua;
    }

    public void setUA(String ua) {
        this._ua = ua;
    }

    /**
     * Set from product_config's vms_marquee_text on each successful login-style reply that
     * contains that key; it is left unchanged otherwise.
     */
    private String _message;

    public String getMessage() {
        return _message;
    }

    public void setMessage(String s) {
        this._message = s;
    }

    /**
     * Reads package data first; on NameNotFoundException the hash and version stay 0 and the
     * package name stays null, and construction continues.
     */
    public UserLicense2(Context ctx, P2PSMgr mgr, String rootUrl, String appId) {
        try {
            PackageInfo pack = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = pack.signatures;
            _appHashCode = signs[0].hashCode();
            _packageName = ctx.getPackageName();
            _appVersion = pack.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        _ctx     = ctx;
        _mgr     = mgr;
        _rootUrl = rootUrl;
        _rootReg = rootUrl;
        _appId   = appId;

        // The device id is reused only when it has exactly 32 characters. Otherwise a random UUID
        // with its four dashes removed (36 - 4 = 32 hex characters) is saved, so the id stays
        // stable across restarts.
        _sp = ctx.getSharedPreferences("UserLicense", Context.MODE_PRIVATE);
        _deviceId = _sp.getString("device_id", "");
        _serverTime = new ResetableTime();

        if (_deviceId == null || _deviceId.length() != 32) {
            _deviceId = UUID.randomUUID().toString();
            _deviceId = _deviceId.replaceAll("-", "");
            _sp.edit().putString("device_id", _deviceId).commit();
        }

        // Stored serverTime is in seconds and is scaled to milliseconds, e.g. 1600000000 becomes
        // 1600000000000. The clock is reset only when its current value is below the fixed
        // millisecond threshold or behind the stored value.
        AccountInfo accountInfo = getCurrentAccountInfo();
        if (accountInfo != null &&
            accountInfo.serverTime != 0 &&
            (_serverTime.getTime() < 1505800000000L ||
             _serverTime.getTime() < accountInfo.serverTime * 1000))

            _serverTime.reset(accountInfo.serverTime * 1000);

        // Handler(Callback) binds to the looper of the constructing thread, so the constructor
        // must run on a thread with a Looper. Every posted callback and each MSG_CHECK_SINGLE
        // message then runs on that thread.
        _handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                _handleMsg(msg);
                return true;
            }
        });
    }

    /**
     * Registration requests use a separate server only when rootReg is non-empty; null or "" keeps
     * the rootUrl set by the other constructor.
     */
    public UserLicense2(Context ctx, P2PSMgr mgr,
                        String rootUrl,
                        String appId,
                        String rootReg)
    {
        this(ctx, mgr, rootUrl, appId);

        if (rootReg != null && ! "".equals(rootReg))
            _rootReg = rootReg;
    }

    public void setOnLicenseUpdate(IOnLicenseUpdate callback) {
        _onLicenseUpdate = callback;
    }

    public ResetableTime getServerTime() {
        return _serverTime;
    }

    public String getDeviceId() {
        return _deviceId;
    }

    /**
     * Returns true if no stamp exists yet, or if more than 600 seconds have passed by either
     * clock: 600*10^9 ns on the monotonic clock, or 600*1000 ms on the wall clock. Math.abs makes
     * a wall clock set backwards by more than ten minutes also count.
     */
    public boolean needRefreshLicense() {
        long now1  = System.nanoTime();
        long now2  = System.currentTimeMillis();

        if (_licenseRefreshTimeMS == 0 || _licenseRefreshTimeNS == 0)
            return true;

        if (Math.abs(now1 - _licenseRefreshTimeNS) > 600L * 1000L * 1000L * 1000L)
            return true;

        if (Math.abs(now2 - _licenseRefreshTimeMS) > 600L * 1000L)
            return true;

        return false;
    }

    /**
     * Stamped by login, registration, refreshAccount and saveAccount, which restarts the
     * ten-minute window checked by needRefreshLicense.
     */
    private void _updateRefreshTime() {
        _licenseRefreshTimeNS = System.nanoTime();
        _licenseRefreshTimeMS = System.currentTimeMillis();
    }

    private void _handleMsg(Message msg) {
        if (msg.what == MSG_CHECK_SINGLE) {
            _checkSingle();
        }
    }

    /**
     * Each reply reaches exactly one callback. A closed connection gives NETWORK, empty data or
     * unparsable JSON gives SERVER, and a code other than "OK" passes the server's code and msg
     * through. For example, {"code":"DENY","msg":"x"} leads to onError("DENY","x"), and only code
     * "OK" reaches onJSON.
     */
    private void readNetworkJSON(String server, String url,
                                 final IOnJSON callback)
    {
        _mgr.readHttpRtmfpFile(server, null, url, true,
            new Interfaces.OnHttpResponse() {
                @Override
                public void onData(boolean closed, boolean complete, byte[] data) {
                    if (closed) {
                        callback.onError("NETWORK", "NETWORK I/O ERROR");
                        return;
                    }

                    if (data == null || data.length == 0) {
                        callback.onError("SERVER", "SERVER I/O ERROR");
                        return;
                    }

                    JSONObject info = null;

                    try {
                        String str = new String(data, "UTF8");
                        info = new JSONObject(str);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        callback.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
                        return;
                    }

                    // A reply without a code field falls back to "ERROR", so it fails the "OK"
                    // test below.
                    String code = info.optString("code", "ERROR");
                    if (code == null)
                        code = "ERROR";

                    String msg  = info.optString("msg", "UNKNOWN ERROR");
                    if (msg == null)
                        msg = "UNKNOWN ERROR";

                    if (! code.equals("OK")) {
                        callback.onError(code, msg);
                        return;
                    }

                    callback.onJSON(info);
                }
            }
        );
    }

    /**
     * Both id and maxAge must be present; a missing maxAge reads as -1 and is reported as a server
     * error, the same as a missing or empty id.
     */
    public void allocateRegisterQid(final IOnQid callback) {
        readNetworkJSON(_rootUrl, "/poll.sjs?req=reg",
            new IOnJSON() {
                @Override
                public void onError(String code, String msg) {
                    callback.onError(code, msg);
                }

                @Override
                public void onJSON(JSONObject info) {
                    String qid = info.optString("id", "");
                    int maxAge = info.optInt("maxAge", -1);

                    if (maxAge == -1 || qid == null || qid.equals("")) {
                        callback.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
                        return;
                    }

                    callback.onQid(new Qid(qid, maxAge));
                }
            }
        );
    }

    /**
     * Same validation as allocateRegisterQid; only the req parameter differs.
     */
    public void allocatePurchaseQid(final IOnQid callback) {
        readNetworkJSON(_rootUrl, "/poll.sjs?req=purchase",
            new IOnJSON() {
                @Override
                public void onError(String code, String msg) {
                    callback.onError(code, msg);
                }

                @Override
                public void onJSON(JSONObject info) {
                    String qid = info.optString("id", "");
                    int maxAge = info.optInt("maxAge", -1);

                    if (maxAge == -1 || qid == null || qid.equals("")) {
                        callback.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
                        return;
                    }

                    callback.onQid(new Qid(qid, maxAge));
                }
            }
        );
    }

    /**
     * Same validation as allocateRegisterQid, with req=login.
     */
    public void allocateLoginQid(final IOnQid callback) {
        readNetworkJSON(_rootUrl, "/poll.sjs?req=login",
            new IOnJSON() {
                @Override
                public void onError(String code, String msg) {
                    callback.onError(code, msg);
                }

                @Override
                public void onJSON(JSONObject info) {
                    String qid = info.optString("id", "");
                    int maxAge = info.optInt("maxAge", -1);

                    if (maxAge == -1 || qid == null || qid.equals("")) {
                        callback.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
                        return;
                    }

                    callback.onQid(new Qid(qid, maxAge));
                }
            }
        );
    }

    /**
     * id, type and status are required; maxAge and state are passed through unchecked, so maxAge
     * may be -1 and state may be null.
     */
    public void pollQid(String qid, final IOnPoll callback) {
        readNetworkJSON(_rootUrl, "/poll.sjs?qid=" + qid,
            new IOnJSON() {
                @Override
                public void onError(String code, String msg) {
                    callback.onError(code, msg);
                }

                @Override
                public void onJSON(JSONObject info) {
                    String qid    = info.optString("id", "");
                    int    maxAge = info.optInt("maxAge", -1);
                    int    type   = info.optInt("type", -1);
                    int    stat   = info.optInt("status", -1);
                    JSONObject state = info.optJSONObject("state");

                    if (stat == -1 || type == -1 || qid == null || qid.equals("")) {
                        callback.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
                        return;
                    }

                    // QID_STATUS_ERROR and QID_STATUS_DONE are the two largest int values, so end
                    // is true for exactly those two statuses and false for any lower status that
                    // is still in progress.
                    boolean end = stat >= QID_STATUS_ERROR;

                    PollInformation pollInfo = new PollInformation();
                    pollInfo.id     = qid;
                    pollInfo.maxAge = maxAge;
                    pollInfo.status = stat;
                    pollInfo.state  = state;
                    pollInfo.type   = type;
                    pollInfo.end    = end;

                    callback.onPoll(pollInfo);
                }
            }
        );
    }

    /**
     * When the server sets request_logout, the local account is cleared before onSuccess runs, and
     * the caller still receives the full reply.
     */
    private void sendRequestAndGetResult(
                                String url,
                                final IOnAPIResult callback)
    {
        readNetworkJSON(_rootUrl, url,
            new IOnJSON() {
                @Override
                public void onError(String code, String msg) {
                    callback.onError(code, msg);
                }

                @Override
                public void onJSON(JSONObject info) {

                    if (info.optBoolean("request_logout", false)) {
                        logout();
                        callback.onSuccess(info);
                        return;
                    }

                    callback.onSuccess(info);
                }
            }
        );
    }

    /**
     * Login-style requests routed to _rootUrl.
     */
    private void sendRequestAndFetchLoginState(
            String url,
            final IOnLogin callback)
    {
        sendRequestAndFetchLoginState(_rootUrl, url, callback);
    }

    /**
     * Login-style requests routed to _rootReg, which equals _rootUrl unless the five-argument
     * constructor overrode it.
     */
    private void sendRegRequestAndFetchLoginState(
            String url,
            final IOnLogin callback)
    {
        sendRequestAndFetchLoginState(_rootReg, url, callback);
    }

    /**
     * Turns a successful reply into AccountInfo but does not persist it. Callers that want it
     * stored must call saveAccount, as updateCurrentLicenseInfo does. A request_logout reply
     * clears the account and ends with REQUEST_LOGOUT, and a parse failure ends with SERVER.
     */
    private void sendRequestAndFetchLoginState(
            String server,
            String url,
            final IOnLogin callback)
    {
        readNetworkJSON(server, url,
            new IOnJSON() {
                @Override
                public void onError(String code, String msg) {
                    callback.onError(code, msg);
                }

                @Override
                public void onJSON(JSONObject info) {
                    AccountInfo accountInfo;
                    try {
                        if (info.optBoolean("request_logout", false)) {
                            logout();
                            callback.onError("REQUEST_LOGOUT", "");
                            return;
                        }
                        accountInfo = AccountInfo.fromJSON(info, true);
                    } catch (Throwable e) {
                        callback.onError("SERVER", "UNKNOWN SERVER RESPONSE");
                        return;
                    }

                    // server_time arrives in seconds. The clock is reset to milliseconds without
                    // the forward-only test used in the constructor, and the listener receives the
                    // seconds value on the handler thread.
                    final long i = info.optLong("server_time", 0);
                    if (i != 0) {
                        _serverTime.reset(i * 1000);
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (_onLicenseUpdate != null)
                                    _onLicenseUpdate.onServerTimeUpdate(i);
                            }
                        });
                    }

                    // A JSONException here only skips the marquee text; onLogin still runs.
                    try {
                        if (accountInfo != null && accountInfo.product_config != null &&
                                accountInfo.product_config.has("vms_marquee_text")) {
                            _message = accountInfo.product_config.getString("vms_marquee_text");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onLogin(accountInfo);
                }
            }
        );
    }

    /**
     * logout runs first, so the stored account and the single-play check are cleared before the
     * request. A failed login therefore leaves the user logged out. Account and password are
     * URL-encoded, e.g. "a b" becomes "a+b", while app_id, device_id and qid are appended as they
     * are.
     */
    public void login(String account, String password, String qid,
                      IOnLogin callback)
    {
        logout();
        _updateRefreshTime();

        if (password == null)
            password = "";

        account = account == null ? "" : account;

        String url = "/logon.sjs?from_app=1&account=" + URLEncoder.encode(account);
               url += "&password="  + URLEncoder.encode(password);
               url += "&app_id="    + _appId;
               url += "&device_id=" + _deviceId;

        if (qid != null && ! qid.equals("")) {
            url += "&qid=";
            url += qid;
        }

        sendRequestAndFetchLoginState(url, callback);
    }

    /**
     * Same flow as login but keyed by cid. It also sends an encoded hardware value and the app
     * versionCode as ver, with null password or hardware sent as empty strings.
     */
    public void loginByCid(String cid, String password, String hardware, String qid,
                           IOnLogin callback)
    {
        logout();
        _updateRefreshTime();

        if (password == null)
            password = "";

        if (hardware == null)
            hardware = "";

        cid = cid == null ? "" : cid;
        String url = "/logon.sjs?from_app=1&cid=" + URLEncoder.encode(cid);
               url += "&password="  + URLEncoder.encode(password);
               url += "&hardware="  + URLEncoder.encode(hardware);
               url += "&app_id="    + _appId;
               url += "&device_id=" + _deviceId;

        if (qid != null && ! qid.equals("")) {
            url += "&qid=";
            url += qid;
        }
        url += "&ver=" + _appVersion;
        sendRequestAndFetchLoginState(url, callback);
    }

    /**
     * Unlike login, this does not log out and needs a stored account with customer info. The
     * missing-account error is posted through the handler, so the callback is always asynchronous,
     * matching the network path.
     */
    public void chargeCid(String no, final IOnLogin callback) {
        final AccountInfo accountInfo = getCurrentAccountInfo();
        if (accountInfo == null || ! accountInfo.hasCustomerInfo()) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError("NO_ACCOUNT_INFO",
                                     "Does not have account info");
                }
            });

            return;
        }

        if (no == null)
            no = "";

        // The cid comes from the stored record, not from a parameter, so the charge always applies
        // to the currently saved customer.
        String url = "/chargesn.sjs?cid=" + URLEncoder.encode(accountInfo.cid);
               url += "&no="     + URLEncoder.encode(no);
               url += "&app_id=" + _appId;
               url += "&device_id=" + _deviceId;

        sendRequestAndFetchLoginState(url, callback);
    }

    /**
     * Logs out before registering; a null no is sent as an empty string.
     */
    public void registerByNo(String no, String password, IOnLogin callback) {
        logout();
        _updateRefreshTime();

        if (password == null)
            password = "";

        String url = "/regsn.sjs?no=" + URLEncoder.encode(no == null ? "" : no);
               url += "&password=" + URLEncoder.encode(password);
               url += "&app_id="   + _appId;
               url += "&device_id=" + _deviceId;

        sendRequestAndFetchLoginState(url, callback);
    }

    /**
     * Always sends no=0. productId and rid are appended as given, so a null value appears
     * literally as "null" in the URL.
     */
    public void registerCid(String productId, String rid, String password,
                            String qid, IOnLogin callback)
    {
        logout();
        _updateRefreshTime();

        if (password == null)
            password = "";

        String url = "/regsn.sjs?no=0";
        url += "&password=" + URLEncoder.encode(password);

        url += "&app_id=" + _appId;
        url += "&device_id=" + _deviceId;

        url += "&product_id=" + productId;

        url += "&rid=" + rid;

        if (qid != null && ! qid.isEmpty()) {
            url += "&qid=";
            url += qid;
        }

        sendRequestAndFetchLoginState(url, callback);
    }

    /**
     * The only request sent to _rootReg. Account and password are encoded, while product_id and
     * rid are appended as given.
     */
    public void registerAccount(String account, String password,
                                String rid, String productId, String qid,
                                IOnLogin callback)
    {
        logout();
        _updateRefreshTime();

        if (password == null)
            password = "";

        account = account == null ? "" : account;
        String url = "/register.sjs?from_app=1&account=" + URLEncoder.encode(account);
        url += "&password="  + URLEncoder.encode(password);
        url += "&app_id=" + _appId;
        url += "&product_id=" + productId;
        url += "&device_id=" + _deviceId;
        url += "&rid=" + rid;
        if (qid != null && ! qid.equals("")) {
            url += "&qid=";
            url += qid;
        }

        sendRegRequestAndFetchLoginState(url, callback);
    }

    /**
     * Chooses which refresh token to send. With a cid argument, the cid token is used only if info
     * has customer info with that same cid and no account info; otherwise the account token is
     * used with the cid still attached. Without a cid, account info wins and no cid is sent. If
     * neither applies, the stored cid and its token are used.
     */
    public void refreshAccount(final AccountInfo info,
                               String cid, String productId,
                               final IOnLogin callback)
    {
        if (info == null || (! info.hasAccountInfo() && !info.hasCustomerInfo())) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError("NO_ACCOUNT_INFO",
                            "Does not have account info");
                }
            });
            return;
        }

        // The refresh stamp is set after the first check, so a request rejected below for lacking
        // a token still restarts the ten-minute window.
        _updateRefreshTime();

        String refresh_token;

        if (cid != null && ! cid.equals("")) {
            if (info.hasCustomerInfo() && cid.equals(info.cid) && !info.hasAccountInfo()) {
                refresh_token = info.cid_refresh_token;
            } else if (info.hasAccountInfo()) {
                refresh_token = info.account_refresh_token;
            } else {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError("NO_ACCOUNT_INFO",
                                "Does not have current account info");
                    }
                });
                return;
            }
        } else if (info.hasAccountInfo()) {
            refresh_token = info.account_refresh_token;
            cid = null;
        } else {
            refresh_token = info.cid_refresh_token;
            cid = info.cid;
        }

        // Errors before any request are posted through the handler so they arrive asynchronously,
        // like network results.
        if (refresh_token == null || refresh_token.equals("")) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError("NO_ACCOUNT_INFO",
                            "Does not have current account info");
                }
            });
            return;
        }

        String url = "/refresh.sjs?refresh_token=" + URLEncoder.encode(refresh_token);

        if (cid != null)
            url += "&cid=" + cid;

        url += "&device_id=" + _deviceId;
        url += "&app_id=" + _appId;
        // product_id is sent only with the account token, i.e. when no cid is attached. For
        // example, refreshing with the stored cid never sends product_id.
        if (productId != null) {
            if (cid == null)
                url += "&product_id=" + productId;
        }

        url += "&ver=" + _appVersion;

        sendRequestAndFetchLoginState(url, callback);
    }

    /**
     * Parses the stored record once per change. The flag is cleared before parsing, so a corrupt
     * record yields null on every call until saveAccount or logout marks it stale again. Any
     * exception, including a bad ProductInfo entry, returns null rather than throwing.
     */
    public AccountInfo getCurrentAccountInfo() {
        try {
            if (! _accountInfoChanged)
                return _cachedAccountInfo;

            _accountInfoChanged = false;
            _cachedAccountInfo = null;

            String accountStr = _sp.getString("AccountInfo", "");

            if (accountStr == null || accountStr.equals(""))
                return null;

            JSONObject accountWrap = new JSONObject(accountStr);
            _cachedAccountInfo = AccountInfo.fromJSON(accountWrap, false);

            return _cachedAccountInfo;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * LastAccount survives logout, because logout removes only the AccountInfo key.
     */
    public String getLastAccount() {
        return _sp.getString("LastAccount", null);
    }

    /**
     * Falls back to "uid" in the "UserLicense " preferences store, whose name differs from _sp's
     * by a trailing space and is therefore a separate file. logout clears that uid.
     */
    public String getLastCid() {
        String cid = _sp.getString("LastCid", null);
        if (cid == null) {
            cid = _ctx.getSharedPreferences("UserLicense ", Context.MODE_PRIVATE)
                    .getString("uid", null);
        }
        return cid;
    }

    /**
     * Reads only the separate "UserLicense " store and ignores LastCid.
     */
    public String getOldVersionCid() {
        return _ctx.getSharedPreferences("UserLicense ", Context.MODE_PRIVATE)
                .getString("uid", null);
    }

    /**
     * Rejects a record with neither customer nor account info, and writes nothing if serialization
     * fails. On success it stores the record, remembers the last non-null account and cid, marks
     * the cache stale and posts onLicenseUpdate. The posted update runs after this method returns
     * true.
     */
    public boolean saveAccount(AccountInfo info) {
        if (info == null)
            return false;

        if (! info.hasCustomerInfo() && ! info.hasAccountInfo())
            return false;

        String accountStr;
        try {
            JSONObject accountWrap = info.toJSON();
            accountStr = accountWrap.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        _updateRefreshTime();
        _sp.edit().putString("AccountInfo", accountStr).commit();
        if (info.account != null) {
            _sp.edit().putString("LastAccount", info.account).commit();
        }
        if (info.cid != null) {
            _sp.edit().putString("LastCid", info.cid).commit();
        }
        _accountInfoChanged = true;

        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_onLicenseUpdate != null)
                    _onLicenseUpdate.onLicenseUpdate();
            }
        });

        return true;
    }

    /**
     * Refreshes the stored record from the server and saves it only if the stored identity did not
     * change while the requests were in flight. With no account, it posts an error and resets the
     * server clock to the device's own time, reporting it in seconds (ms / 1000).
     */
    public void updateCurrentLicenseInfo(final IOnLogin callback) {

        final AccountInfo info = getCurrentAccountInfo();
        if (info == null || (! info.hasAccountInfo() && !info.hasCustomerInfo())) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError("NO_ACCOUNT_INFO",
                            "Does not have account info");
                    long time = new Date().getTime();
                    _serverTime.reset(time);
                    if (_onLicenseUpdate != null)
                        _onLicenseUpdate.onServerTimeUpdate(time / 1000);
                }
            });
            return;
        }

        // With account info, the account token is refreshed first. If a cid is also known, the cid
        // is refreshed second, and each reply is merged into the same info object before saving.
        if (info.hasAccountInfo()) {
            refreshAccount(info, null, null,
                    new IOnLogin() {
                        @Override
                        public void onError(String code, String msg) {
                            callback.onError(code, msg);
                        }

                        @Override
                        public void onLogin(AccountInfo newInfo) {
                            info.updateAccountInfo(newInfo);
                            if (info.cid != null) {
                                refreshAccount(info, info.cid, null,
                                        new IOnLogin() {
                                            @Override
                                            public void onError(String code, String msg) {
                                                callback.onError(code, msg);
                                            }

                                            @Override
                                            public void onLogin(AccountInfo newInfo2) {
                                                info.updateAccountInfo(newInfo2);
                                                AccountInfo newInfo;
                                                // Re-reads preferences because a logout or another
                                                // login during the request would have changed the
                                                // stored record. A null result also fails the
                                                // identity test and yields ACCOUNT_CHANGED.
                                                newInfo = getCurrentAccountInfo();

                                                if (!info.isTheSameAccountAndCustomer(newInfo)) {
                                                    callback.onError("ACCOUNT_CHANGED",
                                                        "Account info is changed");
                                                    return;
                                                }

                                                saveAccount(info);
                                                callback.onLogin(info);
                                            }
                                        });

                            } else {
                                AccountInfo current;
                                current = getCurrentAccountInfo();

                                if (!info.isTheSameAccountAndCustomer(current)) {
                                    callback.onError("ACCOUNT_CHANGED",
                                            "Account info is changed");
                                    return;
                                }

                                saveAccount(info);
                                callback.onLogin(info);
                            }
                        }
                    });
        } else {
            // Customer-only records need a single refresh keyed by the stored cid.
            refreshAccount(info, info.cid, null,
                    new IOnLogin() {
                        @Override
                        public void onError(String code, String msg) {
                            callback.onError(code, msg);
                        }

                        @Override
                        public void onLogin(AccountInfo newInfo) {
                            info.updateAccountInfo(newInfo);
                            AccountInfo tmp;
                            tmp = getCurrentAccountInfo();
                            if (! info.isTheSameAccountAndCustomer(tmp)) {
                                callback.onError("ACCOUNT_CHANGED",
                                                 "Account info is changed");
                                return;
                            }

                            saveAccount(info);
                            callback.onLogin(info);
                        }
                    }
            );
        }
    }

    /**
     * The old and new passwords are encoded and included only when non-null. The hardware print is
     * computed asynchronously and appended before sending, so the request starts only after
     * WIFIMac reports back.
     */
    public void changePasswordForCid(String cid, String password,
                                     String newPassword,
                                     IOnAPIResult callback)
    {
        String url = "/chpwd.sjs?cid=" + URLEncoder.encode(cid == null ? "" : cid);
        if (password != null)
            url += ("&password=" + URLEncoder.encode(password));
        if (newPassword != null)
            url += ("&new_password=" + URLEncoder.encode(newPassword));

        final String webU = url;
        final IOnAPIResult webC = callback;
        getHardwarePrint(new IOnHardwarePrint() {
            @Override
            public void onHardwarePrint(String hardware) {
                String url = webU + ("&hardware=" + hardware);
                sendRequestAndGetResult(url, webC);
            }
        });
    }

    /**
     * Same request as the cid variant but keyed by account, sent immediately without a hardware
     * print.
     */
    public void changePasswordForAccount(String account, String password,
                                         String newPassword,
                                         IOnAPIResult callback)
    {
        String url = "/chpwd.sjs?account=" + URLEncoder.encode(account == null ? "" : account);
        if (password != null)
            url += ("&password=" + URLEncoder.encode(password));
        if (newPassword != null)
            url += ("&new_password=" + URLEncoder.encode(newPassword));

        sendRequestAndGetResult(url, callback);
    }

    /**
     * Stops the single-play loop, drops the stored record and forces a cache reload. putString
     * with null removes the legacy uid key. Because every login and registration method calls
     * this, listeners get onLicenseUpdate at the start of each attempt.
     */
    public void logout() {
        stopSinglePlay();
        _sp.edit().remove("AccountInfo").commit();
        _accountInfoChanged = true;
        _ctx.getSharedPreferences("UserLicense ", Context.MODE_PRIVATE)
                .edit().putString("uid", null).commit();

        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_onLicenseUpdate != null)
                    _onLicenseUpdate.onLicenseUpdate();
            }
        });
    }

    /**
     * Builds a device print from the signature hash, package name, Wi-Fi MAC, CPU id and eth0 MAC,
     * concatenated in that order. It hashes them with MD5Util.MD5 and keeps the first 16
     * characters. A null eth0 MAC contributes an empty string; the Wi-Fi MAC arrives through the
     * WIFIMac callback.
     */
    public void getHardwarePrint(final IOnHardwarePrint callback) {
        final String ethMac = P2PSActivate.getMac("eth0");
        final String realMac2 = ethMac == null ? "" : ethMac;
        WIFIMac.getMac(
            new WIFIMac.IOnGetMac() {
                @Override
                public void onGetMac(String realMac1) {
                    String macStr1 = _appHashCode + _packageName + realMac1;
                    String macStr2 = WIFIMac.getCPUID() + realMac2;
                    String hardware = MD5Util.MD5(macStr1 + macStr2)
                                             .substring(0, 16);
                    callback.onHardwarePrint(hardware);
                }
            }, _ctx, _handler
        );
    }

    public interface IOnHardwarePrint {
        void onHardwarePrint(String hardware);
    }

    //--------------------- start check single ---------------------------------------------//

    private boolean               _enableCheckSingle;
    private long                  _checkSingleCount;
    /**
     * Last "own" value the server returned; it is sent back as &own= on the next check and cleared
     * by stopSinglePlay or startSinglePlay(true).
     */
    private boolean               _ownPlay;
    /**
     * True while a check request is in flight. It keeps handler messages from starting a second
     * request until the reply arrives.
     */
    private boolean               _checkSingleRunning;
    private IOnSinglePlay         _singlePlayCB;

    public interface IOnSinglePlay {
        void onSinglePlay(boolean gotoLogin);
    }

    public void setOnSinglePlay(IOnSinglePlay callback) {
        _singlePlayCB = callback;
    }

    /**
     * Enables checking and runs one check immediately. autoJump resets _ownPlay so the next
     * request reports own=false.
     */
    public void startSinglePlay(boolean autoJump) {
        _enableCheckSingle = true;
        _checkSingleCount ++;
        if (autoJump)
            _ownPlay = false;
        _checkSingle();
    }

    /**
     * Disables checking and drops queued checks. A reply already in flight still clears the
     * running flag, but with checking disabled it neither calls back nor reschedules.
     */
    public void stopSinglePlay() {
        _enableCheckSingle = false;
        _checkSingleCount ++;
        _ownPlay = false;
        _handler.removeMessages(MSG_CHECK_SINGLE);
    }

    /**
     * Removing pending messages first keeps at most one check scheduled. A missing product_config,
     * cid access token or single URL retries in 60 seconds without a request.
     */
    private void _checkSingle() {
        if (_checkSingleRunning)
            return;

        _handler.removeMessages(MSG_CHECK_SINGLE);

        if (! _enableCheckSingle)
            return;

        AccountInfo info = getCurrentAccountInfo();
        if (info == null || info.product_config == null || info.cid_access_token == null) {
            _handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
            return;
        }

        String singleUrl = info.product_config.optString("single");
        if (singleUrl == null || singleUrl.equals(""))
        {
            _handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
            return;
        }

        String requestUrl = singleUrl +
                "&own=" + _ownPlay +
                "&access_token=" + URLEncoder.encode(info.cid_access_token);
        if (_ua != null) {
            requestUrl += "&ua=" + _ua;
        }

        String server = null;

        try {
            URI uri = new URI(requestUrl);
            server = new URI(uri.getScheme(), "//" + uri.getAuthority(),
                             null).toString();
        } catch (Throwable e) {
            e.printStackTrace();
            _handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
            return;
        }

        _checkSingleRunning = true;

        _mgr.readHttpRtmfpFile(server, null, requestUrl, true,
            new Interfaces.OnHttpResponse() {
                @Override
                public void onData(boolean closed, boolean complete, byte[] data) {
                    // Cleared first so the next scheduled check can run whatever the outcome
                    // below.
                    _checkSingleRunning = false;

                    // On "OK", own is recorded and the callback receives !own, so gotoLogin is
                    // true when the server says this device does not own playback. Null data or
                    // unparsable JSON throws into the catch, which treats the reply like a closed
                    // connection.
                    if (! closed) {
                        try {
                            String str = new String(data, "UTF8");
                            JSONObject json = new JSONObject(str);
                            String code = json.getString("code");

                            if (code.equals("OK")) {
                                boolean own = json.getBoolean("own");
                                _ownPlay = own;
                                if (_singlePlayCB != null && _enableCheckSingle)
                                    _singlePlayCB.onSinglePlay(! own);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            closed = true;
                        }
                    }

                    // Failures retry after 10 seconds and normal replies after 60 seconds,
                    // including a parsed code other than "OK", which is never passed to the
                    // callback.
                    _handler.removeMessages(MSG_CHECK_SINGLE);
                    if (_enableCheckSingle) {
                        if (closed)
                            _handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 10000);
                        else
                            _handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
                    }
                }
            }
        );
    }

    //--------------------- end check single -----------------------------------------------//

    public void destroy() {
        // Also removes posted Runnables, so any queued error or update callback is dropped.
        stopSinglePlay();
        this._handler.removeCallbacksAndMessages(null);
    }

    public final static int QID_TYPE_REG      = 0x63726567;
    public final static int QID_TYPE_PURCHASE = 0x63707572;
    public final static int QID_TYPE_LOGIN    = 0x636C6F67;

    /**
     * pollQid treats a status at or above QID_STATUS_ERROR as final, which covers both of these
     * values.
     */
    public final static int QID_STATUS_DONE   = 0x7FFFFFFF;
    public final static int QID_STATUS_ERROR  = 0x7FFFFFFE;

    /**
     * Filled by pollQid from one poll reply; end is derived from status.
     */
    public static class PollInformation {
        public String id;
        public int    maxAge;
        public boolean end;
        public int    status;
        public int    type;
        public JSONObject state;
    }

    /**
     * A queue id with its server-given lifetime, timed from construction on the monotonic clock.
     */
    public static class Qid {
        private String _qid;
        private int    _maxAge;
        private long   _createTime;

        protected Qid(String qid, int maxAge) {
            _qid = qid;
            _maxAge = maxAge;
            _createTime = System.nanoTime();
        }

        public String getQid() {
            return _qid;
        }

        /**
         * Remaining seconds equal maxAge minus whole elapsed seconds; e.g. maxAge 300 after 42.7 s
         * gives 300 - 42 = 258. The result goes negative once the lifetime has passed.
         */
        public int lifeTime() {
            return _maxAge - (int)((System.nanoTime() - _createTime) / 1000000000);
        }
    }

    public interface IOnQid {
        void onQid(Qid qid);
        void onError(String code, String msg);
    }

    public interface IOnPoll {
        void onPoll(PollInformation info);
        void onError(String code, String msg);
    }

    /**
     * Holds separate token pairs for the account and for the cid, plus the product configuration
     * and product list; toJSON and fromJSON convert it to and from the stored form.
     */
    public static class AccountInfo {
        public String account;
        public String cid;

        public String account_access_token;
        public String account_refresh_token;

        public String cid_access_token;
        public String cid_refresh_token;

        public JSONObject product_config;
        public ProductInfo[] products;

        public long serverTime;
        public boolean confirmed;

        /**
         * Compares identity only, with tokens ignored. Both records must agree on whether they
         * have account info and whether they have customer info, and must match on whichever
         * strings are present. For example, two records with account "u" and no customer info are
         * equal, but adding a cid to only one makes them differ.
         */
        public boolean isTheSameAccountAndCustomer(AccountInfo a) {
            if (a == null) {
                return false;
            }

            boolean account1Has = this.hasAccountInfo();
            boolean account2Has = a.hasAccountInfo();
            boolean c1Has = this.hasCustomerInfo();
            boolean c2Has = a.hasCustomerInfo();

            if (account1Has && account2Has) {
                if (! a.account.equals(this.account)) {
                    return false;
                }
                if (c1Has && c2Has) {
                    if (! a.cid.equals(this.cid)) {
                        return false;
                    }
                } else if (c1Has ^ c2Has) {
                    return false;
                }
            } else if (account1Has ^ account2Has) {
                return false;
            } else {
                if (c1Has && c2Has) {
                    if (!a.cid.equals(this.cid)) {
                        return false;
                    }
                } else if (c1Has ^ c2Has) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Merges a reply into this record and refuses a different non-null account. Account tokens
         * are copied only when non-null. A non-null cid replaces all cid fields, including
         * product_config, even with nulls. An account-only reply therefore keeps the existing cid
         * tokens, and confirmed can change from false to true but never back.
         */
        public boolean updateAccountInfo(AccountInfo accountInfo) {
            if (this.account != null && accountInfo.account != null &&
                ! this.account.equals(accountInfo.account))
            {
                return false;
            }

            if (accountInfo.account != null) {
                this.account = accountInfo.account;
                if (accountInfo.account_access_token != null)
                    this.account_access_token = accountInfo.account_access_token;
                if (accountInfo.account_refresh_token != null)
                    this.account_refresh_token = accountInfo.account_refresh_token;
            }

            if (accountInfo.cid != null) {
                this.cid = accountInfo.cid;
                this.cid_refresh_token  = accountInfo.cid_refresh_token;
                this.cid_access_token   = accountInfo.cid_access_token;
                this.product_config     = accountInfo.product_config;
            }

            if (accountInfo.product_config != null)
                this.product_config = accountInfo.product_config;

            if (accountInfo.products != null)
                this.products = accountInfo.products;

            if (accountInfo.serverTime != 0)
                this.serverTime = accountInfo.serverTime;

            if (accountInfo.confirmed)
                this.confirmed = accountInfo.confirmed;

            return true;
        }

        /**
         * Returns the first product whose cid equals this record's cid, or null if there is no
         * customer info or no match.
         */
        public ProductInfo getCurrentProduct() {
            if (! hasCustomerInfo())
                return null;

            if  (products == null || products.length == 0)
                return null;

            for (int i = 0; i < products.length; ++i) {
                if (cid.equals(products[i].cid))
                    return products[i];
            }

            return null;
        }

        /**
         * Account info needs the account name and both account tokens.
         */
        public boolean hasAccountInfo() {
            return  account != null &&
                    account_refresh_token != null &&
                    account_access_token != null;
        }

        /**
         * Customer info needs the cid and a product_config. Tokens are not required here;
         * hasCustomerTokenInfo adds that check.
         */
        public boolean hasCustomerInfo() {
            return cid != null && product_config != null;
        }

        public boolean hasCustomerTokenInfo() {
            return (hasCustomerInfo() &&
                    cid_access_token != null &&
                    cid_refresh_token != null);
        }

        /**
         * Uses the stored key names, which fromJSON reads back when fromServer is false.
         * serverTime is written only when non-zero, and null fields are left out by
         * JSONObject.put.
         */
        public JSONObject toJSON()
        throws JSONException {
            JSONObject accountJSON = new JSONObject();
            accountJSON.put("account",                  account);
            accountJSON.put("cid",                      cid);
            accountJSON.put("account_access_token",     account_access_token);
            accountJSON.put("account_refresh_token",    account_refresh_token);
            accountJSON.put("cid_access_token",         cid_access_token);
            accountJSON.put("cid_refresh_token",        cid_refresh_token);
            accountJSON.put("product_config",           product_config);
            if (products != null) {
                JSONArray productsJSON = new JSONArray();
                for (int i = 0; i < products.length; i++) {
                    productsJSON.put(products[i].toJSON());
                }
                accountJSON.put("products", productsJSON);
            }
            if (serverTime != 0)
                accountJSON.put("server_time", serverTime);
            accountJSON.put("confirmed", confirmed);
            return accountJSON;
        }

        /**
         * A server reply carries one access_token and refresh_token pair, assigned to the cid when
         * a cid is present and to the account otherwise. The server sends product_config as a
         * string that is parsed here, while the stored form holds it as an object. A malformed
         * product entry throws JSONException.
         */
        public static AccountInfo fromJSON(JSONObject accountJSON, boolean fromServer)
        throws JSONException {
            AccountInfo accountInfo = new AccountInfo();
            accountInfo.account = accountJSON.optString("account", null);
            accountInfo.cid = accountJSON.optString("cid", null);

            if (fromServer) {
                if (accountInfo.cid == null) {
                    accountInfo.account_access_token  = accountJSON.optString("access_token", null);
                    accountInfo.account_refresh_token = accountJSON.optString("refresh_token", null);
                } else {
                    accountInfo.cid_access_token = accountJSON.optString("access_token", null);
                    accountInfo.cid_refresh_token = accountJSON.optString("refresh_token", null);
                }
                String productCfg = accountJSON.optString("product_config", null);
                if (productCfg != null && ! productCfg.equals(""))
                    accountInfo.product_config = new JSONObject(productCfg);
            } else {
                accountInfo.account_access_token  = accountJSON.optString("account_access_token", null);
                accountInfo.account_refresh_token = accountJSON.optString("account_refresh_token", null);
                accountInfo.cid_access_token = accountJSON.optString("cid_access_token", null);
                accountInfo.cid_refresh_token = accountJSON.optString("cid_refresh_token", null);
                accountInfo.product_config = accountJSON.optJSONObject("product_config");
            }

            JSONArray productsJSON = accountJSON.optJSONArray("products");

            if (productsJSON != null) {
                int len = productsJSON.length();
                accountInfo.products = new ProductInfo[len];

                for (int i = 0; i < len; ++i) {
                    accountInfo.products[i] = ProductInfo.fromJSON(productsJSON.getJSONObject(i));
                }
            }

            accountInfo.serverTime = accountJSON.optLong("server_time", 0);
            accountInfo.confirmed  = accountJSON.optBoolean("confirmed", false);

            return accountInfo;
        }
    }

    /**
     * A product entry tied to a cid; its fields map to the server and storage keys used by toJSON
     * and fromJSON.
     */
    public static class ProductInfo {
        public String  cid;
        public long    createTime;
        public long    expireTime;
        public boolean trial;
        public long    leftTime;

        public boolean enabled;
        public String  pid;
        public String  productName;

        /**
         * Writes the same keys that fromJSON reads, so a saved record parses back unchanged.
         */
        public JSONObject toJSON()
        throws JSONException {
            JSONObject productInfo = new JSONObject();
            productInfo.put("cid",          cid);
            productInfo.put("create_time",  createTime);
            productInfo.put("expire",       expireTime);
            productInfo.put("trial",        trial);
            productInfo.put("left_time",    leftTime);
            productInfo.put("enabled",      enabled);
            productInfo.put("pid",          pid);
            productInfo.put("product_name", productName);
            return productInfo;
        }

        /**
         * All fields are required, and a missing one throws JSONException. trial and enabled
         * accept either a boolean or a number; for example, "trial":1 makes getBoolean throw, and
         * getInt then gives 1, which becomes true.
         */
        public static ProductInfo fromJSON(JSONObject json)
        throws JSONException {
            ProductInfo info = new ProductInfo();
            info.cid         = json.getString("cid");
            info.createTime  = json.getLong("create_time");
            info.expireTime  = json.getLong("expire");
            try {
                info.trial = json.getBoolean("trial");
            } catch (Throwable e) {
                info.trial = json.getInt("trial") != 0;
            }
            info.leftTime    = json.getLong("left_time");
            try {
                info.enabled = json.getBoolean("enabled");
            } catch (Throwable e) {
                info.enabled = json.getInt("enabled") != 0;
            }
            info.pid         = json.getString("pid");
            info.productName = json.getString("product_name");
            return info;
        }
    }

    /**
     * Result of requests that return raw JSON, such as a password change.
     */
    public interface IOnAPIResult {
        void onSuccess(JSONObject json);
        void onError(String code, String msg);
    }

    /**
     * Internal result of readNetworkJSON; onJSON receives only replies whose code is "OK".
     */
    private interface IOnJSON {
        void onError(String code, String msg);
        void onJSON(JSONObject json);
    }

    /**
     * Result of login-style requests; the AccountInfo passed to onLogin is not yet saved.
     */
    public interface IOnLogin {
        void onError(String code, String msg);
        void onLogin(AccountInfo info);
    }

    /**
     * Both methods are called through the handler. onServerTimeUpdate receives seconds, and
     * onLicenseUpdate follows saveAccount and logout.
     */
    public interface IOnLicenseUpdate {
        void onServerTimeUpdate(long serverTime);
        void onLicenseUpdate();
    }
}
