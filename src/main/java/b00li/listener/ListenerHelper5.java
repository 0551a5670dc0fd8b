/*
 * Passes five values to each handler in id order from an array snapshot, so a handler removed
 * mid-dispatch still runs this round if it comes later.
 */
package b00li.listener;

public class ListenerHelper5<P1, P2, P3, P4, P5> extends ListenerHelperBase<IListener5<P1, P2, P3, P4, P5>>
{
	public ListenerHelper5()
	{

	}

	@SuppressWarnings("unchecked")
	public void call(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5)
	{
		Object[] os = _listeners.values().toArray();
		for (int i = 0; i < os.length; i++)
			((IListener5<P1, P2, P3, P4, P5>)os[i]).onListen(p1, p2, p3, p4, p5);
	}
}
