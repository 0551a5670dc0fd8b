/*
 * Builds the base video event: a required type and timestamp, optional playTime and tc, and an
 * extra object for subclass fields. The type is set from the given name, and time is stamped when
 * the event is constructed.
 */
package b00li.analytics;

import java.util.Date;

public class GrabVideoEvent extends GrabObject {

	public final static String EVENT_NAME_BUFFER = "buffer";
	public final static String EVENT_NAME_LOAD = "load";
	public final static String EVENT_NAME_PAUSE = "pause";
	public final static String EVENT_NAME_RESUME = "resume";
	public final static String EVENT_NAME_SEEK = "seek";
	public final static String EVENT_NAME_PLAY_ERR = "playErr";
	public final static String EVENT_NAME_END = "end";
	
	public final GrabString type;
	public final GrabNumber time;
	public final GrabNumber playTime;
	public final GrabNumber tc;	
	public final GrabObject extra;
	
	public GrabVideoEvent(String eventName) {
		super(false);

		// Setting the type in the constructor marks the event changed and filled from the start.
		type = (GrabString)defineProperty("type", new GrabString(true));
		type.setValue(eventName);		
		
		time = (GrabNumber)defineProperty("time", new GrabNumber(true));
		playTime = (GrabNumber)defineProperty("playTime", new GrabNumber(false));
		tc = (GrabNumber)defineProperty("tc", new GrabNumber(false));
		extra = (GrabObject)defineProperty("extra", new GrabObject(false));
		
		// Milliseconds since the Unix epoch, taken at construction rather than at send time.
		time.setValue(new Date().getTime());
	}

}
