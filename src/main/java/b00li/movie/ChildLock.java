/*
 * Stores a child-lock password in private shared preferences and decides whether the lock prompt
 * should appear, hiding it for a grace period after a successful check.
 */
package b00li.movie;

import android.content.Context;
import android.content.SharedPreferences;

public class ChildLock
{

	public ChildLock(Context context, int secondsNoShow)
	{
		_ctx = context;
		_prop = _ctx.getSharedPreferences("ChildLock", Context.MODE_PRIVATE);
		_pwd = _prop.getString("password", "");
		// A negative value falls back to 1800 seconds; zero disables the grace period, so the lock
		// always shows while a password is set.
		_secondsNoShow = secondsNoShow < 0 ? 1800 : secondsNoShow;
	}

	public void setPassword(String pwd)
	{
		if (pwd == null)
			pwd = "";

		SharedPreferences.Editor editor = _prop.edit();
		editor.putString("password", pwd);
		editor.commit();
		_pwd = pwd;
	}

	public String getPassword()
	{
		return _pwd;
	}

	public boolean validatePassword(String password, boolean checkTime)
	{
		if (password == null)
			password = "";

		if (_pwd.equals(password))
		{
			if (checkTime && !password.equals(""))
				_lastTime = System.nanoTime();
			return true;
		}

		return false;
	}

	public boolean getShowChildLock()
	{
		if (_pwd.length() == 0)
			return false;

		if (_lastTime == 0 || _secondsNoShow == 0)
			return true;

		// Example: 90 seconds after validation with 1800 configured, 90 <= 1800, so the lock stays
		// hidden.
		int seconds = (int)((System.nanoTime() - _lastTime) / 1000000000);
		if (seconds < 0)
			return true;
		if (seconds <= _secondsNoShow)
			return false;

		return true;
	}

	public boolean hasPassword()
	{
		return _pwd.length() != 0;
	}

	private Context _ctx;
	private SharedPreferences _prop;
	private String _pwd;
	private long _lastTime = 0;
	private int _secondsNoShow;
}
