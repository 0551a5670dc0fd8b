/*
 * Reads device identifiers: the Serial field from /proc/cpuinfo, and the Wi-Fi MAC address, which
 * is kept in a static field for the life of the process. getMac switches Wi-Fi on if needed and
 * polls WifiManager every 200 ms through the caller's Handler until a MAC appears. It then
 * restores the Wi-Fi state seen on the first call. Callbacks are always posted through that
 * Handler, even when the cached value is already known.
 */
package b00li.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

public class WIFIMac {
	public static String getCPUID()
	{
		try
		{
			StringBuffer tmpCPUInfo = new StringBuffer(2 * 1024);

			BufferedReader tmpBr = new BufferedReader(new FileReader("/proc/cpuinfo"));

			char[] tmpBuffer = new char[1024];
			while (true)
			{
				int nBufferNum = tmpBr.read(tmpBuffer);
				if (-1 == nBufferNum)
					break;

				tmpCPUInfo.append(String.valueOf(tmpBuffer, 0, nBufferNum));
			}
			tmpBr.close();

			String cpuInfo = tmpCPUInfo.toString();
			// The Serial line must follow another line, and the value runs from the next colon to
			// the next newline, so "Serial : abc123" yields "abc123"; a last line with no newline
			// yields an empty result.
			int nStartPos = cpuInfo.indexOf("\nSerial");
			if (-1 == nStartPos)
				return "";
			nStartPos += 7;

	        nStartPos = cpuInfo.indexOf(":", nStartPos);
	        if (nStartPos == -1)
				return "";
	        nStartPos++;

	        int nEndPos = cpuInfo.indexOf("\n", nStartPos);
			if (-1 == nEndPos)
				return "";
	        String cpuSerial = cpuInfo.substring(nStartPos, nEndPos).trim();
	        Log.v("CPUID", cpuSerial);
	        return cpuSerial;
	    }
	    catch (Throwable e)
	    {
	    	e.printStackTrace();
	    }
		return "";
	}

	public interface IOnGetMac {
		void onGetMac(String mac);
	}

	private static String _wifiMac;
	private final static String _sync = "";
	/**
	 * Recorded once per process, so later calls restore the state from before the first toggle
	 * rather than one this class set.
	 */
	private static boolean _wifiOldEnableSet = false;
	private static boolean _wifiOldEnable = false;

	public static void getMac(final IOnGetMac cb, Context context, final Handler handler)
	{
		synchronized(_sync) {
			if (_wifiMac == null) {
				final WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifiMgr == null) {
					// With no WifiManager the empty result is cached, so later calls never retry.
					_wifiMac = "";
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (cb != null) {
								cb.onGetMac(_wifiMac);
							}
						}
					});
					return;
				}

				if (!_wifiOldEnableSet) {
					_wifiOldEnableSet = true;
					_wifiOldEnable = wifiMgr.isWifiEnabled();
				}

				innerGetMac(wifiMgr, cb, handler);
			}
			else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (cb != null) {
							cb.onGetMac(_wifiMac);
						}
					}
				});
			}
		}
	}

	private static void innerGetMac(final WifiManager wifiMgr, final IOnGetMac cb, final Handler handler) {
		 if (!wifiMgr.isWifiEnabled()) {
			wifiMgr.setWifiEnabled(true);
		}

		WifiInfo info = wifiMgr.getConnectionInfo();
		// Each retry runs on the handler's thread under _sync; two calls made before the MAC
		// arrives each start their own polling loop.
		if (info == null || info.getMacAddress() == null || info.getMacAddress().isEmpty()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized (_sync) {
						innerGetMac(wifiMgr, cb, handler);
					}
				}
			}, 200);
			return;
		}

		_wifiMac = info.getMacAddress();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cb != null) {
					cb.onGetMac(_wifiMac);
				}
			}
		});

		wifiMgr.setWifiEnabled(_wifiOldEnable);

		return;
	}
}
