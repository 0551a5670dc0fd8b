/*
 * Four-argument callback that ListenerHelper4.call invokes on each registered handler in turn.
 */
package b00li.listener;

public interface IListener4<P1, P2, P3, P4>
{
	void onListen(P1 p1, P2 p2, P3 p3, P4 p4);
}
