/*
 * Sends messages to android.util.Log under a shared tag that callers can change, choosing the Log
 * method by priority. All output is gated by the _debug flag.
 */
package b00li.util;

import android.util.Log;

public class Logger {
    public static String TAG = "TVApplication";
    private static boolean _debug = true;

    public static void setTag(String tag) {
        TAG = tag;
    }

    public static void log(int priority, String msg) {
        if (_debug) {
            switch (priority) {
                case Log.VERBOSE:
                    Log.v(TAG, msg);
                    break;
                case Log.DEBUG:
                    Log.d(TAG, msg);
                    break;
                case Log.INFO:
                    Log.i(TAG, msg);
                    break;
                case Log.WARN:
                    Log.w(TAG, msg);
                    break;
                case Log.ERROR:
                    Log.e(TAG, msg);
                    break;
                // Any priority outside VERBOSE through ERROR, ASSERT included, is logged as an
                // error.
                default:
                    Log.e(TAG, msg);
                    break;
            }
        }
    }
}
