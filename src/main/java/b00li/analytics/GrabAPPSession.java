/*
 * An app session, built by passing "app" to GrabSession, that registers the device, wifi, cell,
 * bt, net, geo, bat and audio property objects and records lifecycle events in its events list.
 * Every lifecycle method after appStart does nothing once sessionEnd is true.
 */
package b00li.analytics;

public class GrabAPPSession extends GrabSession{
	public final GrabDeviceInfo device = (GrabDeviceInfo)defineProperty("device", new GrabDeviceInfo());
	public final GrabWiFiInfo wifi = (GrabWiFiInfo)defineProperty("wifi", new GrabWiFiInfo());
	public final GrabCellInfo cell = (GrabCellInfo)defineProperty("cell", new GrabCellInfo());
	public final GrabBlueThooth bt = (GrabBlueThooth)defineProperty("bt", new GrabBlueThooth());
	public final GrabNetInfo net = (GrabNetInfo)defineProperty("net", new GrabNetInfo());
	public final GrabGeoInfo geo = (GrabGeoInfo)defineProperty("geo", new GrabGeoInfo());
	public final GrabBatInfo bat = (GrabBatInfo)defineProperty("bat", new GrabBatInfo());
	public final GrabAudioInfo audio = (GrabAudioInfo)defineProperty("audio", new GrabAudioInfo());
	/**
	 * Every new session starts with an appStart event.
	 */
	GrabAPPSession() {
		super("app");
		appStart();
	}
	void appStart() {
		events.push(new GrabAppEvent(GrabAppEvent.EVENT_NAME_APP_START));
	}
	void appPause() {
		if(sessionEnd.getValue())
			return;
		events.push(new GrabAppEvent(GrabAppEvent.EVENT_NAME_APP_PAUSE));
	}
	void appResume() {
		if(sessionEnd.getValue())
			return;
		events.push(new GrabAppEvent(GrabAppEvent.EVENT_NAME_APP_RESUME));
	}
	void appQuit() {
		if(sessionEnd.getValue())
			return;
		events.push(new GrabAppEvent(GrabAppEvent.EVENT_NAME_APP_QUIT));
	}
	void appCrash(String code, String callstack) {
		if(sessionEnd.getValue())
			return;
		GrabAppCrashEvent crash = new GrabAppCrashEvent();
		crash.code.setValue(code);
		crash.callstack.setValue(callstack);
		events.push(crash);
	}

	/**
	 * The quit event is pushed before the base class ends the session, so an ending session gets a
	 * quit event unless sessionEnd was already true.
	 */
	@Override
	void endSession() {
		appQuit();
		super.endSession();
	}

	/**
	 * Creates a use event bound to this session and the given entity.
	 */
	public GrabAppUseEvent appUse(String entity) {
		return new GrabAppUseEvent(this, entity);
	}
}
