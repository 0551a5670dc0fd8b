/*
 * Represents one analytics session of type "app" or "video" as a property tree that GrabSend
 * serializes and posts. Each session gets a random upper-case hex id and records its creation time
 * from the monotonic clock, which getSessionAge measures from. After each send, events is cleared
 * and useTimeDelta is reset to zero.
 */
package b00li.analytics;

import java.util.UUID;

public class GrabSession extends GrabObject {

	public final static String SESSION_TYPE_APP = "app";
	public final static String SESSION_TYPE_VIDEO = "video";
	
	/**
	 * The super(true) and the flags passed to each property tell GrabJSON which fields must carry
	 * a value.
	 */
	GrabSession(String sessionType)
	{
		super(true);
		
		this.sessionType = sessionType;
		sessionId = createSessionId();
		
		deviceId = (GrabString)defineProperty("deviceId", new GrabString(true));
		accountId = (GrabString)defineProperty("accountId", new GrabString(false));
		useTimeDelta = (GrabNumber)defineProperty("useTimeDelta", new GrabNumber(true));
		// Set at once so the required number has a value from the start.
		useTimeDelta.setValue(0);
		sessionEnd = (GrabBoolean)defineProperty("sessionEnd", new GrabBoolean(false));
		events =  (GrabArray)defineProperty("events",new GrabArray(false));
		app = (GrabAppInfo)defineProperty("app", new GrabAppInfo());
		
		// nanoTime divided by 1,000,000 gives milliseconds that wall-clock changes do not affect.
		_createTime = System.nanoTime() / (1000 * 1000);		
	}
	
	public long getSessionAge()
	{
		return System.nanoTime() / (1000 * 1000)  - _createTime;
	}
	
	public boolean  getEnded()
	{
		return sessionEnd.getValue();
	}
	
	void endSession()
	{
		sessionEnd.setValue(true);
	}
	
	/**
	 * A UUID minus its dashes gives 32 upper-case hex characters.
	 */
	static String createSessionId(){
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

    final String    sessionType; // "app" or "video"
    final String    sessionId;
	
    public final GrabString deviceId;
    public final GrabString accountId;
    public final GrabNumber useTimeDelta;
    public final GrabBoolean sessionEnd;
    public final GrabArray events;
    public final GrabAppInfo app;
    
    private long _createTime;
}
