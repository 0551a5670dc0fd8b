/*
 * A play-error event whose extra sub-object holds a required errcode and msg and an optional
 * status.
 */
package b00li.analytics;

public class GrabVideoPlayErrEvent extends GrabVideoEvent {

	public GrabVideoPlayErrEvent() {
		super("playErr");
		
		// Unlike GrabVideoCommonEvent, this event makes errcode and msg required.
		errcode =(GrabString)extra.defineProperty("errcode", new GrabString(true));
		msg = (GrabString)extra.defineProperty("msg", new GrabString(true));
		status = (GrabString)extra.defineProperty("status", new GrabString(false));
	}
	
	public final GrabString	 errcode;
	public final GrabString  msg;
	public final GrabString	 status;
}
