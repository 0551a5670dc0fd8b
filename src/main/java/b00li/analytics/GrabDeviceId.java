/*
 * Builds a device identifier from the hardware serial and the telephony device id. When a device
 * id is available it hashes that id, with the serial appended if it is usable, through
 * GrabSend.MD5. Otherwise, or if hashing throws, it returns a random UUID as 32 uppercase hex
 * characters without dashes. That random value is new on every call, so the result stays the same
 * across calls only when a device id exists.
 */
package b00li.analytics;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class GrabDeviceId {
    public static String generateDeviceId(Context context) {
        String serial = Build.SERIAL;
        if (serial != null) {
            // Empty and "unknown" serials count as absent, so they never enter the key.
            if (serial.equals("") || serial.equals("unknown")) {
                serial = null;
            }
        }
        String imei = null;
        try {
            // Any throwable from the telephony lookup is printed and leaves imei null, which leads
            // to the random fallback.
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
        if (serial != null) key += serial;
        try {
            return GrabSend.MD5(key);
        } catch (Exception e) {
            e.printStackTrace();
            return UUID.randomUUID().toString().replace("-", "").toUpperCase();
        }
    }
}
