package com.prilelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.jalrovio.MainUI;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import b00li.tv.TVUMLicense;
import device.Device;

/** Starts the app as the device does, for the jobs' tests. */
public final class TestApp {
	public static final String CID = "1234567890123";
	/** product_config naming the content stand-in, and the licence stand-in for the single-play check. */
	public static final String PRODUCT_CONFIG = "{\"vms_host\":\"http://127.0.0.1:18081\",\"vms_live_cid\":\"live\","
			+ "\"vms_uid\":\"owner\",\"vms_referer\":\"http://jalrovio.test/\",\"priceLink\":\"http://127.0.0.1:18081/prices.json\","
			+ "\"purchaseLink\":\"http://127.0.0.1:18081/buy?cid=$customerId&pid=$productId\","
			+ "\"website\":\"http://127.0.0.1:18081/\",\"single\":\"http://127.0.0.1:18080/single.sjs\"}";

	/** The test's own account: a customer with an enabled, paid product, a month left. */
	public static TVUMLicense.AccountInfo account() throws Exception {
		TVUMLicense.AccountInfo account = new TVUMLicense.AccountInfo();
		account.cid = CID;
		account.cid_access_token = "access-" + CID;
		account.cid_refresh_token = "refresh-" + CID;
		account.product_config = new JSONObject(PRODUCT_CONFIG);
		TVUMLicense.ProductInfo product = new TVUMLicense.ProductInfo();
		product.cid = CID;
		product.pid = "vip";
		product.productName = "VIP";
		// A day ago. The expiry is then createTime + 31 days = now + 30 days, which matches
		// leftTime.
		product.createTime = System.currentTimeMillis() / 1000 - 86400;
		product.leftTime = 30 * 86400;
		product.expireTime = product.createTime + 31 * 86400;
		product.enabled = true;
		account.products = new TVUMLicense.ProductInfo[] { product };
		account.confirmed = true;
		return account;
	}

	/** MainUI on a new install: no account (its login modal follows 100 ms later: see device.ModalLoop). */
	public static ActivityController<MainUI> start() {
		// The device is started before the activity is built, so MainUI's first start already
		// finds it.
		Device.start(RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(MainUI.class).setup();
	}

	/** MainUI behind the licence: the test saves its own account through the app's licence before it starts. */
	public static ActivityController<MainUI> startLicensed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Device.start(app);
		ActivityController<MainUI> controller = Robolectric.buildActivity(MainUI.class);
		((PrileLixApplication) app).initApp(controller.get()).license().saveAccount(account());
		// setup runs only after saveAccount, so MainUI's first start already finds the saved
		// account and goes straight to watching.
		controller.setup();
		// The window's views exist only after setup, so their surfaces are made here, after it.
		Device.createSurfaces(controller.get().getWindow().getDecorView());
		return controller;
	}

	/** Lets the device's time run, 100 ms a step, until cond holds on the main thread; fails after maxMs. */
	public static void until(Callable<Boolean> cond, long maxMs) throws Exception {
		long end = System.currentTimeMillis() + maxMs;
		while (!cond.call()) {
			// maxMs is real time. Each step moves the device's clock 100 ms but takes only about 5
			// ms, so a 20000 ms wait may run the device for minutes.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app did not get there in time");
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}

	/** Waits (real time) for the stand-ins' answers, running the main thread without moving the device's clock. */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app did not get there in time");
			// With 0 ms, only the tasks already due are run, and the device's clock stays where it
			// is.
			idle(0);
			Thread.sleep(10);
		}
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	public static AppContext appContext() {
		return ((PrileLixApplication) RuntimeEnvironment.getApplication()).getAppContext();
	}
}
