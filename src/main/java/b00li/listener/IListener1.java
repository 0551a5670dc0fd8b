/*
 * One-argument callback; ListenerHelper1.call hands every registered handler the same value.
 */
package b00li.listener;

public interface IListener1<P1>
{
	void onListen(P1 p1);
}
