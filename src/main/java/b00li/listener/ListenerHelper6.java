/*
 * Passes six values to each handler in ascending id order, iterating an array snapshot so handlers
 * can add or remove handlers while the call is running.
 */
package b00li.listener;

public class ListenerHelper6<P1, P2, P3, P4, P5, P6> extends ListenerHelperBase<IListener6<P1, P2, P3, P4, P5, P6>>
{
	public ListenerHelper6()
	{

	}

	@SuppressWarnings("unchecked")
	public void call(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6)
	{
		Object[] os = _listeners.values().toArray();
		for (int i = 0; i < os.length; i++)
			((IListener6<P1, P2, P3, P4, P5, P6>)os[i]).onListen(p1, p2, p3, p4, p5, p6);
	}
}
