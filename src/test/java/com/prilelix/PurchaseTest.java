/*
 * One Robolectric test walks the purchase screen of a licensed app. It opens the VIP item, waits
 * for three plans, and checks the second plan's name, prices and discount, plus the notice of the
 * current product's expiry in GMT+9. It then sets the UI mode to television, opens the buy dialog
 * and decodes its QR bitmap with ZXing to compare the text with the purchase link. Finally it
 * sends a renewal code, waits for the refusal message and checks that the product stays enabled.
 */
package com.prilelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import b00li.widget.GeneralListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalrovio.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Job 15: the purchase screen shows the price list and the VIP notice, a QR code to buy, and a refused renewal code.
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@Test
	public void plansNoticeQrCodeAndRefusedRenewalCode() throws Exception {
		final MainUI ui = TestApp.startLicensed().get();
		// performClick returns true only when a click listener handled the click, so this also
		// checks that the item is wired.
		assertTrue(ui.findViewById(R.id.ctly_vips).performClick());
		// Runs the main-looper tasks the click posted, so the purchase screen exists before its
		// views are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		final GeneralListView prices = ui.findViewById(R.id.glv_prices);
		// Both conditions are needed: the list must report three plans, and row 1 must already
		// have a view, since getItemView can return null.
		TestApp.until(() -> prices.items() == 3 && prices.getItemView(1) != null, 20000);
		View plan = prices.getItemView(1); // the app's language is Japanese
		assertEquals("6か月", ((TextView) plan.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("5,400円", ((TextView) plan.findViewById(R.id.tv_current_price)).getText().toString());
		assertEquals("6,000円", ((TextView) plan.findViewById(R.id.tv_orgin_price)).getText().toString());
		// The discount follows from the two prices: 6,000 less 10 % is 5,400.
		assertEquals("10%オフ", ((TextView) plan.findViewById(R.id.tv_discount)).getText().toString());
		SimpleDateFormat tokyo = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		tokyo.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
		// expireTime is in seconds, hence the times 1000 for Date; the pattern and GMT+9 zone must
		// match the app's own notice.
		long expire = TestApp.appContext().license().getCurrentAccountInfo().getCurrentProduct().expireTime;
		assertEquals("ご契約は " + tokyo.format(new Date(expire * 1000)) + "まで有効です。",
				((TextView) ui.findViewById(R.id.tv_notice)).getText().toString());

		// a TV box shows the purchase link, customer and product filled in, as a QR code (this device is a
		// television: Robolectric's UiModeManager does not follow the screen's qualifier by itself)
		shadowOf((UiModeManager) ui.getSystemService(Context.UI_MODE_SERVICE))
				.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertTrue(ui.findViewById(R.id.tv_btn_buynow).performClick());
		TestApp.until(() -> ShadowDialog.getLatestDialog() != null, 10000);
		Bitmap qr = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iv_qrcode))
				.getDrawable()).getBitmap();
		// getPixels fills one ARGB int per pixel, row by row, with a stride equal to the width.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// RGBLuminanceSource turns the pixels into luminance, HybridBinarizer thresholds them and
		// QRCodeReader decodes; decode throws if no code is found, which fails the test.
		assertEquals("http://127.0.0.1:18081/buy?cid=" + TestApp.CID + "&pid=vip", new QRCodeReader().decode(
				new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))))
				.getText());
		// Closed before the renewal-code dialog is opened and taken as the latest dialog.
		ShadowDialog.getLatestDialog().dismiss();

		// a renewal code goes to the licence server, which refuses it
		assertTrue(ui.findViewById(R.id.tv_btn_fillcode).performClick());
		// The fill-code click opens this dialog, which is now the latest one.
		final Dialog fill = ShadowDialog.getLatestDialog();
		((EditText) fill.findViewById(R.id.et_code)).setText("123456789");
		assertTrue(fill.findViewById(R.id.tv_btn_ok).performClick());
		final TextView msg = fill.findViewById(R.id.tv_msg);
		// The answer comes back asynchronously, so the wait needs the message both shown and
		// non-empty.
		TestApp.until(() -> msg.isShown() && msg.getText().length() > 0, 10000);
		assertEquals("Invalid account or password.", msg.getText().toString());
		// The refused code leaves the current product enabled.
		assertTrue(TestApp.appContext().license().getCurrentAccountInfo().getCurrentProduct().enabled);
	}
}
