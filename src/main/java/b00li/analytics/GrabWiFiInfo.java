/*
 * Groups Wi-Fi facts (existence, enabled and connected flags, SSID, BSSID, type and speed) as
 * typed fields, each registered as a property under its own name.
 */
package b00li.analytics;

public class GrabWiFiInfo extends GrabObject {
    /**
     * Each cast relies on defineProperty returning an object of the type passed in.
     */
    public final GrabBoolean exists = (GrabBoolean) defineProperty("exists", new GrabBoolean(false));
    public final GrabBoolean enabled = (GrabBoolean) defineProperty("enabled", new GrabBoolean(false));
    public final GrabBoolean connected = (GrabBoolean) defineProperty("connected", new GrabBoolean(false));
    public final GrabString SSID = (GrabString) defineProperty("SSID", new GrabString(false));
    public final GrabString BSSID = (GrabString) defineProperty("BSSID", new GrabString(false));
    public final GrabString type = (GrabString) defineProperty("type", new GrabString(false));
    public final GrabNumber speed = (GrabNumber) defineProperty("speed", new GrabNumber(false));

    GrabWiFiInfo() {
        super(false);
    }
}
