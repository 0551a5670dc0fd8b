/*
 * Keeps one AppContext for the whole app. The first initApp call creates it with the Application
 * as context. Every call re-applies the language and the display density to the calling activity.
 * Density is rescaled so a screen 854 px wide gets density 1.0. A configuration change re-applies
 * it to the last activity, and onTerminate destroys the context.
 */
package com.prilelix;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import b00li.util.Logger;

import java.lang.ref.WeakReference;

public class PrileLixApplication extends Application {

	private AppContext _appCtx;
	private WeakReference<Activity> _lastActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.setTag(getPackageName());
	}

	/**
	 * The component callback is registered only when the AppContext is first created, so there is
	 * never more than one.
	 */
	public AppContext initApp(Activity activity) {
		if (_appCtx == null) {
			_appCtx = new AppContext(this);
			registerComponentCallbacks(new ComponentCallbacks() {

				@Override
				public void onLowMemory() {
				}

				@Override
				public void onConfigurationChanged(Configuration newConfig) {
					applyDensity(null);
				}
			});
		}
		_appCtx.applyLanguage(activity);
		applyDensity(activity);
		return _appCtx;
	}

	/**
	 * Example: widthPixels 1920 gives esDensity 1920/854 ≈ 2.248 and densityDpi (int)(160 × 2.248)
	 * = 359. scaledDensity keeps the user's font-scale ratio of scaledDensity to density.
	 */
	public void applyDensity(Activity activity) {
		// 取得系統尺寸
		DisplayMetrics saveSystemDM = Resources.getSystem().getDisplayMetrics();
		float savedDensity = saveSystemDM.density;
		// 以螢幕寬度854作為基準密度
		float esDensity = saveSystemDM.widthPixels / 854f;
		// 定義我們要改變的字型大小 以目前使用者設定的字體大小去取得
		float esscaledDensity = esDensity * saveSystemDM.scaledDensity / savedDensity;

		// 取得系統可修改尺寸
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		displayMetrics.density = esDensity;
		displayMetrics.densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * esDensity);
		displayMetrics.scaledDensity = esscaledDensity;
		// A null activity comes from the configuration callback, which reuses the last activity.
		// The weak reference may already be cleared; then only the application's metrics change.
		if (activity != null)
			// 簡單用弱參考紀錄
			_lastActivity = new WeakReference<Activity>(activity);
		else
			activity = _lastActivity.get();
		// 這裡示範取一個主要Activity,改變其displayMetrics
		if (activity != null) {
			displayMetrics = activity.getResources().getDisplayMetrics();
			displayMetrics.density = esDensity;
			displayMetrics.densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * esDensity);
			displayMetrics.scaledDensity = esscaledDensity;
		}
	}

	public AppContext getAppContext() {
		return _appCtx;
	}

	@Override
    public void onTerminate() {
		if(_appCtx != null)
			_appCtx.destroy();
        super.onTerminate();
        Logger.log(Log.VERBOSE, "onTerminate excute");
    }
}
