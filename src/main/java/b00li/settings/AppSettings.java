/*
 * Wraps a named SharedPreferences file with typed get and put methods that fall back to registered
 * defaults, and notifies update listeners with the key whenever a put changes the stored value.
 * Each put reads the current value (stored or default) before writing, so a listener fires only on
 * real changes. Numbers are kept as strings, so getNumber parses them and returns the default on
 * parse failure or NaN.
 */
package b00li.settings;

import android.content.Context;
import android.content.SharedPreferences;

import b00li.listener.IListener1;
import b00li.listener.ListenerHelper1;

import java.util.HashMap;
import java.util.Map;

public class AppSettings
{
	public AppSettings(Context ctx, String filename)
	{
		_settings = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
		_updateListeners = new ListenerHelper1<String>();
		_defaultValues = new HashMap<String, Object>();
	}

	public void registerDefaultValue(String key, int value)
	{
		_defaultValues.put(key, value);
	}

	public void registerDefaultValue(String key, double value)
	{
		_defaultValues.put(key, value);
	}

	public void registerDefaultValue(String key, String value)
	{
		_defaultValues.put(key, value);
	}

	public void registerDefaultValue(String key, boolean value)
	{
		_defaultValues.put(key, value);
	}

	public boolean getDefaultValueBoolean(String key)
	{
		Object defaultV = _defaultValues.get(key);
		if (defaultV == null)
			return false;
		else if (defaultV instanceof Boolean)
			return (Boolean)defaultV;
		return false;
	}

	/**
	 * Integer defaults widen to double; a key registered with a string or boolean, or not
	 * registered at all, yields 0.
	 */
	public double getDefaultValueNumber(String key)
	{
		Object defaultV = _defaultValues.get(key);
		if (defaultV == null)
			return 0;
		else if (defaultV instanceof Integer)
			return (int)defaultV;
		else if (defaultV instanceof Double)
			return (Double)defaultV;
		return 0;
	}

	/**
	 * Non-string defaults are rendered with toString, so a registered 3 becomes "3"; keys with no
	 * registered default give an empty string.
	 */
	public String getDefaultValueString(String key)
	{
		Object defaultV = _defaultValues.get(key);
		if (defaultV == null)
			return "";
		else if (defaultV instanceof String)
			return (String)defaultV;
		else
			return defaultV.toString();
	}

	public void putBoolean(String key, boolean value)
	{
		boolean changed = getBoolean(key) != value;
		// commit writes before listeners run, so a listener that calls getBoolean sees the new
		// value.
		_settings.edit().putBoolean(formatQulifiedName(key), value).commit();
		if (changed)
			_updateListeners.call(key);
	}

	public void putNumber(String key, double value)
	{
		boolean changed = getNumber(key) != value;
		// Example: 2.5 is stored as the string "2.5" and read back by Double.parseDouble in
		// getNumber.
		_settings.edit().putString(formatQulifiedName(key), Double.toString(value)).commit();
		if (changed)
			_updateListeners.call(key);
	}

	public void putString(String key, String value)
	{
		if (value == null)
			value = "";

		boolean changed = !getString(key).equals(value);
		_settings.edit().putString(formatQulifiedName(key), value).commit();
		if (changed)
			_updateListeners.call(key);
	}

	public boolean getBoolean(String key)
	{
		boolean defaultValue = getDefaultValueBoolean(key);
		String qulifiedName = formatQulifiedName(key);

		if (!_settings.contains(qulifiedName))
			return defaultValue;
		return _settings.getBoolean(qulifiedName, defaultValue);
	}

	public double getNumber(String key)
	{
		double defaultValue = getDefaultValueNumber(key);
		String qulifiedName = formatQulifiedName(key);

		if (!_settings.contains(qulifiedName))
			return defaultValue;

		String v = _settings.getString(qulifiedName, "0");
		double result;
		try
		{
			result = Double.parseDouble(v);
			if (Double.isNaN(result))
				return defaultValue;
		}
		catch (Throwable e)
		{
			return defaultValue;
		}

		return result;
	}

	public String getString(String key)
	{
		String defaultValue = getDefaultValueString(key);
		// A stored entry wins over the registered default, which is used only when the key is
		// absent from the file.
		String value = _settings.getString(formatQulifiedName(key), defaultValue);
		if (value == null)
			return "";

		return value;
	}

	public int addUpdateListener(IListener1<String> listener)
	{
		return _updateListeners.addHandler(listener);
	}

	public boolean removeUpdateListener(int handler)
	{
		return _updateListeners.removeHandler(handler);
	}

	public void destroy()
	{
		// Passing -1 makes removeHandler drop every listener at once.
		_updateListeners.removeHandler(-1);
	}

	/**
	 * Identity mapping: the caller's key is used unchanged as the preferences key.
	 */
	private static String formatQulifiedName(String s)
	{
		return s;
	}

	private SharedPreferences _settings;
	private ListenerHelper1<String> _updateListeners;
	private Map<String, Object> _defaultValues;
}
