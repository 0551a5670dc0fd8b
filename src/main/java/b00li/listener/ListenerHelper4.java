/*
 * Passes four values to each handler in ascending id order; because an array snapshot is iterated,
 * handlers added during dispatch wait until the next call.
 */
package b00li.listener;

public class ListenerHelper4<P1, P2, P3, P4> extends ListenerHelperBase<IListener4<P1, P2, P3, P4>>
{
	public ListenerHelper4()
	{

	}

	@SuppressWarnings("unchecked")
	public void call(P1 p1, P2 p2, P3 p3, P4 p4)
	{
		Object[] os = _listeners.values().toArray();
		for (int i = 0; i < os.length; i++)
			((IListener4<P1, P2, P3, P4>)os[i]).onListen(p1, p2, p3, p4);
	}
}
