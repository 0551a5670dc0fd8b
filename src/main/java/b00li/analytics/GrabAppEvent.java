/*
 * A timestamped app event with type, time, duration and entity fields, plus an extra object that
 * subclasses such as the crash event add fields to. The constructor sets the type and stamps the
 * time with the current milliseconds since the epoch. The constants give the type strings.
 */
package b00li.analytics;

import java.util.Date;

public class GrabAppEvent extends GrabObject {
	public final GrabString type = (GrabString)defineProperty("type", new GrabString(true));
	public final GrabNumber time = (GrabNumber)defineProperty("time", new GrabNumber(true));
	public final GrabNumber duration = (GrabNumber)defineProperty("duration", new GrabNumber(false));
	public final GrabString entity = (GrabString)defineProperty("entity", new GrabString(false));
	public final GrabObject extra = (GrabObject)defineProperty("extra", new GrabObject(false));
	public GrabAppEvent(String type) {
		super(false);
		this.type.setValue(type);
		time.setValue(new Date().getTime());
	}
	public final static String EVENT_NAME_APP_START = "appStart";
	public final static String EVENT_NAME_APP_PAUSE = "appPause";
	public final static String EVENT_NAME_APP_RESUME = "appResume";
	public final static String EVENT_NAME_APP_QUIT = "appQuit";
	public final static String EVENT_NAME_APP_CRASH = "appCrash";
	public final static String EVENT_NAME_APP_USE = "appUse";

}
