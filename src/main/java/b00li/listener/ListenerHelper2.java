/*
 * Passes two values to each handler in id order; the array snapshot lets handlers unregister
 * during dispatch without breaking the loop.
 */
package b00li.listener;

public class ListenerHelper2<P1, P2> extends ListenerHelperBase<IListener2<P1, P2>>
{
	public ListenerHelper2()
	{

	}

	@SuppressWarnings("unchecked")
	public void call(P1 p1, P2 p2)
	{
		Object[] os = _listeners.values().toArray();
		for (int i = 0; i < os.length; i++)
			((IListener2<P1, P2>)os[i]).onListen(p1, p2);
	}
}
