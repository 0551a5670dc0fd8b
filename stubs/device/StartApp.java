/*
 * The start, the device's part: Robolectric is the device. It starts the servers' stand-ins, binds the app's
 * P2PS service, lets the media player play, creates com.jalrovio.TVApplication and com.jalrovio.MainUI on a
 * TV-sized landscape screen, lets the device's time run, and saves a picture of the screen under target/.
 * Run it with: mvn -B test -Dtest=StartApp (the default test run leaves it out).
 * A new install has no account, so the app shows its licence check, the login dialog over the splash; the
 * licence stand-in refuses every login, so, as a person leaving the dialog, the start closes it and the app
 * ends, as it does on a device without a licence.
 */
package device;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalrovio.MainUI;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Device.start(RuntimeEnvironment.getApplication());
		final MainUI ui = Robolectric.buildActivity(MainUI.class).setup().get();
		final File png = new File("target/start/screen.png");
		ModalLoop.run(100, new Runnable() {
			@Override
			public void run() {
				ModalLoop.await(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
					}
				}, 10000);
				for (int i = 0; i < 50; i++)
					ModalLoop.advance(100);
				ModalLoop.onMain(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						_save(ui, ShadowDialog.getLatestDialog(), png);
						return null;
					}
				});
				ModalLoop.end(new Runnable() {
					@Override
					public void run() {
						ShadowDialog.getLatestDialog().cancel();
					}
				});
			}
		});
		System.out.println("The screen at the start: " + png.getAbsolutePath()
				+ (ui.isFinishing() ? " (no licence: the app has ended)" : ""));
	}

	private static void _save(MainUI ui, Dialog dialog, File png) throws Exception {
		View screen = ui.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		canvas.drawColor(0x99000000);
		View window = dialog.getWindow().getDecorView();
		// The dialog's window is drawn centred over the dimmed screen into one picture; on a
		// device the system composes the two windows.
		canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
		window.draw(canvas);
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
