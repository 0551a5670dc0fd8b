/*
 * Describes a played video: whether it is live, ids, url, name, serving address, frame size and
 * duration. All properties are optional, so any field left unset still lets the object be built.
 */
package b00li.analytics;

public class GrabVideoMeta extends GrabObject {
	
	public final GrabBoolean live;
	public final GrabString vid;
	public final GrabString vsid;
	public final GrabString url;
	public final GrabString name;
	public final GrabString serverIP;
	public final GrabString serverCName;
	public final GrabNumber width;
	public final GrabNumber height;
	public final GrabNumber duration;
	
	GrabVideoMeta() {
		super(false);
		
		// Each field is created with mustHasValue false, so none is required.
		live = (GrabBoolean)defineProperty("live", new GrabBoolean(false));
		vid = (GrabString)defineProperty("vid", new GrabString(false));
		vsid = (GrabString)defineProperty("vsid", new GrabString(false));
		url = (GrabString)defineProperty("url", new GrabString(false));
		name = (GrabString)defineProperty("name", new GrabString(false));
		serverIP = (GrabString)defineProperty("serverIP", new GrabString(false));
		serverCName = (GrabString)defineProperty("serverCName", new GrabString(false));
		width = (GrabNumber)defineProperty("width", new GrabNumber(false));
		height = (GrabNumber)defineProperty("height", new GrabNumber(false));
		duration = (GrabNumber)defineProperty("duration", new GrabNumber(false));
	}
}
