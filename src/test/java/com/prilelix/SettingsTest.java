/*
 * Robolectric tests drive the Settings screen of a licensed app through shared helpers. setup
 * opens the settings item, moves its pager to the setup tab and clicks the item-th navigation row,
 * returning the content pane. click asserts a handled click and idles the main looper, so its
 * effects are visible to the next assertion. The tests check account details in GMT+9, buying and
 * switching accounts, the language switch, password and child-lock refusals, decoder and network
 * choices kept in SGSettings, and the system-settings intent. They also check the network
 * diagnosis, whose report diagnoseEvent finds among the sessions the statistics collector
 * received.
 */
package com.prilelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import b00li.tv.TVUMLicense;
import b00li.widget.GeneralListView;

import com.jalrovio.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servers.StandIns;

// Jobs 16, 17, 19, 20 and 21: the Settings screen's account, language, password and player panes.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void accountShowsProductInAppTimeZoneBuysAndSwitches() throws Exception {
		MainUI ui = TestApp.startLicensed().get();
		click(ui.findViewById(R.id.ctly_settings));
		TVUMLicense.ProductInfo product = TestApp.appContext().license().getCurrentAccountInfo().getCurrentProduct();
		SimpleDateFormat tokyo = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss"); // app_timezone_offset 32400 s
		tokyo.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
		assertEquals(TestApp.CID, text(ui, R.id.tv_email));
		// createTime and expireTime are in seconds, so both are multiplied by 1000 for Date.
		assertEquals(tokyo.format(new Date(product.createTime * 1000)), text(ui, R.id.tv_startTime));
		assertEquals(tokyo.format(new Date(product.expireTime * 1000)), text(ui, R.id.tv_expireTime));
		assertEquals(ui.getString(R.string.setting_account_info_vip_type_value), text(ui, R.id.tv_accountType));

		// The buy button inside the settings pager leads to the price list, which must then be
		// shown.
		click(ui.findViewById(R.id.setting_pager).findViewById(R.id.tv_btn_buy));
		assertTrue(ui.findViewById(R.id.glv_prices).isShown());

		// Settings is opened again because the buy button left it for the purchase screen.
		click(ui.findViewById(R.id.ctly_settings));
		// Switching account clears the current account and shows the login dialog, while the free
		// panel stays shown behind it.
		click(ui.findViewById(R.id.setting_pager).findViewById(R.id.tv_btn_switch));
		assertNull(TestApp.appContext().license().getCurrentAccountInfo());
		assertTrue(ui.loginDialogShown());
		assertTrue(ui.findViewById(R.id.ctly_free_panel).isShown());
	}

	@Test
	public void languageAppliesAtOnceToOpenScreens() throws Exception {
		MainUI ui = TestApp.startLicensed().get();
		// Pane 0 is the language pane.
		View pane = setup(ui, 0);
		ArrayList<View> found = new ArrayList<>(); // the account page's CustomTextView, beside the setup page
		// The label is found by its Japanese text, the current language, and kept so that the same
		// view can be read again after the switch.
		ui.findViewById(R.id.setting_pager).findViewsWithText(found, "アカウント種別：", View.FIND_VIEWS_WITH_TEXT);
		TextView label = (TextView) found.get(0);
		assertTrue(((RadioButton) pane.findViewById(R.id.radio_jp)).isChecked());
		// The choice is saved under app.lang and applied to views already on screen, including the
		// settings tab labels.
		click(pane.findViewById(R.id.radio_en));
		assertEquals("en", TestApp.appContext().settings().getString("app.lang"));
		assertEquals("Account type:", label.getText().toString());
		assertEquals("Settings", ((TabLayout) ui.findViewById(R.id.tbls_settings)).getTabAt(1).getText().toString());
	}

	@Test
	public void passwordChangesAreRefusedByTheLicenceServer() throws Exception {
		MainUI ui = TestApp.startLicensed().get();
		// Pane 2 holds the password change: the old password, then the new one twice.
		View pane = setup(ui, 2);
		type(pane, R.id.et_oldPwd, "old-secret");
		type(pane, R.id.et_password, "new-secret");
		type(pane, R.id.et_password2, "new-secret");
		final TextView msg = pane.findViewById(R.id.tv_msg);
		click(pane.findViewById(R.id.tv_btn_ok));
		// The request is answered asynchronously, so the test waits for the message to become
		// visible.
		TestApp.until(() -> msg.isShown(), 20000);
		// The app inserts the server's refusal text into its own error string through the format.
		assertEquals(String.format(ui.getString(R.string.setting_account_reset_password_error_msg),
				"The licence server's stand-in refuses every request (/chpwd.sjs)"), msg.getText().toString());
		assertEquals(TestApp.CID, TestApp.appContext().license().getCurrentAccountInfo().cid); // not logged out

		// Pane 3 is the child lock: the account password, then the lock password twice.
		pane = setup(ui, 3);
		type(pane, R.id.et_AccountPwd, "secret");
		type(pane, R.id.et_childlock_password, "1234");
		type(pane, R.id.et_childlock_password2, "1234");
		final TextView lockMsg = pane.findViewById(R.id.tv_msg);
		click(pane.findViewById(R.id.tv_btn_ok));
		TestApp.until(() -> lockMsg.isShown(), 20000);
		// A refusal here is shown as an incorrect account password.
		assertEquals(ui.getString(R.string.fragment_setting_childlock_account_password_incorrect_error),
				lockMsg.getText().toString());
		assertFalse(TestApp.appContext().getChildLock().requireChildLock()); // no child-lock password saved
	}

	@Test
	public void decoderPlayingOptimisationAndSystemSettings() throws Exception {
		MainUI ui = TestApp.startLicensed().get();
		SGSettings settings = TestApp.appContext().settings();
		// Pane 6 is the decoder pane; the soft choice stores false under play.hardware.
		click(setup(ui, 6).findViewById(R.id.radio_soft));
		assertFalse(settings.getBoolean("play.hardware"));
		View pane = setup(ui, 6); // opened again, it shows the choice kept
		assertTrue(((RadioButton) pane.findViewById(R.id.radio_soft)).isChecked());
		click(pane.findViewById(R.id.radio_hard));
		assertTrue(settings.getBoolean("play.hardware"));

		// Pane 7 is the playing optimisation pane; UDP is stored as 1 and multicast as 2 under
		// play.network.
		click(setup(ui, 7).findViewById(R.id.radio_play_udp));
		assertEquals(1, (int) settings.getNumber("play.network"));
		pane = setup(ui, 7);
		assertTrue(((RadioButton) pane.findViewById(R.id.radio_play_udp)).isChecked());
		click(pane.findViewById(R.id.radio_play_multicast));
		assertEquals(2, (int) settings.getNumber("play.network"));

		// Pane 5's button starts the system settings activity, which the shadow records instead of
		// launching.
		click(setup(ui, 5).findViewById(R.id.tv_btn_settings));
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(ui).getNextStartedActivity().getAction());
	}

	@Test
	public void diagnosisRunsEveryStepShowsAndReportsThem() throws Exception {
		// Taken before anything starts, so only a diagnosis report from this test passes the time
		// filter in diagnoseEvent.
		final long start = System.currentTimeMillis();
		UpdateTest.newProcess(); // its own Grab, for the report
		MainUI ui = TestApp.startLicensed().get();
		TVUMLicense.AccountInfo account = TestApp.account();
		String videoServer;
		// Port 0 asks the OS for any free port.
		try (ServerSocket nothing = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			videoServer = "http://127.0.0.1:" + nothing.getLocalPort(); // a port with nothing, once closed
		}
		// The unreachable address becomes the account's video server host and is saved, so the
		// diagnosis uses it.
		account.product_config.put("vms_channel_list_host", videoServer);
		TestApp.appContext().license().saveAccount(account);
		View pane = setup(ui, 4);
		// This first press is not idled, so the first step is still running when the pane is
		// opened and OK is pressed again.
		pane.findViewById(R.id.tv_btn_ok).performClick();
		// its pane opened again and OK pressed while the first step runs (its answer waits for the main thread)
		((GeneralListView) ui.findViewById(R.id.setting_pager).findViewById(R.id.glv_navs)).getItemView(4).performClick();
		click(pane.findViewById(R.id.tv_btn_ok));
		// The toast read after the second OK is the diagnosing notice.
		assertEquals(ui.getString(R.string.setting_diagnose_diagnosing), toastText());
		final JSONObject[] report = new JSONObject[1];
		// The assignment inside the lambda keeps the found report for the checks below; the wait
		// allows up to 60000.
		TestApp.until(() -> (report[0] = diagnoseEvent(start)) != null, 60000);

		// this device has no internet; the video server does not answer; HTTP goes through P2PS; no RTMFP
		String step1 = String.format(ui.getString(R.string.setting_diagnose_step_prefix), "1")
				+ ui.getString(R.string.fragment_setting_setup_diagonse_check_internet_error_message);
		// Step 2 names the attempt "1" and the host with /stone appended.
		String step2 = String.format(ui.getString(R.string.setting_diagnose_step_prefix), "2") + String.format(
				ui.getString(R.string.setting_diagnose_step_2_failed_message), "1", videoServer + "/stone");
		String shown = ((TextView) pane.findViewById(R.id.tv_msg)).getText().toString();
		assertTrue(shown, shown.contains(step1) && shown.contains(step2));
		assertTrue(shown, shown.contains(ui.getString(R.string.setting_diagnose_rtmfp_speed_test_unkown_error)));
		JSONObject extra = report[0].getJSONObject("extra");
		assertEquals(step1, extra.getString("internet"));
		assertEquals(step2, extra.getString("videoServer"));
		// httpSpeed is digits followed by KBPS, and the shown text carries the same number without
		// the unit.
		assertTrue(extra.getString("httpSpeed"), extra.getString("httpSpeed").matches("\\d+KBPS"));
		assertTrue(shown, shown.contains(String.format(ui.getString(R.string.setting_disgnose_http_speed_test_ok),
				extra.getString("httpSpeed").replace("KBPS", ""))));
		// rtmfpSpeed is checked only to start with a bracket.
		assertTrue(extra.getString("rtmfpSpeed").startsWith("["));
		// The report gives the authentication server step as OK.
		assertEquals("OK", extra.getString("authServer"));
	}

	@Test
	public void diagnosisGoesOnToItsReportWhenTheSettingsScreenIsLeft() throws Exception {
		// Leaving Settings for favourites right after OK must not stop the diagnosis: its report
		// still reaches the statistics collector.
		final long start = System.currentTimeMillis();
		UpdateTest.newProcess(); // its own Grab, for the report
		MainUI ui = TestApp.startLicensed().get();
		click(setup(ui, 4).findViewById(R.id.tv_btn_ok));
		click(ui.findViewById(R.id.ctly_favorite));
		TestApp.until(() -> diagnoseEvent(start) != null, 60000);
		assertEquals("OK", diagnoseEvent(start).getJSONObject("extra").getString("authServer"));
	}

	/** The report of a diagnosis begun after start (Grab appUse "diagnose") as the statistics collector received it, or null. */
	private static JSONObject diagnoseEvent(long start) throws Exception {
		// Scans every session's stat.events; optJSONArray gives null when a session has no events,
		// which the loop condition allows.
		for (JSONObject session : StandIns.stat().sessions().values()) {
			JSONArray events = session.getJSONObject("stat").optJSONArray("events");
			for (int i = 0; events != null && i < events.length(); i++)
				if ("diagnose".equals(events.getJSONObject(i).optString("entity")) && events.getJSONObject(i).getLong("time") >= start)
					return events.getJSONObject(i);
		}
		// Null means no matching event yet, so the caller's wait keeps polling.
		return null;
	}

	/** Opens the Settings screen's setup tab and its item-th pane; returns the pane. */
	static View setup(MainUI ui, int item) {
		click(ui.findViewById(R.id.ctly_settings));
		View pager = ui.findViewById(R.id.setting_pager);
		((ViewPager) pager).setCurrentItem(1, false);
		idle();
		click(((GeneralListView) pager.findViewById(R.id.glv_navs)).getItemView(item));
		// ctly_content is looked up after the row click, so it holds that row's pane.
		return pager.findViewById(R.id.ctly_content);
	}

	static void click(View v) {
		// Fails on a view with no click listener; the idle then runs whatever the click posted.
		assertTrue(v.performClick());
		idle();
	}

	/** The person moves to the field, the keyboard showing for it, and types. */
	private static void type(View pane, int id, String s) {
		EditText field = pane.findViewById(id);
		// Focus must succeed and, after a short idle, the shadow input manager must report the
		// soft keyboard shown, before any text is set.
		assertTrue(field.requestFocus());
		TestApp.idle(10);
		assertTrue(shadowOf((InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.isSoftInputVisible());
		field.setText(s);
	}

	private static String text(MainUI ui, int id) {
		return ((TextView) ui.findViewById(R.id.setting_pager).findViewById(id)).getText().toString();
	}

	private static String toastText() {
		// The toast's view is a group whose first child is the text view.
		return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
	}

	private static void idle() {
		// Runs the main-looper tasks due now without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
