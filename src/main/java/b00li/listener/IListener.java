/*
 * Callback taking no arguments, run once per registered handler by ListenerHelper.call.
 */
package b00li.listener;

public interface IListener
{
	void onListen();
}
