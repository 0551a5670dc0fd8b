/*
 * Keeps an app's license state with one or more authorization servers through a P2PSActivate
 * activater and reports it to a listener as AUTHR_RESULT codes. The constructor builds a hardware
 * id, copies the bundled CA certificate to the data directory, and creates the activater with
 * query parameters appended to every server URL. A handler loop then polls the activater once per
 * second; state changes are saved Base64-encoded in shared preferences and restored on the next
 * start. pause, resume and close control that loop, and the getters forward to the current
 * activater.
 */
package b00li.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import b00li.util.MD5Util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import zensaren.P2PSActivate;

public class UserLicense {
	public static final String TAG = "UserLicense ";
	
	private Context _app;
	private P2PSActivate _activater;
	/**
	 * Depth of the nested message loops run by getWIFIAddress; the timeout callback throws only
	 * while this is nonzero, so a late timeout outside a loop does nothing.
	 */
	private volatile int _looping = 0;
	private SharedPreferences _sharedPreferences;
	private SharedPreferences.Editor _editor;
	/**
	 * Last saved activate state as Base64 text, compared on each poll to detect a change.
	 */
	private String _userInfoStr;
	
	private Handler _handler;
	private String[] _authUrls;
	private String _packageName;
	private int _appHashCode;
	private int _appVersion;
	/**
	 * Static, so a Wi-Fi MAC found once is reused by every instance in this process.
	 */
	private static String _wifiMac;
	private String _appLicName;
	
	public static final int AUTHR_RESULT_OK = 0;
	public static final int AUTHR_RESULT_NOT_FOUND =1007; 
	public static final int AUTHR_RESULT_EXPIRED = 1008;
	public static final int AUTHR_RESULT_DISABLED = 1009; 
	public static final int AUTHR_RESULT_BADHARDWARE = 1010;
	public static final int AUTHR_RESULT_CUSTOMER_NOT_FOUND = 1011;
	public static final int AUTHR_RESULT_NO_NOT_FOUND = 1012;
	public static final int AUTHR_RESULT_PRODUCT_MISMATCH = 1013;
	public static final int AUTHR_RESULT_SERVERERROR = 1014;
	public static final int AUTHR_RESULT_NETWORK_ERROR = 1015;
	
	private IUserLicense _userIntf;
	public interface IUserLicense {
		/**
		 * @param val AUTHR_RESULT_XXX, or -1 for an unknown status
		 */
		public void onUserInfoLoaded(int val);
	}
	
	public void setUserLicenseInterface(IUserLicense _IUserLic) {
		_userIntf = _IUserLic;
	}
	
	protected String getCrtPath() {
		return _app.getApplicationInfo().dataDir+ "/ca.crt";
	}
	
