/*
 * Holds the app id, ver and from strings. Grab fills id from the queue's app id, and fills from
 * only when one was given.
 */
package b00li.analytics;

public class GrabAppInfo extends GrabObject {
	public final GrabString id = (GrabString)defineProperty("id", new GrabString(true));
	public final GrabString ver = (GrabString)defineProperty("ver", new GrabString(true));
	public final GrabString from = (GrabString)defineProperty("from", new GrabString(false));

	GrabAppInfo() {
		super(true);
	}
}
