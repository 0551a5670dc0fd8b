/*
 * The device's part, not the app's: a person and the device's clock acting while the app runs a modal
 * dialog (b00li.widget.CustomDialog.showModal runs a nested Looper.loop() on the main thread).
 * Under Robolectric's PAUSED looper the main thread is the test's thread, so while the nested loop waits
 * nothing else could act: these helpers act from a second thread, posting to the main looper and moving
 * the device's clock. When the modal ends, the app throws CancelModalException out of Looper.loop() to
 * showModal, as a device does; Robolectric catches it there and parks the main looper instead, so the
 * driver hands the looper back, and Looper.loop() returns to showModal, which ends the modal.
 */
package device;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

public final class ModalLoop {
	private static volatile Throwable _failure;

	/** Idles the main looper for idleMs of device time while {@code person} acts from another thread. */
	public static void run(long idleMs, final Runnable person) {
		_failure = null;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					person.run();
				} catch (Throwable e) {
					_failure = e;
				}
			}
		}, "person");
		t.start();
		ShadowLooper.idleMainLooper(idleMs, TimeUnit.MILLISECONDS);
		try {
			t.join(60000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (_failure != null)
			throw new AssertionError("the person's steps failed", _failure);
	}

	/** From the person's thread: runs c on the main thread and waits for its result. */
	public static <T> T onMain(Callable<T> c) {
		FutureTask<T> task = new FutureTask<T>(c);
		new Handler(Looper.getMainLooper()).post(task);
		try {
			return task.get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** From the person's thread: waits, letting device time pass, until cond holds on the main thread. */
	public static void await(Callable<Boolean> cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!onMain(cond)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting on the main thread");
			advance(100);
		}
	}

	/** From the person's thread: moves the device's clock, so that delayed messages come due. */
	public static void advance(long ms) {
		// Device time moves only when told, here by ms, unlike a device, whose clock runs on by
		// itself.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** From the person's thread: ends the modal with {@code close} and waits until its nested loop has ended. */
	public static void end(Runnable close) {
		new Handler(Looper.getMainLooper()).post(close);
		try {
			Object looper = Shadow.extract(Looper.getMainLooper());
			Field f = looper.getClass().getDeclaredField("looperControlService");
			f.setAccessible(true);
			Object control = f.get(looper);
			Method crashed = control.getClass().getDeclaredMethod("isCrashed");
			crashed.setAccessible(true);
			long end = System.currentTimeMillis() + 30000;
			while (!(Boolean) crashed.invoke(control)) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("the modal loop did not end");
				Thread.sleep(10);
			}
			Method reset = looper.getClass().getDeclaredMethod("resetLooperToInitialState");
			reset.setAccessible(true);
			reset.invoke(looper);
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
