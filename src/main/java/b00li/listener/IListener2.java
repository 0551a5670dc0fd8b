/*
 * Two-argument callback; ListenerHelper2.call hands every registered handler the same pair.
 */
package b00li.listener;

public interface IListener2<P1, P2>
{
	void onListen(P1 p1, P2 p2);

}
