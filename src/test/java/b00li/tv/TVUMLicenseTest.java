/*
 * Checks that TVUMLicense.saveAccount refuses an account that lacks a refresh token and a product
 * config, and accepts it once both are set. A fresh TVUMLicense then reads the same fields back.
 * Changing the cid inside the stored text makes getCurrentAccountInfo return null, so the saved
 * record must carry a check bound to its content.
 */
package b00li.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import device.AppSignature;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TVUMLicenseTest {
	static final String ROOT = "http://127.0.0.1:18080";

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
		// The product config reuses LiveManagerTest.CONFIG, whose vms_host is checked on the
		// read-back copy.
		account.product_config = new JSONObject(LiveManagerTest.CONFIG);
		assertTrue(license.saveAccount(account));

		// A new instance is built so the account has to come from storage, not from memory.
		TVUMLicense.AccountInfo read = new TVUMLicense(app, null, ROOT, "jalrovio", ROOT).getCurrentAccountInfo();
		assertEquals("1234567890123", read.cid);
		assertEquals("access", read.cid_access_token);
		assertTrue(read.hasCustomerTokenInfo());
		// The channel list host comes back as the config's vms_host.
		assertEquals("http://127.0.0.1:18081",
				read.toProductConfig(new ProductConfig()).getChannelListHost(true));

		// The account is stored under the "AccountInfo" key of the "UserLicense" preferences.
		SharedPreferences prefs = app.getSharedPreferences("UserLicense", Context.MODE_PRIVATE);
		String stored = prefs.getString("AccountInfo", "");
		// commit writes synchronously, so the next instance reads the altered text.
		prefs.edit().putString("AccountInfo", stored.replace("1234567890123", "1234567890999")).commit();
		assertNull(new TVUMLicense(app, null, ROOT, "jalrovio", ROOT).getCurrentAccountInfo());
	}
}
