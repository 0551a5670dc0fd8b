/*
 * Gathers a snapshot of device, network, cellular, Wi-Fi, location, battery, audio, Bluetooth and
 * codec facts and writes it into the fields of a GrabAPPSession. fill is the entry point: it sets
 * app and hardware fields directly, then calls each per-area collector inside its own catch, so a
 * failure in one area leaves the others running. Hardware values come from sysfs and procfs files,
 * StatFs and platform services, with fallbacks or sentinel values when a read fails. Density and
 * font scale can be cached beforehand in static fields by initDensity. The location lookup hands
 * an HTTP request to BackgroundTask and writes its fields from a listener, so they may be set
 * after fill returns.
 */
package b00li.analytics;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import b00li.listener.IListener1;
import b00li.util.BackgroundTask;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class GrabAppSessionFiller {

    /**
     * Sentinel returned by the proc-file parsers when no number could be found or parsed; callers
     * compare against it before using a result.
     */
    static final int DEVICEINFO_UNKNOWN = -1;

    /**
     * Zero means initDensity has not run yet, and fill then reads the value from the context
     * instead.
     */
    private static int densityDpi;//系统设置的density
    private static float fontScale;//系统设置的字体缩放


    /**
     * Writes everything synchronously except the location fields, which arrive through the getGeo
     * callback. The codec lists at the end are not wrapped in a catch, so an exception there
     * escapes to the caller after all other fields are set.
     */
    static void fill(final GrabAPPSession session, Context context) {
        try {
            // A missing package only leaves the app version unset; collection continues with the
            // device fields.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            session.app.ver.setValue(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        session.device.os.setValue("android");
        session.device.osv.setValue(Build.VERSION.RELEASE);
        session.device.lang.setValue(Locale.getDefault().getLanguage());

        Runtime rt = Runtime.getRuntime();
        int cpuCount = getNumberOfCPUCores();
        // getNumberOfCPUCores gives -1 when the sysfs directory cannot be listed and 0 when it
        // holds no matching entries; both cases fall back to the JVM's processor count.
        if (cpuCount <= 0) {
            cpuCount = rt.availableProcessors();
        }
        session.device.cpu.setValue(cpuCount);

        session.device.model.setValue(Build.MODEL);

        session.device.memSize.setValue(getMemSize(context));


        session.device.cpuHZ.setValue(getCPUMaxFreqGHz());

        // The eth flag is true only when the kernel exposes a network interface named eth0,
        // whether or not it is up.
        File nf = new File("/sys/class/net/eth0");
        session.device.eth.setValue(nf.exists());

        session.device.diskSize.setValue(getDiskSize());
        session.device.diskFree.setValue(getDiskFree());

        // Prefers the system-wide values cached by initDensity; without them the app's own
        // resources are used, which can differ if the app overrides its configuration.
        if (densityDpi != 0) {
            session.device.density.setValue(densityDpi);
        } else {
            session.device.density.setValue(getSystemDensity(context));
        }
        if (fontScale != 0) {
            session.device.fontScale.setValue(fontScale);
        } else {
            session.device.fontScale.setValue(getFontScale(context));
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        session.device.screenWidth.setValue(dm.widthPixels);
        session.device.screenHeight.setValue(dm.heightPixels);

        // Each collector gets its own catch so that, for example, a missing battery intent does
        // not stop the audio or Bluetooth fields from being filled.
        try {
            getWiFi(context, session);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            getNet(context, session);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            getCell(context, session);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            getGeo(context, session);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            getBat(context, session);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            getAudio(context, session);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            getBt(context, session);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        Set<String> vs = getSupportedVideoCodecList();
        for (String s : vs) {
            session.device.videoCodecs.push(s);
        }
        Set<String> as = getSupportedAudioCodecList();
        for (String s : as) {
            session.device.audioCodecs.push(s);
        }
    }


    /**
     * Returns total RAM in GB rounded to one decimal. Example: totalMem 3,900,000,000 bytes gives
     * 3719 MB by long division (the fraction is dropped before conversion to double), then 3.6318
     * GB, times 10 is 36.318, rounded to 36, giving 3.6. Before API 16 it reports the JVM heap
     * size instead, which is far smaller than device RAM.
     */
    static double getMemSize(Context context) {
        double s;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);
            s = info.totalMem / 1024 / 1024;
        } else {
            s = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        }

        s = s / 1024;//GB

        s = Math.round(s * 10);

        s = s / 10.0;

        return s;
    }


    /**
     * Counts entries under /sys/devices/system/cpu whose names match CPU_FILTER. listFiles returns
     * null when the path is not a readable directory, and the resulting NullPointerException is
     * turned into -1 so fill can fall back.
     */
    protected static int getNumberOfCPUCores() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Treated as single core on API 10 and below.
            return 1;
        }
        int cores;
        try {
            cores = new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length;
        } catch (SecurityException e) {
            cores = -1;
        } catch (NullPointerException e) {
            cores = -1;
        }
        return cores;
    }


    /**
     * Accepts "cpu" followed only by digits, such as cpu0 or cpu12, and rejects siblings such as
     * cpufreq or cpuidle. The bare name "cpu" also passes, because the digit loop then runs zero
     * times.
     */
    private static FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            String path = pathname.getName();
            //checking char by char: "cpu" followed by digits only.
            if (path.startsWith("cpu")) {
                for (int i = 3; i < path.length(); i++) {
                    if (path.charAt(i) < '0' || path.charAt(i) > '9') {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };


    /**
     * Returns the highest per-core maximum frequency in GHz, rounded to one decimal, or 0.1 when
     * nothing could be read. Only cpu0 through cpu7 are examined; /proc/cpuinfo is consulted only
     * when none of those files gave a value.
     */
    protected static double getCPUMaxFreqGHz() {

        float maxFreq = -1;
        try {
            for (int i = 0; i < 8; i++) {
                // The sysfs value is in kHz, so dividing by 1000 twice yields GHz. Example: a file
                // holding 1804800 gives 1.8048 GHz, which is kept if larger than every earlier
                // core.
                String filename = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
                File cpuInfoMaxFreqFile = new File(filename);
                if (cpuInfoMaxFreqFile.exists()) {
                    byte[] buffer = new byte[128];
                    FileInputStream stream = new FileInputStream(cpuInfoMaxFreqFile);
                    try {
                        stream.read(buffer);
                        int endIndex = 0;
                        //Trim the first number out of the byte buffer.
                        while ((buffer[endIndex] >= '0') && (buffer[endIndex] <= '9') && (endIndex < buffer.length))
                            endIndex++;
                        // The digits before the first non-digit byte, such as the trailing
                        // newline, form the number; a file that starts with a non-digit yields an
                        // empty string and a NumberFormatException, which skips that core.
                        String str = new String(buffer, 0, endIndex);
                        Integer freqBound = Integer.parseInt(str);
                        if (freqBound / 1000.0f / 1000.0f > maxFreq) {
                            maxFreq = (freqBound / 1000.0f / 1000.0f);
                        }
                    } catch (NumberFormatException e) {
                        //Fall through and use /proc/cpuinfo.
                    } finally {
                        stream.close();
                    }
                }
            }

            // The cpuinfo value is in MHz, so a single division by 1000 converts it to GHz.
            if (maxFreq == -1) {
                FileInputStream stream = new FileInputStream("/proc/cpuinfo");
                int freqBound;
                try {
                    freqBound = parseFileForValue("cpu MHz", stream);
                } finally {
                    stream.close();
                }

                if (freqBound != DEVICEINFO_UNKNOWN) {
                    float f = freqBound / 1000.0f;
                    if (f > maxFreq) {
                        maxFreq = f;
                    }
                }
            }
        } catch (IOException e) {
            // Any read failure discards even the values already found from earlier cores and leads
            // to the 0.1 result below.
            maxFreq = -1;
        }

        if (maxFreq == -1) {
            return 0.1;
        } else {
            // Example: maxFreq 1.8048 times 10 is 18.048, which rounds to 18, giving 1.8.
            double s = Math.round(maxFreq * 10);

            s = s / 10.0;

            return s;
        }
    }

    /**
     * Reads what the stream reports as available in one call, finds the first occurrence of
     * textToMatch, then parses the text between the next colon and the following newline as an
     * integer. Any missing piece, I/O error or non-numeric text gives DEVICEINFO_UNKNOWN; the
     * caller owns and closes the stream.
     */
    private static int parseFileForValue(String textToMatch, FileInputStream stream) {
        byte[] buffer;
        try {
            buffer = new byte[stream.available()];
            stream.read(buffer);
            String str = new String(buffer);
            int textIndex = str.indexOf(textToMatch);
            if (textIndex == -1) {
                return DEVICEINFO_UNKNOWN;
            }
            int index = str.indexOf(":", textIndex + textToMatch.length());
            if (index == -1) {
                return DEVICEINFO_UNKNOWN;
            }
            index++;
            int end = str.indexOf("\n", index);
            if (end == -1) {
                return DEVICEINFO_UNKNOWN;
            }
            return Integer.parseInt(str.substring(index, end));
        } catch (IOException e) {
            return DEVICEINFO_UNKNOWN;
        } catch (NumberFormatException e) {
            return DEVICEINFO_UNKNOWN;
        }
    }

    /**
     * Scans from index to the end of the current line for the first run of decimal digits and
     * parses it. Example: for the bytes "MemTotal: 2048 kB\n" with index 0, the digits 2048 are
     * found and returned. A line with no digits gives DEVICEINFO_UNKNOWN.
     */
    private static int extractValue(byte[] buffer, int index) {
        while ((index < buffer.length) && (buffer[index] != '\n')) {
            if ((buffer[index] >= '0') && (buffer[index] <= '9')) {
                int start = index;
                index++;
                while ((index < buffer.length) && (buffer[index] >= '0')
                        && (buffer[index] <= '9')) {
                    index++;
                }
                String str = new String(buffer, 0, start, index - start);
                return Integer.parseInt(str);
            }
            index++;
        }
        return DEVICEINFO_UNKNOWN;
    }


    /**
     * Only the fully mounted state counts; read-only, removed or unmounted storage all give false,
     * so both disk figures then report 0.
     */
    protected static boolean isExternalCardMount() {
        String SDStatus = Environment.getExternalStorageState();

        boolean bRet = false;
        if (Environment.MEDIA_MOUNTED.equals(SDStatus)) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Returns the total size of external storage in GB with one decimal. Example: 15,000,000
     * blocks of 4096 bytes gives 14648.4375 after the first division, 60,000,000 KB after
     * multiplying, then 58593.75 MB and 57.22 GB, which rounds to 57.2.
     */
    protected static double getDiskSize() {
        if (isExternalCardMount() == true) {
            File pathFile = Environment.getExternalStorageDirectory();
            StatFs diskStats = new StatFs(pathFile.getPath());
            double nBlockSize = diskStats.getBlockSize();
            double nBlocks = diskStats.getBlockCount();
            double nDiskSize = nBlocks / 1024;
            nDiskSize = nDiskSize * nBlockSize;
            nDiskSize = nDiskSize / 1024;
            nDiskSize = nDiskSize / 1024;

            nDiskSize = (float) Math.round(nDiskSize * 10);

            nDiskSize = nDiskSize / 10;

            // GB
            return nDiskSize;
        }
        return 0f;

    }

    /**
     * Returns the free space available to the app on external storage in GB with two decimals,
     * using the long getters on API 18 and later. Example: 2,621,440 free blocks of 4096 bytes is
     * 10,737,418,240 bytes, which divides to exactly 10.0 GB.
     */
    protected static double getDiskFree() {
        if (isExternalCardMount() == true) {
            File pathFile = Environment.getExternalStorageDirectory();
            StatFs diskStats = new StatFs(pathFile.getPath());
            double nBlockSize = diskStats.getBlockSize();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                nBlockSize = diskStats.getBlockSizeLong();
            }
            double nBlocks = diskStats.getAvailableBlocks();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                nBlocks = diskStats.getAvailableBlocksLong();
            }
            double nDiskSize = nBlockSize * nBlocks;
            nDiskSize = nDiskSize / 1024;
            nDiskSize = nDiskSize / 1024;
            nDiskSize = nDiskSize / 1024;
            nDiskSize = Math.round(nDiskSize * 100);
            nDiskSize = nDiskSize / 100;
            // GB
            return nDiskSize;
        }
        return 0f;
    }


    /**
     * Caches system-wide display values so that later fill calls use them instead of the app's own
     * resources. The font scale is the ratio of text density to pixel density, e.g. a
     * scaledDensity of 3.3 over a density of 3.0 gives 1.1.
     */
    public static void initDensity(Context context) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        densityDpi = dm.densityDpi;
        fontScale = dm.scaledDensity / dm.density;
    }

    protected static int getSystemDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Uses the same ratio as initDensity, but from the app's resources rather than the system's.
     */
    protected static float getFontScale(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.scaledDensity / displayMetrics.density;
    }


    //获取运营商部分信息
    private static boolean getCell(Context context, GrabAPPSession session) {
        // Returns false when there is no telephony service or any call throws, true otherwise. The
        // provider name is written only when non-empty, so a device without a SIM leaves it unset.
        GrabCellInfo cellData = session.cell;
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                cellData.exists.setValue(false);
                return false;
            }
            cellData.exists.setValue(true);
            cellData.roaming.setValue(telephonyManager.isNetworkRoaming());


            // A result of -1 means neither reflective lookup worked, so both data flags are left
            // unset instead of being reported as off.
            int dataenabled = getDataEnabled(context);
            if (dataenabled != -1) {
                cellData.data.setValue(dataenabled == 1);
                session.device.cell.setValue(dataenabled == 1);
            }

            // The raw network type is reduced to a generation label by getNetworkClass.
            cellData.type.setValue(getNetworkClass(telephonyManager.getNetworkType()));

            String providerName = telephonyManager.getSimOperatorName();
            if (providerName != null && !providerName.isEmpty()) {
                cellData.provider.setValue(providerName);
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns 1 for enabled, 0 for disabled and -1 for unknown. It calls the hidden
     * getMobileDataEnabled on ConnectivityManager by reflection and, if that fails for any reason,
     * tries getDataEnabled on TelephonyManager the same way.
     */
    private static int getDataEnabled(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class<?> c = cm.getClass();
            Method m = c.getMethod("getMobileDataEnabled");
            boolean b = (Boolean) m.invoke(cm);


            return b ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // 获取Mobile蜂窝数据控制对象
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);
                // 获取类名
                Class<?> cmo = telephonyManager.getClass();
                // 获取getDataEnabled方法(函数)
                Method md = cmo.getMethod("getDataEnabled");
                // 反射getDataEnabled方法(执行函数)
                boolean b = (Boolean) md.invoke(telephonyManager);

                return b ? 1 : 0;

            } catch (Exception e1) {
                e1.printStackTrace();
                return -1;
            }
        }
    }


    /**
     * The device-level wifi flag only records whether a Wi-Fi service exists, not whether Wi-Fi is
     * on or connected.
     */
    private static void getWiFi(Context context, GrabAPPSession session) {
        GrabWiFiInfo wifiData = session.wifi;
        try {

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                session.device.wifi.setValue(false);
                wifiData.exists.setValue(false);
                return;
            }
            session.device.wifi.setValue(true);
            wifiData.exists.setValue(true);
            wifiData.enabled.setValue(wifiManager.isWifiEnabled());

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // Connected means the supplicant has finished authentication; associating or scanning
            // states count as not connected.
            wifiData.connected.setValue(wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED);

            if (wifiInfo == null) {
                return;
            }

            String ssid = wifiInfo.getSSID();

            // The platform returns SSIDs that decode as UTF-8 wrapped in double quotes, so
            // "HomeNet" with quotes becomes HomeNet. The length check keeps a single quote
            // character from passing both tests and making substring(1, 0) throw.
            if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            wifiData.SSID.setValue(ssid);

            String bssid = wifiInfo.getBSSID();
            wifiData.BSSID.setValue(bssid);

            wifiData.speed.setValue(wifiInfo.getLinkSpeed());
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Picks one local address: the first IPv4 address on any interface that is up, has addresses
     * and is not loopback, and only if none exists, the first such IPv6 address. It also records
     * whether a proxy is configured and whether a VPN-style interface is up.
     */
    private static void getNet(Context context, GrabAPPSession session) {
        GrabNetInfo netData = session.net;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            //获取设备的网络列表
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            boolean needStop = false;
            // needStop ends the outer loop as soon as the inner loop has stored an address, so
            // later interfaces cannot overwrite it.
            while (networkInterfaces.hasMoreElements() && !needStop) {//遍历
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.isUp() &&
                        networkInterface.getInterfaceAddresses().size() != 0 &&
                        !networkInterface.isLoopback()) {
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = inetAddresses.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                netData.localIP.setValue(inetAddress.getHostAddress().toString());
                                needStop = true;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
        }
        try {
            // The IPv6 pass runs only when the IPv4 pass stored nothing, so IPv4 always wins when
            // both exist.
            if (!netData.localIP.getHasValue()) {
                //获取设备网络列表
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                boolean needStop = false;
                while (networkInterfaces.hasMoreElements() && !needStop) {//遍历
                    NetworkInterface networkInterface = networkInterfaces.nextElement();
                    if (networkInterface.isUp() &&
                            networkInterface.getInterfaceAddresses().size() != 0 &&
                            !networkInterface.isLoopback()) {
                        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                        while (inetAddresses.hasMoreElements()) {
                            InetAddress inetAddress = inetAddresses.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                if (inetAddress instanceof Inet6Address) {
                                    netData.localIP.setValue(inetAddress.getHostAddress().toString());
                                    needStop = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
        }


        // API 23 and later report the default proxy of the active network; older releases use the
        // deprecated global proxy host.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            netData.proxy.setValue(connectivityManager.getDefaultProxy() != null);
        } else {
            netData.proxy.setValue(Proxy.getHost(context) != null);
        }

        try {
            //获取设备的网络列表
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            boolean bVPN = false;
            while (networkInterfaces.hasMoreElements()) {//遍历
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.isUp() &&
                        networkInterface.getInterfaceAddresses().size() != 0 &&
                        !networkInterface.isLoopback()) {

                    // An up interface named tun0 or ppp0 is taken as a VPN; tunnels under other
                    // names are not detected.
                    if ("tun0".equals(networkInterface.getName()) || "ppp0".equals(networkInterface.getName())) {
                        bVPN = true;
                    }
                }
            }
            netData.vpn.setValue(bVPN);
        } catch (SocketException e) {
        }
    }


    /**
     * The timezone ID is written at once; the remaining location, ISP and AS fields come from an
     * IP geolocation lookup whose result is delivered to the listener below.
     */
    private static void getGeo(Context context, final GrabAPPSession session) {

        GrabGeoInfo geoData = session.geo;

        final TimeZone tz = TimeZone.getDefault();
        geoData.tz.setValue(tz.getID());


        BackgroundTask.execute(new BackgroundTask.RunnableWithResult<JSONObject>() {
            @Override
            public JSONObject run() {
                // Returns null on any HTTP failure, unparseable JSON, or a status other than
                // "success", and a null result makes the listener return without touching the
                // session.
                GrabHttp.HttpResult result = GrabHttp.httpGET("http://ip-api.com/json/");
                if (result == null || result.result == null) {
                    return null;
                }
                JSONObject reponse = null;
                try {
                    reponse = new JSONObject(result.result);
                    if (!"success".equals(reponse.getString("status"))) {
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                return reponse;
            }
        }, new IListener1<JSONObject>() {
            @Override
            public void onListen(JSONObject response) {
                // exists is set only after a successful lookup, so a failed one leaves the geo
                // data marked as absent or unset.
                if (response == null) {
                    return;
                }
                GrabGeoInfo geoData = session.geo;
                geoData.exists.setValue(true);

                //region 填geo信息
                geoData.country.setValue(response.optString("country", ""));
                geoData.state.setValue(response.optString("regionName", ""));
                geoData.city.setValue(response.optString("city", ""));
                // optDouble yields NaN for a missing or non-numeric key, which the check below
                // uses to skip the point.
                double lat = response.optDouble("lat");//纬度
                double lng = response.optDouble("lon");//经度

                if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                    // The point is cleared before pushing, so a repeated lookup replaces it rather
                    // than appending; longitude is stored first, then latitude.
                    geoData.pt.clear();
                    geoData.pt.push(lng);
                    geoData.pt.push(lat);
                }


                session.net.isp.setValue(response.optString("isp"));
                session.net.as.setValue(response.optString("as"));

                //endregion
            }
        });


    }


    /**
     * Reads the sticky battery broadcast by registering a null receiver, which returns the last
     * battery intent without registering anything. A null intent throws here and is caught by
     * fill.
     */
    static void getBat(Context context, GrabAPPSession session) {
        GrabBatInfo batData = session.bat;

        Intent batteryBroadcast = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        boolean isPresent = batteryBroadcast.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        if (!isPresent) {
            batData.exists.setValue(false);
            return;
        }
        batData.exists.setValue(true);

        // 获取电池当前的状态（是否正在充电）
        boolean charging;
        int chargePlug = batteryBroadcast.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // EXTRA_PLUGGED is 0 when running on battery and non-zero for any charger type, so every
        // plugged source counts as charging.
        charging = (chargePlug != 0);

        batData.charging.setValue(charging);

        int level = batteryBroadcast.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryBroadcast.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

        // Normalises the level to a percentage. Example: level 45 on a scale of 50 gives 4500.0 /
        // 50 = 90.
        batData.level.setValue(Math.round((level * 100.0) / scale));

        batData.exists.setValue(true);


        // Power-save mode is only read on API 21 and later; older devices leave it unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            batData.powerSave.setValue(pm.isPowerSaveMode());
        }

    }

    /**
     * Describes the first output device returned by the platform, taking its largest channel count
     * and sample rate. bits is the widest PCM format seen (8, 16 or 32 for float), or 1024 when
     * any compressed or passthrough encoding is supported; once 1024 is set, no PCM case can lower
     * it.
     */
    static void getAudio(Context context, GrabAPPSession session) {
        GrabAudioInfo audioData = session.audio;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            audioData.exists.setValue(false);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] audDevArr = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (audDevArr != null && audDevArr.length != 0) {

                int[] chann = audDevArr[0].getChannelCounts();
                int ch = 0;
                for (int i = 0; i < chann.length; i++) {
                    if (chann[i] > ch) {
                        ch = chann[i];
                    }
                }
                audioData.channels.setValue(ch);
                audioData.name.setValue("" + audDevArr[0].getProductName());

                int[] smpRate = audDevArr[0].getSampleRates();
                int sr = 0;
                for (int i = 0; i < smpRate.length; i++) {
                    if (smpRate[i] > sr) {
                        sr = smpRate[i];
                    }
                }
                audioData.samplerate.setValue(sr);

                int[] enc = audDevArr[0].getEncodings();
                int bt = 0;
                for (int i = 0; i < enc.length; i++) {
                    switch (enc[i]) {
                        case AudioFormat.ENCODING_PCM_8BIT:
                            if (bt < 8) {
                                bt = 8;
                            }
                            break;
                        case AudioFormat.ENCODING_PCM_16BIT:
                            if (bt < 16) {
                                bt = 16;
                            }
                            break;
                        case AudioFormat.ENCODING_PCM_FLOAT:
                            if (bt < 32) {
                                bt = 32;
                            }
                            break;
                        case AudioFormat.ENCODING_AC3:
                        case AudioFormat.ENCODING_E_AC3:
                        case AudioFormat.ENCODING_DTS:
                        case AudioFormat.ENCODING_DTS_HD:
                        case AudioFormat.ENCODING_IEC61937:
                            bt = 1024;
                            break;
                        default:
                    }
                }
                audioData.bits.setValue(bt);
            }
        }

        // Integer percentage of the music stream volume. Example: 7 of 15 gives 700 / 15 = 46. The
        // clamp caps the result at 100.
        int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (vol > 100) {
            vol = 100;
        }
        audioData.volume.setValue(vol);


        // A2DP is checked first, so when both a Bluetooth and a wired headset are active the state
        // reports Bluetooth.
        if (audioManager.isBluetoothA2dpOn()) {
            // 2为蓝牙耳机
            audioData.state.setValue(2.0);
        } else if (audioManager.isWiredHeadsetOn()) {
            // 1为有线耳机
            audioData.state.setValue(1.0);
        } else {
            // 0为扬声器
            audioData.state.setValue(0.0);
        }
    }

    /**
     * connected is set to false when the adapter is off and to true when any of the A2DP, headset
     * or health profiles is connected; an enabled adapter with no connected profile leaves
     * connected unset. exists is set to true only at the end, so an exception inside the try
     * leaves it unset.
     */
    private static void getBt(Context context, GrabAPPSession session) {
        BluetoothAdapter mAdapter = null;

        GrabBlueThooth btData = session.bt;

        mAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mAdapter == null) {
            btData.exists.setValue(false);
            return;
        }
        try {
            if (!mAdapter.isEnabled()) {
                btData.connected.setValue(false);
                //没打开蓝牙
            }

            String btName = mAdapter.getName();
            if (btName != null && !btName.isEmpty()) {
                btData.name.setValue(btName);
            }

            int a2dp = mAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            if (a2dp == BluetoothProfile.STATE_CONNECTED) {
                btData.connected.setValue(true);
            }
            int headset = mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            if (headset == BluetoothProfile.STATE_CONNECTED) {
                btData.connected.setValue(true);
            }
            int health = mAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            if (health == BluetoothProfile.STATE_CONNECTED) {
                btData.connected.setValue(true);
            }
            btData.exists.setValue(true);

        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Collects the MIME types of video decoders, skipping encoders. The TreeSet keeps them sorted
     * and removes duplicates when several decoders handle the same type. Below API 16 the set is
     * empty.
     */
    @SuppressLint("NewApi")
    private static Set<String> getSupportedVideoCodecList() {
        Set<String> codecs = new TreeSet<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return codecs;
        }
        int numCodecs;
        // API 21 and later list codecs through a MediaCodecList instance with ALL_CODECS; older
        // releases use the static count and index methods.
        boolean useNewMediaCodecList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        MediaCodecInfo[] codecInfos = null;
        if (useNewMediaCodecList) {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            codecInfos = codecList.getCodecInfos();
            numCodecs = codecInfos.length;
        } else {
            numCodecs = MediaCodecList.getCodecCount();
        }
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo info;
            if (useNewMediaCodecList) {
                info = codecInfos[i];
            } else {
                info = MediaCodecList.getCodecInfoAt(i);
            }
            if (!info.isEncoder()) {
                String[] types = info.getSupportedTypes();
                String strType = "";
                for (int j = 0; types != null && j < types.length; j++) {
                    strType += types[j];
                    strType += ",";
                }
                if (types == null || types.length == 0) {
                    continue;
                }
                for (int j = 0; j < types.length; j++) {
                    if (types[j].startsWith("video/")) {
                        codecs.add(types[j]);
                    }


                }
            }
        }
        return codecs;
    }

    /**
     * Same walk as the video list, keeping only decoder types that begin with "audio/".
     */
    private static Set<String> getSupportedAudioCodecList() {
        Set<String> codecs = new TreeSet<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return codecs;
        }
        int numCodecs;
        boolean useNewMediaCodecList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        MediaCodecInfo[] codecInfos = null;
        if (useNewMediaCodecList) {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            codecInfos = codecList.getCodecInfos();
            numCodecs = codecInfos.length;
        } else {
            numCodecs = MediaCodecList.getCodecCount();
        }
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo info;
            if (useNewMediaCodecList) {
                info = codecInfos[i];
            } else {
                info = MediaCodecList.getCodecInfoAt(i);
            }
            if (!info.isEncoder()) {
                String[] types = info.getSupportedTypes();
                String strType = "";
                for (int j = 0; types != null && j < types.length; j++) {
                    strType += types[j];
                    strType += ',';
                }
                if (types == null || types.length == 0) {
                    continue;
                }
                for (int j = 0; j < types.length; j++) {
                    if (types[j].startsWith("audio/")) {
                        codecs.add(types[j]);
                    }


                }
            }
        }
        return codecs;
    }


    /**
     * Maps a telephony network type to "2g", "3g" or "4g". Any type not listed here, including
     * unknown and newer generations, gives "un".
     */
    private static String getNetworkClass(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";

            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            default:
                return "un";
        }

    }

}
