/*
 * The device's part, not the app's: on a device a shown SurfaceView's holder hands out the window's Surface.
 * Robolectric's holder answers null; this one answers a Surface, so the app's player can hand it on.
 * Registered in src/test/resources/robolectric.properties.
 */
package device;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {
	private final DeviceSurfaceHolder _holder = new DeviceSurfaceHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return _holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return _holder;
	}

	public static class DeviceSurfaceHolder extends FakeSurfaceHolder {
		private final Surface _surface = new Surface();

		@Override
		public Surface getSurface() {
			return _surface;
		}
	}
}
