/*
 * Passes three values to each handler in id order, from an array snapshot so handlers may add or
 * remove handlers mid-call.
 */
package b00li.listener;

public class ListenerHelper3<P1, P2, P3> extends ListenerHelperBase<IListener3<P1, P2, P3>>
{
	public ListenerHelper3()
	{

	}

	@SuppressWarnings("unchecked")
	public void call(P1 p1, P2 p2, P3 p3)
	{
		Object[] os = _listeners.values().toArray();
		for (int i = 0; i < os.length; i++)
			((IListener3<P1, P2, P3>)os[i]).onListen(p1, p2, p3);
	}
}
