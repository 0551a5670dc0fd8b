/*
 * Three-argument callback that ListenerHelper3.call invokes on each registered handler in turn.
 */
package b00li.listener;

public interface IListener3<P1, P2, P3>
{
	void onListen(P1 p1, P2 p2, P3 p3);
}
