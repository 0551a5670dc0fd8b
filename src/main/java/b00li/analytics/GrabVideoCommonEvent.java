/*
 * Extends a video event with common extra fields. loadTime and fin are required, and the exit,
 * signal and error fields are optional.
 */
package b00li.analytics;

public class GrabVideoCommonEvent extends GrabVideoEvent {

	public final GrabNumber  loadTime;
	public final GrabBoolean fin;
	public final GrabBoolean exit;
	public final GrabBoolean noSignal;
	public final GrabString	 errcode;
	public final GrabString  msg;
	public final GrabString	 status;
	
	public GrabVideoCommonEvent(String eventName) {
		super(eventName);
		
		// These go into the extra sub-object rather than the event itself, so they serialize
		// nested under "extra".
		loadTime = (GrabNumber)extra.defineProperty("loadTime", new GrabNumber(true));
		fin = (GrabBoolean)extra.defineProperty("fin", new GrabBoolean(true));
		exit = (GrabBoolean)extra.defineProperty("exit", new GrabBoolean(false));
		noSignal = (GrabBoolean)extra.defineProperty("noSignal", new GrabBoolean(false));
		errcode = (GrabString)extra.defineProperty("errcode", new GrabString(false));
		msg = (GrabString)extra.defineProperty("msg", new GrabString(false));
		status = (GrabString)extra.defineProperty("status", new GrabString(false));
	}
}
