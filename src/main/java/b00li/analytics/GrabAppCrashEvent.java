/*
 * An appCrash event whose code and callstack strings are stored inside the event's extra object.
 */
package b00li.analytics;

public class GrabAppCrashEvent extends GrabAppEvent {
	public final GrabString code = (GrabString)extra.defineProperty("code", new GrabString(false));
	public final GrabString callstack = (GrabString)extra.defineProperty("callstack", new GrabString(false));
	public GrabAppCrashEvent() {
		super(GrabAppEvent.EVENT_NAME_APP_CRASH);
	}
}
