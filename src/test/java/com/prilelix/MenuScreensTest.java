package com.prilelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import b00li.widget.GeneralListView;

import com.jalrovio.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Issue 5: behind the licence, the menu screens open from the navigation bar and show their views.
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
	@Test
	public void menuScreensOpenFromNavigationBar() throws Exception {
		final MainUI ui = TestApp.startLicensed().get();
		assertTrue(!ui.loginDialogShown() && !ui.isFinishing());

		// the channel guide opens from a category of the channel list
		final GeneralListView categories = ui.findViewById(R.id.nvb_nav).findViewById(R.id.glv_navs);
		TestApp.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return categories.items() > 0;
			}
		}, 20000);
		categories.getItemView(0).performClick();
		idle();
		assertShown(ui, R.id.glv_channels, R.id.glv_epgs, R.id.glv_dates);

		open(ui, R.id.ctly_favorite);
		assertShown(ui, R.id.tbls_content, R.id.collect_pager, R.id.tv_total, R.id.btn_favorite_del);
		assertEquals(3, ((TabLayout) ui.findViewById(R.id.tbls_content)).getTabCount());
		assertEquals(ui.getString(R.string.fragment_favorite_tab_title_live_channel_text),
				((TabLayout) ui.findViewById(R.id.tbls_content)).getTabAt(0).getText().toString());

		open(ui, R.id.ctly_his);
		assertShown(ui, R.id.glv_history, R.id.btn_history_del, R.id.btn_history_empty, R.id.btn_history_cancel);

		open(ui, R.id.ctly_vips);
		assertShown(ui, R.id.tv_notice, R.id.glv_prices, R.id.tv_btn_fillcode);

		open(ui, R.id.ctly_settings);
		assertShown(ui, R.id.tbls_settings, R.id.setting_pager, R.id.ctly_lic_panel);
		assertEquals(TestApp.CID, ((TextView) ui.findViewById(R.id.tv_email)).getText().toString());
		assertEquals(ui.getString(R.string.setting_account_info_vip_type_value),
				((TextView) ui.findViewById(R.id.tv_accountType)).getText().toString());

		// the Settings tab's page (without the smooth scroll, which Robolectric does not draw)
		((ViewPager) ui.findViewById(R.id.setting_pager)).setCurrentItem(1, false);
		idle();
		GeneralListView navs = ui.findViewById(R.id.setting_pager).findViewById(R.id.glv_navs); // not the bar's
		assertEquals(8, navs.items());
		navs.getItemView(0).performClick();
		idle();
		assertShown(ui, R.id.rg_language, R.id.radio_en, R.id.radio_jp);
		assertTrue(((RadioButton) ui.findViewById(R.id.radio_jp)).isChecked());
	}

	private static void open(MainUI ui, int navItem) {
		assertTrue(ui.findViewById(navItem).performClick());
		idle();
	}

	private static void assertShown(MainUI ui, int... ids) {
		for (int id : ids) {
			View v = ui.findViewById(id);
			assertNotNull(ui.getResources().getResourceEntryName(id), v);
			assertTrue(ui.getResources().getResourceEntryName(id), v.isShown());
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
