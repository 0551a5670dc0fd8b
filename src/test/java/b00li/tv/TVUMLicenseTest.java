package b00li.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import b00li.util.BackgroundTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import device.AppSignature;
import servers.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TVUMLicenseTest {
	static final String ROOT = "http://127.0.0.1:18080";

	@After
	public void stopServers() {
		StandIns.stop();
	}

	@Test
	public void refusedLoginReportsTheCodeAndLeavesNoAccount() throws Exception {
		StandIns.start();
		BackgroundTask.setup(100);
		Application app = RuntimeEnvironment.getApplication();
		AppSignature.sign(app);
		TVUMLicense license = new TVUMLicense(app, null, ROOT, "jalrovio", ROOT);
		final String[] error = new String[2];
		final boolean[] loggedIn = new boolean[1];
		license.loginByCid("1234567890123", "secret", null, null, new TVUMLicense.IOnLogin() {
			@Override
			public void onError(String code, String message) {
				error[0] = code;
				error[1] = message;
			}

			@Override
			public void onLogin(TVUMLicense.AccountInfo info) {
				loggedIn[0] = true;
			}
		});
		long deadline = System.currentTimeMillis() + 10000;
		while (error[0] == null && !loggedIn[0] && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(loggedIn[0]);
		assertEquals("AUTH", error[0]);
		assertFalse(error[1].isEmpty());
		assertNull(license.getCurrentAccountInfo());
	}

	@Test
	public void savedAccountIsReadBackOnlyWhileItsIntegrityHolds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppSignature.sign(app);
		TVUMLicense license = new TVUMLicense(app, null, ROOT, "jalrovio", ROOT);
		TVUMLicense.AccountInfo account = new TVUMLicense.AccountInfo();
		account.cid = "1234567890123";
		account.cid_access_token = "access";
		assertFalse(license.saveAccount(account)); // no refresh token, no product_config
		account.cid_refresh_token = "refresh";
		account.product_config = new JSONObject(LiveManagerTest.CONFIG);
		assertTrue(license.saveAccount(account));

		TVUMLicense.AccountInfo read = new TVUMLicense(app, null, ROOT, "jalrovio", ROOT).getCurrentAccountInfo();
		assertEquals("1234567890123", read.cid);
		assertEquals("access", read.cid_access_token);
		assertTrue(read.hasCustomerTokenInfo());
		assertEquals("http://127.0.0.1:18081",
				read.toProductConfig(new ProductConfig()).getChannelListHost(true));

		SharedPreferences prefs = app.getSharedPreferences("UserLicense", Context.MODE_PRIVATE);
		String stored = prefs.getString("AccountInfo", "");
		prefs.edit().putString("AccountInfo", stored.replace("1234567890123", "1234567890999")).commit();
		assertNull(new TVUMLicense(app, null, ROOT, "jalrovio", ROOT).getCurrentAccountInfo());
	}
}
