package com.prilelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.jalrovio.R;
import com.prilelix.view.NavigatorItem;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import device.ModalLoop;

// Issue 4: the app starts on its main screen and, with no account saved, asks for a login; without one it ends.
@RunWith(RobolectricTestRunner.class)
public class MainUIStartTest {
	@Test
	public void startShowsMainScreenThenLoginDialogAndEndsWithoutLicence() {
		final MainUI ui = TestApp.start().get();

		assertTrue(ui.findViewById(R.id.nvb_nav).isShown());
		assertTrue(ui.findViewById(R.id.ctly_favorite) instanceof NavigatorItem);
		assertTrue(ui.findViewById(R.id.ctly_settings).isShown());
		View splash = ui.findViewById(R.id.sv_first);
		assertTrue(splash.isShown());
		int images = 0;
		for (int i = 0; i < ((android.view.ViewGroup) splash).getChildCount(); i++)
			if (((android.view.ViewGroup) splash).getChildAt(i) instanceof ImageView)
				images++;
		assertEquals(2, images); // logo and brand, read from the SplashView attributes

		final String[] tabs = new String[2];
		ModalLoop.run(100, new Runnable() {
			@Override
			public void run() {
				ModalLoop.await(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return ui.loginDialogShown();
					}
				}, 10000);
				ModalLoop.onMain(new Callable<Void>() {
					@Override
					public Void call() {
						Dialog dlg = ShadowDialog.getLatestDialog();
						ViewPager pager = dlg.findViewById(R.id.pager);
						assertEquals(0, pager.getCurrentItem());
						assertNotNull(dlg.findViewById(R.id.btn_create));
						assertNotNull(dlg.findViewById(R.id.et_code));
						TabLayout tabLayout = dlg.findViewById(R.id.tbls_login);
						tabs[0] = tabLayout.getTabAt(0).getText().toString();
						tabs[1] = tabLayout.getTabAt(1).getText().toString();
						return null;
					}
				});
				ModalLoop.end(new Runnable() {
					@Override
					public void run() {
						ShadowDialog.getLatestDialog().onBackPressed();
					}
				});
			}
		});

		assertEquals(ui.getString(R.string.user_tabs_text_register), tabs[0]);
		assertEquals(ui.getString(R.string.user_tabs_text_login), tabs[1]);
		assertTrue(ui.isFinishing());
	}
}
