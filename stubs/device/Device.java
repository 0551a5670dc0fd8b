/*
 * The device's part, not the app's: what Android does by itself for this app, done for Robolectric.
 * start(): the servers' stand-ins run on this machine (stubs/servers), HTTP behaves as Android's, the app is
 * signed as an installed app is, the app's welbetor.P2PSService is bound for its bindService calls, and the media player plays whatever URL the app
 * hands it (Robolectric's ShadowMediaPlayer needs to be told a medium's length: one hour, prepared at once).
 * createSurfaces(): a shown SurfaceView gets its surface (ShadowDeviceSurfaceView), as on a device.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import servers.StandIns;

public final class Device {
	public static final int MEDIA_LENGTH_MS = 3600 * 1000;

	public static void start(Application app) {
		AndroidHttp.install();
		StandIns.start();
		AppSignature.sign(app);
		P2PSDevice.bind(app);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source gets one hour and a preparation delay of 0 ms, whatever the medium
				// holds, unlike a device's player.
				return new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH_MS, 0);
			}
		});
	}

	public static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				cb.surfaceCreated(holder);
				cb.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				createSurfaces(group.getChildAt(i));
		}
	}
}
