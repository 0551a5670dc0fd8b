package com.prilelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrovio.R;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import device.ModalLoop;

// Jobs 3 and 4: in the login dialog of a new install, a person logs in or registers; the dialog's own rules
// reject bad input before any request (the button stays enabled), and the licence stand-in's refusal is shown.
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
	/**
	 * The dialog shows a refusal as its code, a colon, then its message.
	 */
	private static final String REFUSED = "AUTH:Invalid account or password.";

	@Test
	public void loginByCustomerIdIsRefusedAndShowsTheError() {
		final MainUI ui = TestApp.start().get();
		inLoginDialog(ui, dlg -> {
			// Page 1 is the login tab; the dialog opens on page 0, the register tab.
			ModalLoop.onMain(() -> {
				((ViewPager) dlg.findViewById(R.id.pager)).setCurrentItem(1, false);
				return null;
			});
			// A 12-character customer id fails the id rule; the 13-character one below passes it
			// and reaches the password rule.
			assertEquals(ui.getString(R.string.invalid_cid), submit(dlg, R.id.btn_login, "ABCD12345678", "secret"));
			assertEquals(ui.getString(R.string.must_set_password), submit(dlg, R.id.btn_login, "ABCD123456789", ""));
			// Lower case passes the id rule, so this one is sent.
			assertEquals(REFUSED, submitRefused(dlg, R.id.btn_login, "abcd123456789", "secret"));
		});
	}

	@Test
	public void registerBySerialCodeIsRefusedAndForgotPasswordTogglesItsTip() {
		final MainUI ui = TestApp.start().get();
		inLoginDialog(ui, dlg -> {
			// An 8-digit code fails the code rule; 9 digits pass it.
			assertEquals(ui.getString(R.string.invalid_code), submit(dlg, R.id.btn_create, "12345678", "pw", "pw"));
			assertEquals(ui.getString(R.string.must_set_password), submit(dlg, R.id.btn_create, "123456789", "", ""));
			assertEquals(ui.getString(R.string.confirm_password_not_the_same),
					submit(dlg, R.id.btn_create, "123456789", "pw", "pw2"));
			assertEquals(REFUSED, submitRefused(dlg, R.id.btn_create, "123456789", "pw", "pw"));

			// The forgot-password tip lives on the login tab, page 1.
			int[] tips = ModalLoop.onMain(() -> {
				((ViewPager) dlg.findViewById(R.id.pager)).setCurrentItem(1, false);
				View tip = dlg.findViewById(R.id.tv_forget_tips);
				int before = tip.getVisibility();
				dlg.findViewById(R.id.tv_forget_pwd).performClick();
				int shown = tip.getVisibility();
				dlg.findViewById(R.id.tv_forget_pwd).performClick();
				return new int[] { before, shown, tip.getVisibility() };
			});
			assertEquals(View.INVISIBLE, tips[0]);
			assertEquals(View.VISIBLE, tips[1]);
			assertEquals(View.INVISIBLE, tips[2]);
		});
	}

	/** Drives the app's login modal from the person's thread; BACK ends it (the app then ends: no licence). */
	private static void inLoginDialog(final MainUI ui, final Consumer<Dialog> person) {
		ModalLoop.run(100, () -> {
			ModalLoop.await(ui::loginDialogShown, 10000);
			Dialog dlg = ModalLoop.onMain(ShadowDialog::getLatestDialog);
			try {
				person.accept(dlg);
			} finally {
				// In finally, so BACK still closes the dialog when an assertion inside person
				// fails.
				ModalLoop.end(dlg::onBackPressed);
			}
		});
	}

	/** Fills the shown tab's fields (customer id or code, then passwords) and clicks; the rule's message, no request. */
	private static String submit(final Dialog dlg, final int button, final String... texts) {
		return ModalLoop.onMain(() -> {
			click(dlg, button, texts);
			// Still enabled: the rule answered locally and no request went out.
			assertTrue(dlg.findViewById(button).isEnabled());
			return ((TextView) dlg.findViewById(R.id.tv_msg)).getText().toString();
		});
	}

	/** As submit, but the request goes out (the button waits disabled) and the licence stand-in's answer is shown. */
	private static String submitRefused(final Dialog dlg, final int button, final String... texts) {
		// Disabled at once: the request went out and the button waits for the answer.
		assertFalse(ModalLoop.onMain(() -> {
			click(dlg, button, texts);
			return dlg.findViewById(button).isEnabled();
		}));
		ModalLoop.await(() -> dlg.findViewById(button).isEnabled(), 20000);
		return ModalLoop.onMain(() -> {
			TextView msg = dlg.findViewById(R.id.tv_msg);
			assertEquals(View.VISIBLE, msg.getVisibility());
			return msg.getText().toString();
		});
	}

	private static void click(Dialog dlg, int button, String... texts) {
		// The texts go to these fields in order; fewer texts than fields throws
		// ArrayIndexOutOfBoundsException.
		int[] fields = button == R.id.btn_login ? new int[] { R.id.et_cid_login, R.id.et_password_login }
				: new int[] { R.id.et_code, R.id.et_password, R.id.et_password2 };
		for (int i = 0; i < fields.length; i++)
			((EditText) dlg.findViewById(fields[i])).setText(texts[i]);
		dlg.findViewById(button).performClick();
	}
}
