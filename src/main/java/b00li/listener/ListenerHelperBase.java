/*
 * Keeps handlers in a TreeMap under ids from addHandler, so subclass call methods visit them in id
 * order.
 */
package b00li.listener;

import java.util.Map;
import java.util.TreeMap;

public class ListenerHelperBase<T>
{
	protected Map<Integer, T> _listeners;
	private int _nextHandlerId;

	public ListenerHelperBase()
	{
		_listeners = new TreeMap<Integer, T>();
		_nextHandlerId = 0;
	}

	public int addHandler(T handler)
	{
		int handlerId = _nextHandlerId;
		_listeners.put(handlerId, handler);
		// After overflow past Integer.MAX_VALUE the counter wraps negative; the loop skips ids
		// still in use.
		_nextHandlerId++;
		// -1 is reserved for "remove all" in removeHandler
		while (_nextHandlerId == -1 || _listeners.containsKey(_nextHandlerId))
			_nextHandlerId++;

		return handlerId;
	}

	public boolean removeHandler(int handlerId)
	{
		if (handlerId == -1)
		{
			_listeners.clear();
			return true;
		}

		return _listeners.remove(handlerId) != null;
	}
}