	/**
	 * Copies the ca.crt asset to getCrtPath in 4096-byte chunks, overwriting any earlier copy;
	 * errors are only printed, so a failed copy can leave the file missing or partial.
	 */
	private  void copyCrtFile() {
		InputStream in = null;
		FileOutputStream out = null;
		try{
			in = this._app.getAssets().open("ca.crt");
			out = new FileOutputStream(getCrtPath());
			
			byte[] buffer = new byte[4096];
			int n = -1;
			while ((n = in.read(buffer)) != -1){
				out.write(buffer, 0, n);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			try {
				if (out != null){
					out.close();
				}
				if (in != null){
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 
	 * @param context - app context
	 * @param authUrls - multiple auth urls
	 * @param appLicName - app name sent to the auth servers, or null
	 * */
	public UserLicense(Context context, String[] authUrls, String appLicName){
		_appLicName = appLicName;
		_app = context;
		_authUrls = authUrls;
		_sharedPreferences = context.getSharedPreferences(TAG, 0);
		_editor = _sharedPreferences.edit();
		_userInfoStr = _sharedPreferences.getString("userInfo", null);
		// The id saved by validateUserInfo on an earlier run, sent again as the id parameter.
		String bid = _sharedPreferences.getString("uid", null);
		
		_handler = new Handler();
		try {
			PackageInfo info = _app.getPackageManager().getPackageInfo(_app.getPackageName(), PackageManager.GET_SIGNATURES);
			// Only the first signature's hash feeds the hardware id. If the lookup fails, hash,
			// package name and version keep their default values, and those end up in the hardware
			// id and the ver parameter.
			_appHashCode = info.signatures[0].hashCode();
			_packageName = _app.getPackageName();
			_appVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The certificate must be in place before createActivater hands its path to the activater.
		copyCrtFile();
		
		this.createActivater(bid, null);
		// Restoring the saved state lets a status be known before any server reply; the forced
		// load that follows saves and reports it even if unchanged, unless the status is still
		// notload.
		if (_userInfoStr != null && _userInfoStr.equals("") == false) {
			_activater.setActivateState(decryptBASE64(_userInfoStr));
		}
		this.loadUserInfo(true);
		
		_startLoaderLoop();
	}
	
	/**
	* @param uid - if null, an empty id is used
	*/
	public void activateWithUID(String uid) {
		// The previously saved id becomes the cid parameter and the new one the id; with saved "A"
		// and input " B " the request carries id=B and cid=A.
		if (_activater !=null) {
			_activater.close();
			_activater =null;
		}
		if (uid == null) {
			uid = "";
		}
		uid = uid.trim();
		String cid = _sharedPreferences.getString("uid", null);
		this.createActivater(uid, cid);
	}
	
	/**
	 * This and the other getters forward to the current activater, so they must not be called
	 * after close or after a failed creation, when it is null.
	 */
	public String getExtra(String extra) {
		return _activater.getExtra(extra);
	}
	
	public String getChannelHost(){
		return _activater.allocServer("channel", true);
	}
	
	public String getLiveVideoHost(){
		return _activater.allocServer("live", true);
	}

	public String getVodHost(){
		return _activater.allocServer("vod", true);
	}
	
	public String getBalancers(){
		return _activater.getBalancers();
	}
	
	public String getUID() {
		return _activater.getUID();
	}

	/**
	 * @return "ok", "notfound", "expired", "disabled"
	 * 	"badhardware", "badparam", "internal", "notload", "ec_customer_not_found",
	 * 	"ec_no_not_found", "ec_product_mismatch"
	 */
	public String activateStatus() {
		return _activater.activateStatus();
	}

	public long getExpiredTime() {
		return _activater.getExpiredTime();
	}
	
	public long getCreateTime() {
		return _activater.getCreateTime();
	}
	
	public long getServerTime() {
		return _activater.getServerTime();
	}
	
	public String getUserMac() {
		// Concatenates signing hash, package name, Wi-Fi MAC, CPU serial and eth0 MAC (empty when
		// null) and keeps the first 16 characters of the MD5 result; with hash 42 and package p.q
		// the text begins "42p.q". The first Wi-Fi lookup can block for seconds.
		String mac = P2PSActivate.getMac("eth0");
		if (mac == null) mac="";
		String md5String = _appHashCode +""+ _packageName + getWIFIAddress() + getCPUID() + mac;
		String userMac = MD5Util.MD5(md5String);
		return userMac.substring(0, 16);
	}
	
	public void pause() {
		// Removes every pending callback on the handler, including queued listener notifications,
		// not only the poll.
		_handler.removeCallbacksAndMessages(null);
	}
	
	public void resume() {
		// Each call starts another polling chain, so it should follow pause; calling it twice in a
		// row makes it poll twice a second.
		_startLoaderLoop();
	}
	
	public void close() {
		if (_activater != null) {
			_activater.close();
		}
		_activater = null;
		_handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Polls every 1000 ms by re-posting itself after each run; the chain stops only when the
	 * handler's callbacks are removed.
	 */
	private void _startLoaderLoop() {
		_handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				loadUserInfo(false);
				_startLoaderLoop();
			}
		},1000);
	}
	
	private void loadUserInfo(boolean forceSave) {
		// notload means no answer yet, so nothing is saved or reported. Error statuses are
		// reported on every poll without being saved, so a listener hears them once a second;
		// other statuses are saved and reported only when the encoded state differs from the saved
		// one, or on forceSave.
		String status = _activater.activateStatus();
		if (status.equals("notload")) return;
		
		Log.v("UserLicense","status="+status);
		if (status.equals("internal") || status.equals("badparam")
			|| status.equals("ec_customer_not_found") 
			|| status.equals("ec_no_not_found")
			|| status.equals("ec_product_mismatch")
			)
		{
			validateUserInfo();
		}else{
			String userInfoTmp = encryptBASE64(_activater.getActivateState());
			if (_userInfoStr == null || userInfoTmp.equals(_userInfoStr) == false || forceSave) {
				Log.v("UserLicense","User state changed, status="+status);
				_userInfoStr = userInfoTmp;
				_editor.putString("userInfo", _userInfoStr);
				_editor.commit();
				validateUserInfo();
			}
		}
	}
	
	private void createActivater(String uid, String cid) {
		if (_activater != null) {
			_activater.close();
			_activater = null;
		}
		
		String authServerStr = "";
		String userMac = getUserMac();
		// Joins all server URLs with "|", each carrying the same parameters; with URLs u1 and u2,
		// hardware id H, version 3 and uid 7 it gives
		// u1&hardware=H&ver=3&id=7|u2&hardware=H&ver=3&id=7. An empty uid or cid is left out, and
		// app_name is added only when not null.
		for (int i=0; i<_authUrls.length; ++i) {
			if (authServerStr.length() != 0) {
				authServerStr += "|";
			}
			authServerStr += _authUrls[i] + "&hardware=" + userMac + "&ver=" + _appVersion;
			if (uid != null && uid.length() !=0) {
				authServerStr += "&id=" + uid;
			}
			if (cid != null && cid.length() != 0) {
				authServerStr += "&cid=" + cid;
			}
			if (_appLicName != null) {
				authServerStr += "&app_name=" + _appLicName;
			}
		}
		Log.v("UserLicense","Send: "+authServerStr);
		// If construction throws, the exception is printed and _activater stays null.
		try {
			_activater = new P2PSActivate(_app, authServerStr, getCrtPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves any non-empty uid the activater reports so it survives restarts, then maps the status
	 * text to a code; badparam and internal both give AUTHR_RESULT_SERVERERROR, and unknown text
	 * gives -1.
	 */
	private int validateUserInfo() {
		String status = _activater.activateStatus();
		final int resultCode;
		
		String uid = this.getUID();
		if (uid != null && uid.equals("") == false) {
			_editor.putString("uid", uid);
			_editor.commit();
		}
		if (status.equals("ok")) {
			resultCode = 0;
		}else if (status.equals("badparam")) {
			resultCode = AUTHR_RESULT_SERVERERROR;
		}else if (status.equals("notfound")) {
			resultCode = AUTHR_RESULT_NOT_FOUND;
		}else if (status.equals("internal")) {
			resultCode = AUTHR_RESULT_SERVERERROR;
		}else if (status.equals("expired")) {
			resultCode = AUTHR_RESULT_EXPIRED;
		}else if (status.equals("disabled")) {
			resultCode = AUTHR_RESULT_DISABLED;
		}else if (status.equals("badhardware")) {
			resultCode = AUTHR_RESULT_BADHARDWARE;
		}else if (status.equals("ec_product_mismatch")) {
			resultCode = AUTHR_RESULT_PRODUCT_MISMATCH;
		}else if (status.equals("ec_customer_not_found")) {
			resultCode = AUTHR_RESULT_CUSTOMER_NOT_FOUND;
		}else if (status.equals("ec_no_not_found")) {
			resultCode = AUTHR_RESULT_NO_NOT_FOUND;
		}else{
			resultCode = -1;
		}
		
		// The listener runs later on the handler's looper, not inside this call, and is read at
		// run time, so one set in between still gets the result.
		_handler.post(new Runnable() {
			public void run() {
				if (_userIntf != null) {
					_userIntf.onUserInfoLoaded(resultCode);
				}
			}
		});
		
		return resultCode;
	}
	
	protected static byte[] decryptBASE64(String key) {
		return Base64.decode(key, Base64.DEFAULT);
	}
	
	protected static String encryptBASE64(byte[] key) {
		String data = Base64.encodeToString(key, Base64.DEFAULT);
		return data;
	}
	
	/**
	 * Returns the cached MAC if known; otherwise tries up to 50 times, turning Wi-Fi on when it is
	 * off and waiting about 100 ms between tries, so a first call can take about 5 seconds.
	 */
	private String getWIFIAddress() {
		if (_wifiMac != null) {
			return _wifiMac;
		}

		String wifiMac = "";
		WifiManager wifiManager = (WifiManager)_app.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			_wifiMac = "";
			return "";
		}
		for (int i = 0; i < 50; ++i) {
			if (wifiManager.isWifiEnabled() == false) {
				wifiManager.setWifiEnabled(true);
			}

			WifiInfo wi = wifiManager.getConnectionInfo();
			if (wi != null) {
				wifiMac = wi.getMacAddress();
				if (wifiMac != null) {
					break;
				}
			}
			if (wifiMac != null && wifiMac.equals("") == false) {
				break;
			}

			// run a nested message loop for about 100ms, ended by the exception below
			_handler.postDelayed(new Runnable() {
				public void run() {
					if (_looping != 0) {
						throw new RuntimeException("Quit loop");
					}
				}
			}, 100);

			// Looper.loop processes this thread's queue, including other posted callbacks, until
			// the timeout runnable throws and the catch ends the loop.
			++_looping;
			try {
				_app.getMainLooper();
				Looper.loop();
			} catch (Exception e) {
			}
			--_looping;
		}

		// A call made during the nested loop may already have cached an address; that value is
		// kept over this one.
		if (_wifiMac != null) {
			return _wifiMac;
		}
		// A missing address is cached as an empty string, so later calls do not retry.
		if (wifiMac == null) {
			wifiMac = "";
		}
		_wifiMac = wifiMac;

		return wifiMac;
	}
	
	private String getCPUID() {

		String cpuID = "";
        try {
                StringBuffer fileData = new StringBuffer(2048);
                BufferedReader reader = new BufferedReader(new FileReader(
                                "/proc/cpuinfo"));
                char[] buf = new char[1024];
                int numRead = 0;
                while ((numRead = reader.read(buf)) != -1) {
                        String readData = String.valueOf(buf, 0, numRead);
                        fileData.append(readData);
                }
                reader.close();
                String allInfo = fileData.toString();

                // Takes the text after the colon on the first line beginning with Serial, up to
                // the next newline, trimmed; "\nSerial\t: 1234\n" gives "1234". If any part is
                // missing, the result is an empty string.
                int pos0 = allInfo.indexOf("\nSerial");
                if (pos0 == -1) return cpuID;
                
                // 7 is the length of "\nSerial", so the colon search starts after the word.
                pos0+=7;
                pos0 = allInfo.indexOf(":", pos0);
                if (pos0 == -1) return cpuID;
                pos0++;
                
                int pos1 = allInfo.indexOf("\n", pos0);
                if (pos1 == -1) return cpuID;
                cpuID = allInfo.substring(pos0, pos1);
                cpuID = cpuID.trim();
                Log.v("CPUID",cpuID);
        } catch (IOException e) {
        	e.printStackTrace();
        }
        
        return cpuID;
	}
	
	/**
	 * Returns the whole file content, including any trailing newline, or an empty string if the
	 * file cannot be read.
	 */
	private String getEthAddress() {
		String info = "";
        try {
                StringBuffer fileData = new StringBuffer(1000);
                BufferedReader reader = new BufferedReader(
                                new FileReader("/sys/class/net/eth0/address"));
                char[] buf = new char[1024];
                int numRead = 0;
                while ((numRead = reader.read(buf)) != -1) {
                        String readData = String.valueOf(buf, 0, numRead);
                        fileData.append(readData);
                }
                reader.close();
                info = fileData.toString();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return info;
	}
}
