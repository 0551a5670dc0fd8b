/*
 * Fires a no-argument event on every handler registered through ListenerHelperBase, in ascending
 * id order.
 */
package b00li.listener;

public class ListenerHelper extends ListenerHelperBase<IListener>
{
	public ListenerHelper()
	{

	}

	public void call()
	{
		Object[] os = _listeners.values().toArray();
		for (int i = 0; i < os.length; i++)
			((IListener)os[i]).onListen();
	}
}
