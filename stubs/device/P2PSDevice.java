// The device's part: Android itself creates the app's welbetor.P2PSService and binds it for the app's
// new Intent(ctx, P2PSService.class) (P2PSMgr, P2PSPlayer). Robolectric does not create bound services by
// itself, so this helper does what the device does: it creates the real service once and answers every
// bindService for that intent with the binder of its one onBind, as Android does for equal intents.
// unbindService does not call the connection's onServiceDisconnected (Android calls it only when the service's
// process is gone; Robolectric calls it on every unbind unless told not to).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

import welbetor.P2PSService;

public class P2PSDevice {
	public static void bind(Application app) {
		Intent intent = new Intent(app, P2PSService.class);
		// Created here at start, not on the first bind as Android does.
		P2PSService service = Robolectric.buildService(P2PSService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, P2PSService.class), service.onBind(intent));
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}
}
