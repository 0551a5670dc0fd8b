/*
 * Passes one value to each handler in ascending id order, iterating over an array snapshot of the
 * handler map.
 */
package b00li.listener;

public class ListenerHelper1<P1> extends ListenerHelperBase<IListener1<P1>>
{
	public ListenerHelper1()
	{

	}

	@SuppressWarnings("unchecked")
	public void call(P1 p1)
	{
		Object[] os = _listeners.values().toArray();
		for (int i = 0; i < os.length; i++)
			((IListener1<P1>)os[i]).onListen(p1);
	}
}
