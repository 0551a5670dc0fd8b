/*
 * Switches the app language by setting the JVM default locale and updating the context's resource
 * configuration, and reads back the language of the current configuration.
 */
package b00li.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleManager
{
	public static Context setNewLocale(Context ctx, String lang)
	{
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Resources res = ctx.getResources();
		// Copies the current configuration so that only the locale changes.
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
		return ctx;
	}

	public static String getLanguage(Context ctx)
	{
		return ctx.getResources().getConfiguration().locale.getLanguage();
	}
}
