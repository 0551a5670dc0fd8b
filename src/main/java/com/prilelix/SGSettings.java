/*
 * Defines the setting keys and their defaults, stored through AppSettings under the name
 * "PrileLix".
 */
package com.prilelix;

import android.content.Context;

import b00li.settings.AppSettings;

public class SGSettings extends AppSettings {
	/**
	 * AppContext.applyLanguage reads this key, and each update to it re-applies the locale.
	 */
	public static final String OPT_APP_LAN = "app.lang";
	public static final String OPT_APP_CHILD_LOCK = "app.child_lock";
	public static final String OPT_PLAY_HARDWARE = "play.hardware";
	public static final String OPT_LAST_PLAY_LIVE_ID = "play.liveid";
	public static final String OPT_LAST_PLAY_LIVE_NAME = "play.livename";
	public static final String OPT_PLAY_NETWORK = "play.network";

	public SGSettings(Context ctx) {
		super(ctx, "PrileLix");
		registerDefaultValue(OPT_APP_LAN, "en");
		registerDefaultValue(OPT_PLAY_HARDWARE, true);
		registerDefaultValue(OPT_PLAY_NETWORK, -1);
		registerDefaultValue(OPT_LAST_PLAY_LIVE_ID, "");
		registerDefaultValue(OPT_LAST_PLAY_LIVE_NAME, "");
	}

}
