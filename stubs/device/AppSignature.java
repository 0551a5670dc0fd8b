// The device's part, not the app's: an app installed on a device is signed, and PackageManager gives its
// certificate for GET_SIGNATURES (TVUMLicense's constructor reads signatures[0]; its hash goes into the
// hardware print). Robolectric installs the app under test with no signature; this gives it one certificate,
// as the signed APK would have.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

public final class AppSignature {
	public static void sign(Application app) {
		// Fixed bytes on every run, unlike a real signing key's certificate.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("3082010a0282010100c3a1b2d4e5f60718293a4b5c6d7e8f90") };
	}
}
