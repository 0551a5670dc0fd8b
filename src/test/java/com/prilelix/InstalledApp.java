package com.prilelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

import welbetor.P2PSService;

// The device's part for the UI tests: the installed package carries its signing certificate (TVUMLicense
// reads it), and the P2PS service is left unbound (Robolectric would otherwise connect it with a null binder).
final class InstalledApp {
	static Application prepare() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0123456789abcdef") };
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, P2PSService.class));
		return app;
	}
}
