/*
 * Stores the app's version name on the session's app info. If the package lookup throws, it stores
 * "ERROR" instead and prints the stack trace.
 */
package b00li.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GrabVideoSessionFiller {
    static void fill(GrabVideoSession session, Context context) {
        // app version
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            session.app.ver.setValue(info.versionName);
        } catch (Throwable e) {
            e.printStackTrace();
            if (session != null)
                session.app.ver.setValue("ERROR");
        }
    }
}
