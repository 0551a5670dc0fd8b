package b00li.analytics;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class GrabDeviceId {
    public static String generateDeviceId(Context context) {
        String androidId = Build.SERIAL;
        if (androidId != null) {
            if (androidId.equals("") || androidId.equals("unknown")) {
                androidId = null;
            }
        }
        String imei = null;
        try {
            TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = (tel == null ? null : tel.getDeviceId());
            if (imei != null) {
                if (imei.equals("")) {
                    imei = null;
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        if (imei == null) {
            // no device id available: fall back to a random one
            return UUID.randomUUID().toString().replace("-", "").toUpperCase();
        }

        String key = imei;
        if (androidId != null) key += androidId;
        try {
            return GrabSend.MD5(key);
        } catch (Exception e) {
            e.printStackTrace();
            return UUID.randomUUID().toString().replace("-", "").toUpperCase();
        }
    }
}
